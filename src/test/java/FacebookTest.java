/*
 * Drives the Facebook extension through the "command" function as AIR would, covering SDK
 * settings, app events, login, access tokens, profile, trackers, and the share and game-request
 * dialogs. Before each test the extension is loaded fresh, initialized with app id app-1 and
 * logged out. Answers come back either as the call's return value or as status events whose level
 * is JSON text, read through AirCase. Screens the extension starts for a result are answered with
 * @result lines in the user's place, and events sent to the analytics server are read back from
 * Logcat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class FacebookTest extends AirCase {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, added to the current time to make a token that
     * has not yet expired.
     */
    private static final long DAY = 86_400_000L;

    @Before
    public void loadAndInit() throws Exception {
        air = AirHost.load("com.ixranex.fb.MyExtension");
        call("FacebookSdk_init", "app-1");
        // Logging out right after init means each test begins with no current token, so
        // getCurrentAccessToken answers {}.
        call("LoginManager_logout");
    }

    private void signIn(String userId, String name) throws Exception {
        // Asks for email and user_friends; the login screen opened here is the activity that the
        // @result line below answers.
        call("LoginManager_login", new JSONArray().put("email").put("user_friends"), false);
        // The OK result carries user_id and name as extras, and the login, profile and tracker
        // tests read them back as userId, id and name.
        call("@result", Activity.RESULT_OK, new JSONObject().put("user_id", userId).put("name", name));
    }

    /**
     * A token in the shape the extension reads and writes: user_friends denied, email granted,
     * both expiration fields set to the given time in milliseconds, and lastRefresh set to 1000.
     */
    private static JSONObject token(long expiration) throws Exception {
        return new JSONObject().put("deniedPermissions", new JSONArray().put("user_friends"))
                .put("grantedPermissions", new JSONArray().put("email")).put("expiredPermissions", new JSONArray())
                .put("expiration", expiration).put("lastRefresh", 1000).put("dataAccessExpirationDate", expiration)
                .put("token", "t-1").put("userId", "u-1").put("appId", "app-1");
    }

    /** The events sent to the analytics server so far in this test. */
    private static List<JSONObject> sent() throws Exception {
        // Starts empty on each call and rebuilds the list from the whole log, so indexes count
        // from the first event of the test.
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            String prefix = "event sent to the analytics server: ";
            // Only lines with the prefix count; the text after the prefix is parsed as one JSON
            // event.
            if (item.msg.startsWith(prefix)) events.add(new JSONObject(item.msg.substring(prefix.length())));
        }
        return events;
    }

    /**
     * Share content for a link with hashtag #air; the empty placeId later yields no place extra,
     * and an empty url keeps the share dialog from showing.
     */
    private static String link(String url) {
        return "{\"contentUrl\":\"" + url + "\",\"hashtag\":\"#air\",\"quote\":\"Level 3!\",\"placeId\":\"\",\"pageId\":\"\",\"ref\":\"\"}";
    }

    /**
     * Action type 2 and filter 1 reach the screen as ASKFOR and APP_USERS, the two recipients come
     * back in the result, and an empty message makes the request fail.
     */
    private static String request(String message) {
        return "{\"actionType\":2,\"filters\":1,\"data\":\"d\",\"message\":\"" + message + "\",\"objectID\":\"\","
                + "\"recipients\":[\"2002\",\"3003\"],\"recipientSuggestions\":[],\"title\":\"\"}";
    }

    private void installMessenger() {
        // A PackageInfo holding only the package name is enough for haveMessengerAppInstalled and
        // for the share in mode 1.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(air.activity.getPackageManager()).installPackage(messenger);
    }

    @Test
    public void hashKeyIsTheBase64Sha1OfTheSigningCertificate() throws Exception {
        // Reads the first signature that AirHost installed; the extension's answer must be the
        // Base64 of its SHA-1 digest.
        byte[] certificate = air.activity.getPackageManager()
                .getPackageInfo(air.activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        // The extension's answer ends in a newline, so the expected text gets one too.
        assertEquals(expected + "\n", string("getHashKey"));
    }

    @Test
    public void initAnswersOnInit() {
        // The init in loadAndInit already sent this event; its level is empty text.
        assertEquals("", event("onInit"));
    }

    @Test
    public void debugIsOnWhileSomeLoggingBehaviorIsSet() throws Exception {
        call("FacebookSdk_clearLoggingBehaviors");
        call("FacebookSdk_addLoggingBehavior", 7);
        // Code 9 is stored as 0: the list read back holds 7 and 0, and code 0 then reports as
        // enabled.
        call("FacebookSdk_addLoggingBehavior", 9);
        assertTrue(FacebookSdk.isDebugEnabled());
        JSONArray codes = new JSONArray(string("FacebookSdk_getLoggingBehaviors"));
        assertEquals(2, codes.length());
        assertTrue(codes.toString().contains("7") && codes.toString().contains("0"));
        assertTrue(bool("FacebookSdk_isLoggingBehaviorEnabled", 0));

        // Debug stays on while any behavior remains: removing 7 leaves 0, and only removing 0
        // turns it off.
        call("FacebookSdk_removeLoggingBehavior", 7);
        assertFalse(bool("FacebookSdk_isLoggingBehaviorEnabled", 7));
        assertTrue(FacebookSdk.isDebugEnabled());
        call("FacebookSdk_removeLoggingBehavior", 0);
        assertFalse(FacebookSdk.isDebugEnabled());

        call("FacebookSdk_addLoggingBehavior", 3);
        // clear empties the list and turns debug off in one step.
        call("FacebookSdk_clearLoggingBehaviors");
        assertEquals("[]", string("FacebookSdk_getLoggingBehaviors"));
        assertFalse(FacebookSdk.isDebugEnabled());
    }

    @Test
    public void limitEventAndDataUsageIsKept() throws Exception {
        // The setting starts false after a fresh load.
        assertFalse(bool("FacebookSdk_getLimitEventAndDataUsage"));
        call("FacebookSdk_setLimitEventAndDataUsage", true);
        assertTrue(bool("FacebookSdk_getLimitEventAndDataUsage"));
    }

    @Test
    public void appEventsCarryTheirValueParametersAndAmounts() throws Exception {
        // Behavior 0 sends each event at once, so sent() holds them in call order, indexes 0 to 5.
        call("appEvents_setFlushBehavior", 0);
        call("appEvents_setUserId", "player-7");
        // A value of -1 adds no _valueToSum and {} adds no parameters, so this event carries only
        // its name, the user id and the app id.
        call("appEvents_logEvent", "opened", -1, "{}");
        // Unlike -1, a value of 0 is sent as a _valueToSum of 0.
        call("appEvents_logEvent", "level_up", 0, "{\"level\":\"3\"}");
        // The amount goes out as _valueToSum and the currency as fb_currency, next to the given
        // parameters.
        call("appEvents_logPurchase", 4.99, "EUR", "{\"item\":\"sword\"}");
        // An empty action leaves fb_push_action out, while the next call's "reply" is sent under
        // it.
        call("appEvents_logPushNotificationOpen", "{\"campaign\":\"c1\"}", "");
        call("appEvents_logPushNotificationOpen", "{\"campaign\":\"c1\"}", "reply");
        call("appEvents_setPushNotificationsRegistrationId", "push-token");
        List<JSONObject> sent = sent();

        assertEquals("{\"_eventName\":\"opened\",\"_app_user_id\":\"player-7\",\"_app_id\":\"app-1\"}", sent.get(0).toString());
        assertEquals(0, sent.get(1).getInt("_valueToSum"));
        assertEquals("3", sent.get(1).getString("level"));
        assertEquals(4.99, sent.get(2).getDouble("_valueToSum"), 0);
        assertEquals("EUR", sent.get(2).getString("fb_currency"));
        assertEquals("sword", sent.get(2).getString("item"));
        assertFalse(sent.get(3).has("fb_push_action"));
        assertEquals("c1", sent.get(3).getString("campaign"));
        assertEquals("reply", sent.get(4).getString("fb_push_action"));
        assertEquals("push-token", sent.get(5).getString("registration_id"));
    }

    @Test
    public void explicitOnlyKeepsEventsUntilFlush() throws Exception {
        // Behavior 1 holds events back until appEvents_flush is called.
        call("appEvents_setFlushBehavior", 1);
        assertEquals(1, integer("appEvents_getFlushBehavior"));
        // An empty parameter string still logs the event, with 2.5 as its value.
        call("appEvents_logEvent", "kept", 2.5, "");
        assertTrue(sent().isEmpty());
        call("appEvents_flush");
        assertEquals(2.5, sent().get(0).getDouble("_valueToSum"), 0);

        // The unknown code 7 reads back as 0, which sends at once; the flushed event stays first
        // in the log, so this one is second.
        call("appEvents_setFlushBehavior", 7);
        assertEquals(0, integer("appEvents_getFlushBehavior"));
        call("appEvents_logEvent", "at_once", -1, "{}");
        assertEquals("at_once", sent().get(1).getString("_eventName"));
    }

    @Test
    public void userIdIsSetReadAndCleared() throws Exception {
        call("appEvents_setUserId", "player-7");
        assertEquals("player-7", string("appEvents_getUserId"));
        call("appEvents_clearUserID");
        // Once cleared, the user id reads back as empty text.
        assertEquals("", string("appEvents_getUserId"));
    }

    @Test
    public void userPropertiesNeedAUserId() throws Exception {
        call("appEvents_clearUserID");
        // With no user id the update answers status -1 with a msg; once an id is set it answers
        // {"status":0}.
        call("appEvents_updateUserProperties", "{\"plan\":\"gold\"}");
        JSONObject failed = json("onUpdateUserProperties");
        assertEquals(-1, failed.getInt("status"));
        assertTrue(failed.has("msg"));

        call("appEvents_setUserId", "player-7");
        call("appEvents_updateUserProperties", "{\"plan\":\"gold\"}");
        assertEquals("{\"status\":0}", event("onUpdateUserProperties"));
    }

    @Test
    public void loginAnsweredOkGivesTheTokenAndItsPermissions() throws Exception {
        signIn("1001", "Ada");
        JSONObject login = json("onLogin");
        assertEquals(0, login.getInt("status"));
        JSONObject token = login.getJSONObject("accessToken");
        assertEquals("1001", token.getString("userId"));
        assertEquals("app-1", token.getString("appId"));
        // The OK result grants both requested permissions and denies none.
        assertEquals(2, login.getJSONArray("recentlyGranted").length());
        assertEquals(0, login.getJSONArray("recentlyDenied").length());
        // The current token read back is the same JSON that the login answer held.
        assertEquals(token.toString(), string("AccessToken_getCurrentAccessToken"));

        call("LoginManager_logout");
        assertEquals("{}", string("AccessToken_getCurrentAccessToken"));
    }

    @Test
    public void loginCancelledOrWithoutAUserFails() throws Exception {
        // A cancelled screen answers status -1 with msg onCancel.
        call("LoginManager_login", new JSONArray().put("publish_actions"), true);
        call("@result", Activity.RESULT_CANCELED);
        assertEquals("{\"status\":-1,\"msg\":\"onCancel\"}", event("onLogin"));

        call("LoginManager_login", new JSONArray().put("email"), false);
        // An OK result without a user_id extra answers onError and sets no token.
        call("@result", Activity.RESULT_OK);
        assertEquals("onError", json("onLogin").getString("msg"));
        assertEquals("{}", string("AccessToken_getCurrentAccessToken"));
    }

    @Test
    public void loginBehaviorAndAudienceCodesMakeTheRoundTrip() throws Exception {
        // Going down from 5 ends at 0, so behavior codes 0 to 5 and audience codes 0 to 3 must
        // each read back unchanged.
        for (int code = 5; code >= 0; code--) {
            call("LoginManager_setLoginBehavior", code);
            assertEquals(code, integer("LoginManager_getLoginBehavior"));
        }
        for (int code = 0; code <= 3; code++) {
            call("LoginManager_setDefaultAudience", code);
            assertEquals(code, integer("LoginManager_getDefaultAudience"));
        }
        // Setting 3 before 9 shows that the out-of-range 9 resets the value to 0 rather than being
        // ignored; the audience behaves the same way.
        call("LoginManager_setLoginBehavior", 3);
        call("LoginManager_setLoginBehavior", 9);
        assertEquals(0, integer("LoginManager_getLoginBehavior"));
        call("LoginManager_setDefaultAudience", 9);
        assertEquals(0, integer("LoginManager_getDefaultAudience"));
    }

    @Test
    public void accessTokenMakesTheRoundTripAndExpires() throws Exception {
        JSONObject token = token(System.currentTimeMillis() + DAY);
        call("AccessToken_setCurrentAccessToken", token.toString());
        JSONObject current = new JSONObject(string("AccessToken_getCurrentAccessToken"));
        // The token read back equals the one that was set, plus a source field of 2.
        assertEquals(new JSONObject(token.toString()).put("source", 2).toString(), current.toString());
        assertTrue(bool("AccessToken_isCurrentAccessTokenActive"));
        assertFalse(bool("AccessToken_isTokenExpired", token.toString()));

        // An expiration 1000 ms after the epoch is long past, so the token is expired; a token
        // with no expiration at all counts as expired too.
        assertTrue(bool("AccessToken_isTokenExpired", token.put("expiration", 1000).toString()));
        assertTrue(bool("AccessToken_isTokenExpired", "{\"token\":\"t-1\"}"));
        // An expired token can still be made current, but it is not active.
        call("AccessToken_setCurrentAccessToken", token.toString());
        assertFalse(bool("AccessToken_isCurrentAccessTokenActive"));
        // Empty text clears the current token.
        call("AccessToken_setCurrentAccessToken", "");
        assertEquals("{}", string("AccessToken_getCurrentAccessToken"));
    }

    @Test
    public void refreshNeedsACurrentToken() throws Exception {
        // With no current token the refresh answers status -1.
        call("AccessToken_refreshCurrentAccessTokenAsync");
        assertEquals(-1, json("onTokenRefresh").getInt("status"));

        call("AccessToken_setCurrentAccessToken", token(System.currentTimeMillis() + DAY).toString());
        call("AccessToken_refreshCurrentAccessTokenAsync");
        JSONObject refreshed = json("onTokenRefresh");
        assertEquals(0, refreshed.getInt("status"));
        assertEquals("u-1", refreshed.getJSONObject("accessToken").getString("userId"));
        // The refresh keeps the token's user and moves lastRefresh beyond the 1000 it was set
        // with.
        assertTrue(refreshed.getJSONObject("accessToken").getLong("lastRefresh") > 1000);
    }

    @Test
    public void profileIsTheSignedInUser() throws Exception {
        call("Profile_getCurrentProfile");
        // Before any login the profile event carries {}.
        assertEquals("{}", event("onProfile"));
        signIn("1001", "Ada Lovelace");
        call("Profile_getCurrentProfile");
        JSONObject profile = json("onProfile");
        assertEquals("1001", profile.getString("id"));
        assertEquals("Ada Lovelace", profile.getString("name"));
        // The picture url is built around the user id.
        assertTrue(profile.getString("picture").contains("1001"));
    }

    @Test
    public void trackersRunFromResumedToDestroyed() throws Exception {
        // A fresh load, so the RESUMED below arrives before init.
        air = AirHost.load("com.ixranex.fb.MyExtension");
        call("@state", "RESUMED");
        call("FacebookSdk_init", "app-1");
        signIn("1001", "Ada");
        // A RESUMED sent before init starts no tracker, so this sign-in sends no tracker event.
        assertNull(event("onTokenTracker"));

        // RESUMED after init starts the trackers; sending it a second time shows that a repeat
        // changes nothing here.
        call("@state", "RESUMED");
        call("@state", "RESUMED");
        call("LoginManager_logout");
        // A logout sends {} to both trackers.
        assertEquals("{}", event("onTokenTracker"));
        assertEquals("{}", event("onProfileTracker"));
        signIn("2002", "Bob");
        assertEquals("2002", json("onTokenTracker").getString("userId"));
        assertEquals("Bob", json("onProfileTracker").getString("name"));

        // DESTROYED stops both trackers, so the logout below sends nothing.
        call("@state", "DESTROYED");
        call("LoginManager_logout");
        assertNull(event("onTokenTracker"));
        assertNull(event("onProfileTracker"));

        // Resuming, initializing and resuming again brings the trackers back, and the sign-in then
        // sends exactly one token tracker event, so two trackers never run at once.
        call("@state", "RESUMED");
        call("FacebookSdk_init", "app-1");
        call("@state", "RESUMED");
        signIn("3003", "Cy");
        assertEquals(1, count("onTokenTracker"));
    }

    @Test
    public void messengerIsFoundByItsPackage() throws Exception {
        assertFalse(bool("haveMessengerAppInstalled"));
        installMessenger();
        assertTrue(bool("haveMessengerAppInstalled"));
    }

    @Test
    public void shareDialogAnswersFromTheShareScreen() throws Exception {
        // The share screen gets link and hashtag as extras; the empty placeId sends no place extra
        // at all.
        call("shareModel_link", link("https://example.com/level/3"), 0);
        Intent screen = shadowOf(air.activity).peekNextStartedActivityForResult().intent;
        assertEquals("https://example.com/level/3", screen.getStringExtra("link"));
        assertEquals("#air", screen.getStringExtra("hashtag"));
        assertNull(screen.getStringExtra("place"));
        // An OK result answers {"status":0}, and a cancelled one answers msg onCancel.
        call("@result", Activity.RESULT_OK);
        assertEquals("{\"status\":0}", event("onSharing"));

        call("shareModel_link", link("https://example.com/level/3"), 0);
        call("@result", Activity.RESULT_CANCELED);
        assertEquals("onCancel", json("onSharing").getString("msg"));
    }

    @Test
    public void shareFailsWhereItCannotBeShown() throws Exception {
        // An empty contentUrl can't be shown by the share dialog, and mode 1 can't be shown
        // without the com.facebook.orca package; each answers with an err text.
        call("shareModel_link", link(""), 0);
        assertEquals("shareDialog cannot be shown!", json("onSharing").getString("err"));
        call("shareModel_link", link("https://example.com"), 1);
        assertEquals("MessageDialog cannot be shown!", json("onSharing").getString("err"));

        // Content made of only a contentUrl sends no event and opens no screen.
        call("shareModel_link", "{\"contentUrl\":\"https://example.com\"}", 0);
        assertNull(event("onSharing"));
        assertNull(shadowOf(air.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void messengerShareSendsTheLinkThere() throws Exception {
        installMessenger();
        call("shareModel_link", link("https://example.com"), 1);
        // With the package installed, mode 1 starts an intent aimed at that package, carrying the
        // url as EXTRA_TEXT.
        Intent sent = shadowOf(air.activity).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals("https://example.com", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gameRequestListsItsRecipients() throws Exception {
        call("gameRequest_dialog", request("Join me"));
        Intent screen = shadowOf(air.activity).peekNextStartedActivityForResult().intent;
        assertEquals("ASKFOR", screen.getStringExtra("action_type"));
        assertEquals("APP_USERS", screen.getStringExtra("filters"));
        // An OK result answers with a request id and with the recipients from the request JSON, in
        // order.
        call("@result", Activity.RESULT_OK);
        JSONObject result = json("onGameRequestDialog").getJSONObject("result");
        assertNotNull(result.getString("requestId"));
        assertEquals("[\"2002\",\"3003\"]", result.getJSONArray("requestRecipients").toString());
    }

    @Test
    public void gameRequestCancelledOrWithoutAMessageFails() throws Exception {
        call("gameRequest_dialog", request("Join me"));
        call("@result", Activity.RESULT_CANCELED);
        assertEquals("onCancel", json("onGameRequestDialog").getString("msg"));

        // An empty message answers onError, and so does this shorter request, which holds only
        // actionType 1, filters and message.
        call("gameRequest_dialog", request(""));
        assertEquals("onError", json("onGameRequestDialog").getString("msg"));
        call("gameRequest_dialog", "{\"actionType\":1,\"filters\":0,\"message\":\"Join me\"}");
        assertEquals("onError", json("onGameRequestDialog").getString("msg"));
    }
}
