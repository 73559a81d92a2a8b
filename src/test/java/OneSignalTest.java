/*
 * Tests the OneSignal extension by calling its functions by name through the AirCase helpers
 * (call, string, json, event, bool, integer, count). Results are checked in four places: the
 * status events the extension dispatches, its own trace lines logged under ExConsts.ANE_NAME,
 * OneSignal's logcat lines, and Robolectric's shadows of the notification manager and the
 * activity. load() builds a fresh extension before each test, but OneSignal's state carries over
 * between tests. state() and postToThisDevice() share one path: read the device's subscription
 * from getPermissionSubscriptionState, address a notification to its userId, then read the Android
 * id from the received event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.ixranex.onesignal.ExConsts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** OneSignal's state lives on from test to test: only the first test, by name, sees it before any init. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OneSignalTest extends AirCase {

    /**
     * Several tests build variants of this JSON with String.replace on exact substrings. If the
     * spacing or key order changes, those replaces silently match nothing and the test runs with
     * the unchanged options.
     */
    private static final String INIT = "{\"autoPromptLocation\":false,\"inFocusDisplayOption\":1,\"disableGmsMissingPrompt\":true,"
            + "\"unsubscribeWhenNotificationsAreDisabled\":false,\"filterOtherGCMReceivers\":false}";
    /**
     * The replaces in channelKeysOutOfRangeOrMissing depend on the exact text of this JSON, just
     * as with INIT. The asserts also depend on its values: "#FF0000" is expected back as
     * Color.RED, and 200 is the second vibration step.
     */
    private static final String CHANNEL = "{\"id\":\"chat\",\"name\":\"Chat\",\"importance\":4,\"rawSound\":\"ding\","
            + "\"lightColor\":\"#FF0000\",\"groupId\":\"games\",\"lockscreenVisibility\":1,\"desc\":\"Moves\","
            + "\"isLightsEnabled\":true,\"isVibrationEnabled\":true,\"bypassDnd\":true,\"showBadge\":false,\"vibrationPattern\":[100,200]}";

    @Before
    public void load() throws Exception {
        // Runs before every test, so each test talks to a newly built extension while OneSignal's
        // own state stays as the earlier tests left it.
        air = AirHost.load("com.ixranex.onesignal.MyExtension");
    }

    private JSONObject state() throws Exception {
        // The parsed object carries permissionStatus, subscriptionStatus and
        // emailSubscriptionStatus, as initRegistersTheDevice asserts.
        return new JSONObject(string("getPermissionSubscriptionState"));
    }

    private String notification(String playerId) {
        // playerId is pasted in without escaping, so a quote in it would break the JSON.
        return "{\"contents\":{\"en\":\"Your turn\"},\"headings\":{\"en\":\"Chess\"},\"include_player_ids\":[\"" + playerId + "\"]}";
    }

    private int postToThisDevice() throws Exception {
        // Needs a prior initSDK. Without it, subscriptionStatus may have no userId, and getString
        // would throw before anything is posted.
        call("postNotification", notification(state().getJSONObject("subscriptionStatus").getString("userId")));
        return json(ExConsts.NOTIFICATION_RECEIVED).getInt("androidNotificationId");
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) air.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * get(size - 1) throws IndexOutOfBoundsException if the extension has logged nothing under its
     * tag.
     */
    private static String lastTrace() {
        List<ShadowLog.LogItem> traces = ShadowLog.getLogsForTag(ExConsts.ANE_NAME);
        return traces.get(traces.size() - 1).msg;
    }

    /**
     * The "a_" prefix makes this test run first under NAME_ASCENDING, so the tag calls happen
     * before any init in the whole run.
     */
    @Test
    public void a_beforeInitTagsFailAndAFailedInitSetsNoObserver() throws Exception {
        call("getTags");
        assertEquals("{}", event(ExConsts.TAGS_GET));
        call("sendTags", "{\"level\":\"3\"}");
        assertNotNull(event(ExConsts.TAGS_SEND_FAILURE));
        call("deleteTags", "[\"level\"]");
        assertNotNull(event(ExConsts.TAGS_DELETE_FAILURE));

        // The replace removes the key together with its leading comma, so the JSON stays valid and
        // only that key is missing. The trace must then name the missing key.
        call("initSDK", INIT.replace(",\"filterOtherGCMReceivers\":false", ""));
        assertTrue(lastTrace().contains("filterOtherGCMReceivers"));
        call("setSubscription", false);
        call("setSubscription", true);
        // Neither toggle produces a subscription-change event, which shows that the failed init
        // left no observer behind.
        assertNull(event(ExConsts.OS_SUBSCRIPTION_CHANGED));
    }

    @Test
    public void consentIsRequiredUntilGranted() throws Exception {
        call("setRequiresUserPrivacyConsent", true);
        call("consentGranted", false);
        assertTrue(bool("getRequiresUserPrivacyConsent"));
        // Granting consent turns the requirement off. Refusing it just before leaves the
        // requirement on.
        call("consentGranted", true);
        assertFalse(bool("getRequiresUserPrivacyConsent"));
    }

    @Test
    public void logcatLinesFollowTheLogcatLevel() throws Exception {
        // At these levels, exactly one OneSignal line reaches logcat from getTags plus an invalid
        // email, and that line is at ERROR.
        call("setLogLevel", 2, 6);
        call("getTags");
        call("setEmail", "not an address", "");
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("OneSignal");
        assertEquals(1, lines.size());
        assertEquals(Log.ERROR, lines.get(0).type);

        call("setLogLevel", 6, 0);
        // The level change itself writes a DEBUG line, which lands at index 1 after the earlier
        // ERROR line.
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("OneSignal").get(1).type);
        call("setLogLevel", 9, 0);
        call("setEmail", "not an address", "");
        // The count stays at 2, so neither the level call with 9 nor the second invalid email adds
        // a logcat line.
        assertEquals(2, ShadowLog.getLogsForTag("OneSignal").size());
    }

    @Test
    public void initRegistersTheDevice() throws Exception {
        call("initSDK", INIT);
        // The value read back is the inFocusDisplayOption of 1 passed in INIT.
        assertEquals(1, integer("getInFocusDisplayType"));
        JSONObject state = state();
        assertTrue(state.getJSONObject("permissionStatus").getBoolean("enabled"));
        JSONObject subscription = state.getJSONObject("subscriptionStatus");
        assertTrue(subscription.has("userId") && subscription.has("pushToken"));
        assertTrue(subscription.getBoolean("subscribed"));
        assertTrue(state.has("emailSubscriptionStatus"));
    }

    @Test
    public void inFocusDisplayTypeCodesMakeTheRoundTrip() throws Exception {
        // Each code from 2 down to 0 must read back unchanged.
        for (int code = 2; code >= 0; code--) {
            call("setInFocusDisplayType", code);
            assertEquals(code, integer("getInFocusDisplayType"));
        }
        // Setting 1 first means a result of 0 after the out-of-range 7 shows a fallback to 0, not
        // the previous value being kept.
        call("setInFocusDisplayType", 1);
        call("setInFocusDisplayType", 7);
        assertEquals(0, integer("getInFocusDisplayType"));
    }

    @Test
    public void tagsAreSentReadAndDeleted() throws Exception {
        call("initSDK", INIT);
        // The success event after sendTags also holds "team" from sendTag, so the tags sent add up
        // rather than replace each other.
        call("sendTag", "team", "red");
        call("sendTags", "{\"level\":\"3\",\"coins\":\"10\"}");
        JSONObject sent = json(ExConsts.TAGS_SEND_SUCCESS);
        assertEquals("red", sent.getString("team"));
        assertEquals("3", sent.getString("level"));
        call("sendTags", "not json");
        // Text that is not JSON is expected to produce no failure event at all.
        assertNull(event(ExConsts.TAGS_SEND_FAILURE));

        call("deleteTag", "team");
        assertFalse(json(ExConsts.TAGS_DELETE_SUCCESS).has("team"));
        call("deleteTags", "[\"level\",\"coins\"]");
        assertEquals("{}", event(ExConsts.TAGS_DELETE_SUCCESS));
        // "level" is not a JSON array, so the delete fails even though the key is already gone.
        call("deleteTags", "level");
        assertNotNull(event(ExConsts.TAGS_DELETE_FAILURE));
        call("getTags");
        assertEquals("{}", event(ExConsts.TAGS_GET));
    }

    @Test
    public void subscriptionChangeTellsFromAndTo() throws Exception {
        call("initSDK", INIT);
        call("setSubscription", true);
        // Reads the event from the first call, so the json() below refers to the change made by
        // setSubscription(false).
        event(ExConsts.OS_SUBSCRIPTION_CHANGED);
        call("setSubscription", false);
        JSONObject change = json(ExConsts.OS_SUBSCRIPTION_CHANGED);
        assertTrue(change.getJSONObject("from").getBoolean("subscribed"));
        // "from" holds the state before the change (subscribed) and "to" holds the user's new
        // setting (false).
        assertFalse(change.getJSONObject("to").getBoolean("userSubscriptionSetting"));
        call("setSubscription", true);
        // Earlier tests' extensions observe too, so one change sends "once" events: a repeated init adds none.
        int once = count(ExConsts.OS_SUBSCRIPTION_CHANGED);
        call("initSDK", INIT);
        // This count is discarded, so the comparison below covers only the two calls that follow.
        count(ExConsts.OS_SUBSCRIPTION_CHANGED);
        call("setSubscription", false);
        call("setSubscription", true);
        // Two changes are expected to give exactly 2 × once events. For example, with once = 3 the
        // count must be 6; one extra observer from the repeated init would make it 8.
        assertEquals(2 * once, count(ExConsts.OS_SUBSCRIPTION_CHANGED));
    }

    @Test
    public void emailIsSetWithOrWithoutAHashAndLoggedOut() throws Exception {
        call("initSDK", INIT);
        // An empty second argument means no hash. The invalid address fails before anything else
        // is tried.
        call("setEmail", "not an address", "");
        assertNotNull(event(ExConsts.SET_EMAIL_FAILURE));
        call("setEmail", "ada@example.com", "");
        // Success carries an empty message, and the email-subscription change reports the new
        // address under "to".
        assertEquals("", event(ExConsts.SET_EMAIL_SUCCESS));
        assertEquals("ada@example.com", json(ExConsts.OS_EMAIL_SUBSCRIPTION_CHANGED).getJSONObject("to").getString("emailAddress"));
        // A non-empty hash is accepted the same way.
        call("setEmail", "bob@example.com", "a1b2c3");
        assertEquals("", event(ExConsts.SET_EMAIL_SUCCESS));

        call("logoutEmail");
        assertEquals("", event(ExConsts.LOGOUT_EMAIL_SUCCESS));
        // After logout, the email subscription reports "subscribed" as false.
        assertFalse(json(ExConsts.OS_EMAIL_SUBSCRIPTION_CHANGED).getJSONObject("to").getBoolean("subscribed"));
        call("logoutEmail");
        // A second logout, with no email set, is expected to fail.
        assertNotNull(event(ExConsts.LOGOUT_EMAIL_FAILURE));
    }

    @Test
    public void externalUserIdReachesOneSignal() throws Exception {
        call("setLogLevel", 5, 0);
        call("setExternalUserId", "player-7");
        call("removeExternalUserId");
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("OneSignal");
        // Index 0 is taken by an earlier line, so the two calls' messages are expected at indices
        // 1 and 2, in call order.
        assertEquals("setExternalUserId(player-7)", lines.get(1).msg);
        assertEquals("removeExternalUserId()", lines.get(2).msg);
    }

    @Test
    public void locationIsAskedForOnlyWhileShared() throws Exception {
        call("setlocationshared", false);
        // Auto-prompt is switched on here, so only the shared flag set to false before init can
        // stop the request.
        call("initSDK", INIT.replace("\"autoPromptLocation\":false", "\"autoPromptLocation\":true"));
        call("promptLocation");
        // No permission is requested while location sharing is off, even with an explicit
        // promptLocation.
        assertNull(shadowOf(air.activity).getLastRequestedPermission());
        call("setlocationshared", true);
        call("promptLocation");
        // Once sharing is on, the prompt asks the activity for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(air.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationToThisDeviceArrivesAndOpens() throws Exception {
        call("initSDK", INIT);
        call("postNotification", notification("someone-else"));
        // The post succeeds with one recipient, but since the recipient is another player, this
        // device receives nothing.
        assertEquals(1, json(ExConsts.POST_NOTIFICATION_SUCCESS).getInt("recipients"));
        assertNull(event(ExConsts.NOTIFICATION_RECEIVED));

        postToThisDevice();
        // Opening the received notification: the payload maps headings to title and contents to
        // body.
        call("@click");
        JSONObject payload = json(ExConsts.NOTIFICATION_OPENED).getJSONObject("notification").getJSONObject("payload");
        assertEquals("Chess", payload.getString("title"));
        assertEquals("Your turn", payload.getString("body"));
    }

    @Test
    public void malformedOrIncompleteNotificationsFail() throws Exception {
        call("postNotification", "{not json");
        // Text that is not JSON fails with an "error" key. Valid JSON with no recipients fails
        // with an "errors" key instead.
        assertTrue(json(ExConsts.POST_NOTIFICATION_FAILURE).has("error"));
        call("postNotification", "{\"contents\":{\"en\":\"Your turn\"}}");
        assertTrue(json(ExConsts.POST_NOTIFICATION_FAILURE).has("errors"));
    }

    @Test
    public void postedNotificationsFollowVibrateAndSoundAndAreRemoved() throws Exception {
        // The in-focus option is switched to 2 for this test, which relies on finding the posts in
        // the notification manager below.
        call("initSDK", INIT.replace("\"inFocusDisplayOption\":1", "\"inFocusDisplayOption\":2"));
        call("enableVibrate", true);
        call("enableSound", false);
        int first = postToThisDevice();
        call("enableVibrate", false);
        call("enableSound", true);
        int second = postToThisDevice();

        ShadowNotificationManager posted = shadowOf(notificationManager());
        // Each notification keeps the settings in force when it was posted: vibrate only for the
        // first, sound only for the second.
        assertEquals(Notification.DEFAULT_VIBRATE, posted.getNotification(first).defaults);
        assertEquals(Notification.DEFAULT_SOUND, posted.getNotification(second).defaults);
        // Cancelling by id removes only that notification, leaving one. Clearing then removes the
        // rest.
        call("cancelNotification", first);
        assertNull(posted.getNotification(first));
        assertEquals(1, posted.size());
        call("clearOneSignalNotifications");
        assertEquals(0, posted.size());
    }

    @Test
    public void permissionChangeIsSeenOnResume() throws Exception {
        // With unsubscribe-when-disabled on, losing notification permission must also drop the
        // subscription.
        call("initSDK", INIT.replace("\"unsubscribeWhenNotificationsAreDisabled\":false", "\"unsubscribeWhenNotificationsAreDisabled\":true"));
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        // The change is expected to be noticed only when the activity state moves to RESUMED, not
        // when the permission flips.
        call("@state", "RESUMED");
        JSONObject change = json(ExConsts.OS_PERMISSION_CHANGED);
        assertTrue(change.getJSONObject("from").getBoolean("enabled"));
        assertFalse(change.getJSONObject("to").getBoolean("enabled"));
        assertFalse(state().getJSONObject("subscriptionStatus").getBoolean("subscribed"));
    }

    @Test
    public void notificationChannelIsMadeFromItsJson() throws Exception {
        // Importance 4 maps to IMPORTANCE_HIGH, and the raw sound name becomes a URI ending in
        // /raw/ding.
        call("createNotificationChannel", CHANNEL);
        NotificationChannel channel = notificationManager().getNotificationChannel("chat");
        assertEquals("Chat", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.getSound().toString().endsWith("/raw/ding"));
        assertEquals(Color.RED, channel.getLightColor());
        assertEquals("games", channel.getGroup());
        assertEquals(1, channel.getLockscreenVisibility());
        assertEquals("Moves", channel.getDescription());
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate() && channel.canBypassDnd());
        assertFalse(channel.canShowBadge());
        assertEquals(200, channel.getVibrationPattern()[1]);
    }

    @Test
    public void channelKeysOutOfRangeOrMissing() throws Exception {
        // Importance 9 is out of range and is expected to become IMPORTANCE_NONE. An empty
        // description is expected to leave the description null.
        call("createNotificationChannel", CHANNEL.replace("\"importance\":4", "\"importance\":9").replace("\"Moves\"", "\"\""));
        NotificationChannel channel = notificationManager().getNotificationChannel("chat");
        assertEquals(NotificationManager.IMPORTANCE_NONE, channel.getImportance());
        assertNull(channel.getDescription());

        // With showBadge missing, the channel is not created at all, and the trace names the
        // missing key.
        call("createNotificationChannel", CHANNEL.replace("\"chat\"", "\"news\"").replace(",\"showBadge\":false", ""));
        assertNull(notificationManager().getNotificationChannel("news"));
        assertTrue(lastTrace().contains("showBadge"));
    }
}
