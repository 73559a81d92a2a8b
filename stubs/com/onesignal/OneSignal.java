/*
 * Stand-in for the OneSignal SDK (3.x). OneSignal's push server can't be had here: the device
 * registers with a player id made from the app's package; tags, email and subscription are kept in
 * memory; a posted notification addressed to this device's player id arrives here, shown as the
 * in-focus display option says. Each call it receives writes one Logcat line, at or under the logcat level.
 */
package com.onesignal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class OneSignal {

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);

        void onFailure(SendTagsError error);
    }

    public interface EmailUpdateHandler {
        void onSuccess();

        void onFailure(EmailUpdateError error);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    public static class SendTagsError {
        private final String message;

        SendTagsError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class EmailUpdateError {
        private final String message;

        EmailUpdateError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Builder {
        private final Context context;
        private boolean autoPromptLocation, disableGmsMissingPrompt, unsubscribeWhenNotificationsAreDisabled, filterOtherGCMReceivers;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder autoPromptLocation(boolean enable) {
            autoPromptLocation = enable;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            disableGmsMissingPrompt = disable;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set) {
            filterOtherGCMReceivers = set;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static final String TAG = "OneSignal";
    private static final String DEFAULT_CHANNEL = "fcm_fallback_notification_channel";
    private static final int[] PRIORITIES = {0, Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};

    private static LOG_LEVEL logCatLevel = LOG_LEVEL.WARN;
    private static boolean requiresConsent, consentGranted;
    private static boolean locationShared = true, vibrate = true, sound = true;
    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;

    private static Context context;
    private static Application lifecycleApplication;
    private static Builder builder;
    private static String userId, pushToken, emailUserId, emailAddress;
    private static boolean subscriptionSetting = true, permissionEnabled;
    private static Map<String, Object> tags;
    private static int lastAndroidNotificationId;
    private static final List<Integer> posted = new ArrayList<>();

    private static final List<OSPermissionObserver> permissionObservers = new CopyOnWriteArrayList<>();
    private static final List<OSSubscriptionObserver> subscriptionObservers = new CopyOnWriteArrayList<>();
    private static final List<OSEmailSubscriptionObserver> emailObservers = new CopyOnWriteArrayList<>();

    static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        } catch (Exception e) {
            log(LOG_LEVEL.ERROR, e.getMessage());
        }
        return json;
    }

    private static void log(LOG_LEVEL level, String message) {
        if (level != LOG_LEVEL.NONE && level.ordinal() <= logCatLevel.ordinal()) Log.println(PRIORITIES[level.ordinal()], TAG, message);
    }

    /**
     * The visual level is only written to the log here; the SDK also shows messages at or under
     * that level in on-screen alert dialogs.
     */
    public static void setLogLevel(LOG_LEVEL logCat, LOG_LEVEL visual) {
        logCatLevel = logCat;
        log(LOG_LEVEL.DEBUG, "setLogLevel(" + logCat + ", " + visual + ")");
    }

    public static void setRequiresUserPrivacyConsent(boolean required) {
        log(LOG_LEVEL.DEBUG, "setRequiresUserPrivacyConsent(" + required + ")");
        requiresConsent = required;
    }

    public static void provideUserConsent(boolean granted) {
        log(LOG_LEVEL.DEBUG, "provideUserConsent(" + granted + ")");
        consentGranted = granted;
    }

    public static boolean requiresUserPrivacyConsent() {
        log(LOG_LEVEL.DEBUG, "requiresUserPrivacyConsent()");
        return requiresConsent && !consentGranted;
    }

    public static Builder startInit(Context context) {
        log(LOG_LEVEL.DEBUG, "startInit()");
        return new Builder(context);
    }

    private static void init(Builder options) {
        builder = options;
        context = options.context;
        inFocusDisplayOption = options.displayOption;
        if (userId == null) {
            // The player id comes from the package name alone, so every install of the app gets
            // the same one, and the push token is a random UUID; the SDK gets a player id from
            // OneSignal's server and a real push token for each device.
            userId = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();
            pushToken = UUID.randomUUID().toString();
        }
        permissionEnabled = notificationsEnabled();
        Application application = (Application) context.getApplicationContext();
        if (lifecycleApplication != application) {
            lifecycleApplication = application;
            application.registerActivityLifecycleCallbacks(new ResumeListener());
        }
        // disableGmsMissingPrompt and filterOtherGCMReceivers are only written to the log here,
        // while the SDK acts on both.
        log(LOG_LEVEL.DEBUG, "init(): player " + userId + ", disableGmsMissingPrompt " + options.disableGmsMissingPrompt
                + ", filterOtherGCMReceivers " + options.filterOtherGCMReceivers);
        if (options.autoPromptLocation) promptLocation();
    }

    /** Sees a change of the notification permission when the app resumes. */
    private static class ResumeListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            boolean enabled = notificationsEnabled();
            if (enabled == permissionEnabled) return;
            JSONObject from = permissionState();
            permissionEnabled = enabled;
            for (OSPermissionObserver observer : permissionObservers) {
                observer.onOSPermissionChanged(new OSPermissionStateChanges(from, permissionState()));
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    private static NotificationManager notificationManager() {
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean notificationsEnabled() {
        return context != null && notificationManager().areNotificationsEnabled();
    }

    private static JSONObject permissionState() {
        return json("enabled", permissionEnabled);
    }

    private static JSONObject subscriptionState() {
        boolean subscribed = userId != null && subscriptionSetting
                && !(builder.unsubscribeWhenNotificationsAreDisabled && !notificationsEnabled());
        return json("userId", userId, "pushToken", pushToken, "userSubscriptionSetting", subscriptionSetting, "subscribed", subscribed);
    }

    private static JSONObject emailState() {
        return json("emailUserId", emailUserId, "emailAddress", emailAddress, "subscribed", emailUserId != null);
    }

    public static void addPermissionObserver(OSPermissionObserver observer) {
        log(LOG_LEVEL.DEBUG, "addPermissionObserver()");
        permissionObservers.add(observer);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        log(LOG_LEVEL.DEBUG, "addSubscriptionObserver()");
        subscriptionObservers.add(observer);
    }

    public static void addEmailSubscriptionObserver(OSEmailSubscriptionObserver observer) {
        log(LOG_LEVEL.DEBUG, "addEmailSubscriptionObserver()");
        emailObservers.add(observer);
    }

    public static void removePermissionObserver(OSPermissionObserver observer) {
        log(LOG_LEVEL.DEBUG, "removePermissionObserver()");
        permissionObservers.remove(observer);
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        log(LOG_LEVEL.DEBUG, "removeSubscriptionObserver()");
        subscriptionObservers.remove(observer);
    }

    public static void removeEmailSubscriptionObserver(OSEmailSubscriptionObserver observer) {
        log(LOG_LEVEL.DEBUG, "removeEmailSubscriptionObserver()");
        emailObservers.remove(observer);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        log(LOG_LEVEL.DEBUG, "getPermissionSubscriptionState()");
        return new OSPermissionSubscriptionState(json("enabled", notificationsEnabled()), subscriptionState(), emailState());
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
        log(LOG_LEVEL.DEBUG, "setInFocusDisplaying(" + displayOption + ")");
        inFocusDisplayOption = displayOption;
    }

    public static OSInFocusDisplayOption currentInFocusDisplayOption() {
        log(LOG_LEVEL.DEBUG, "currentInFocusDisplayOption()");
        return inFocusDisplayOption;
    }

    public static void setSubscription(boolean enable) {
        log(LOG_LEVEL.DEBUG, "setSubscription(" + enable + ")");
        JSONObject from = subscriptionState();
        subscriptionSetting = enable;
        JSONObject to = subscriptionState();
        if (from.toString().equals(to.toString())) return;
        for (OSSubscriptionObserver observer : subscriptionObservers) {
            observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(from, to));
        }
    }

    public static void setEmail(String email, EmailUpdateHandler handler) {
        setEmail(email, null, handler);
    }

    public static void setEmail(String email, String emailAuthHash, EmailUpdateHandler handler) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            log(LOG_LEVEL.ERROR, "setEmail(" + email + "): not an email address");
            handler.onFailure(new EmailUpdateError("Email is invalid"));
            return;
        }
        log(LOG_LEVEL.DEBUG, "setEmail(" + email + (emailAuthHash == null ? ")" : ", with an auth hash)"));
        JSONObject from = emailState();
        emailAddress = email;
        emailUserId = UUID.randomUUID().toString();
        changeEmail(from);
        handler.onSuccess();
    }

    public static void logoutEmail(EmailUpdateHandler handler) {
        if (emailAddress == null) {
            log(LOG_LEVEL.ERROR, "logoutEmail(): no email is set");
            handler.onFailure(new EmailUpdateError("logoutEmail not valid as email was not set"));
            return;
        }
        log(LOG_LEVEL.DEBUG, "logoutEmail()");
        JSONObject from = emailState();
        emailAddress = null;
        emailUserId = null;
        changeEmail(from);
        handler.onSuccess();
    }

    private static void changeEmail(JSONObject from) {
        for (OSEmailSubscriptionObserver observer : emailObservers) {
            observer.onOSEmailSubscriptionChanged(new OSEmailSubscriptionStateChanges(from, emailState()));
        }
    }

    /**
     * The external user id, like its removal below, is only logged and then dropped; the SDK sends
     * it to OneSignal's server for this player.
     */
    public static void setExternalUserId(String externalUserId) {
        log(LOG_LEVEL.DEBUG, "setExternalUserId(" + externalUserId + ")");
    }

    public static void removeExternalUserId() {
        log(LOG_LEVEL.DEBUG, "removeExternalUserId()");
    }

    public static void sendTag(String key, String value) {
        log(LOG_LEVEL.DEBUG, "sendTag(" + key + ", " + value + ")");
        if (tags == null) tags = new LinkedHashMap<>();
        tags.put(key, value);
    }

    /**
     * A null handler throws here when it is called, and so it does in deleteTags, setEmail and
     * logoutEmail; the SDK accepts a null handler for all of these.
     */
    public static void sendTags(JSONObject keyValues, ChangeTagsUpdateHandler handler) {
        if (userId == null) {
            log(LOG_LEVEL.ERROR, "sendTags(): OneSignal.init() was not called");
            handler.onFailure(new SendTagsError("OneSignal.init() was not called"));
            return;
        }
        log(LOG_LEVEL.DEBUG, "sendTags(" + keyValues + ")");
        if (tags == null) tags = new LinkedHashMap<>();
        for (String key : iterate(keyValues.names())) tags.put(key, keyValues.opt(key));
        handler.onSuccess(new JSONObject(tags));
    }

    public static void getTags(GetTagsHandler handler) {
        log(LOG_LEVEL.DEBUG, "getTags()");
        handler.tagsAvailable(tags == null ? null : new JSONObject(tags));
    }

    public static void deleteTag(String key, ChangeTagsUpdateHandler handler) {
        deleteTags(new JSONArray().put(key).toString(), handler);
    }

    public static void deleteTags(String keys, ChangeTagsUpdateHandler handler) {
        JSONArray names;
        try {
            names = new JSONArray(keys);
        } catch (Exception e) {
            log(LOG_LEVEL.ERROR, "deleteTags(" + keys + "): not a JSON array of keys");
            handler.onFailure(new SendTagsError("Not a JSON array of keys: " + keys));
            return;
        }
        if (userId == null) {
            log(LOG_LEVEL.ERROR, "deleteTags(): OneSignal.init() was not called");
            handler.onFailure(new SendTagsError("OneSignal.init() was not called"));
            return;
        }
        log(LOG_LEVEL.DEBUG, "deleteTags(" + keys + ")");
        if (tags == null) tags = new LinkedHashMap<>();
        tags.keySet().removeAll(iterate(names));
        handler.onSuccess(new JSONObject(tags));
    }

    private static List<String> iterate(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    public static void setLocationShared(boolean enable) {
        log(LOG_LEVEL.DEBUG, "setLocationShared(" + enable + ")");
        locationShared = enable;
    }

    public static void promptLocation() {
        log(LOG_LEVEL.DEBUG, "promptLocation()");
        // Nothing is asked unless the context given to startInit is an Activity, and then only
        // through that activity's own permission request with request code 2; the SDK shows its
        // own prompt from any context.
        if (locationShared && context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
    }

    public static void enableVibrate(boolean enable) {
        log(LOG_LEVEL.DEBUG, "enableVibrate(" + enable + ")");
        vibrate = enable;
    }

    public static void enableSound(boolean enable) {
        log(LOG_LEVEL.DEBUG, "enableSound(" + enable + ")");
        sound = enable;
    }

    public static void postNotification(String json, PostNotificationResponseHandler handler) {
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (Exception e) {
            log(LOG_LEVEL.ERROR, "postNotification(): malformed JSON");
            handler.onFailure(json("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        JSONArray playerIds = request.optJSONArray("include_player_ids");
        if (request.optJSONObject("contents") == null || playerIds == null) {
            log(LOG_LEVEL.ERROR, "postNotification(): no contents or include_player_ids");
            handler.onFailure(json("errors", new JSONArray().put("Notification must have contents and include_player_ids")));
            return;
        }
        log(LOG_LEVEL.DEBUG, "postNotification(" + json + ")");
        String id = UUID.randomUUID().toString();
        // The recipients count is just the number of listed player ids, whether or not they exist,
        // and only this device can receive the notification; the SDK's server delivers to every
        // listed device and answers with the number it reached.
        handler.onSuccess(json("id", id, "recipients", playerIds.length()));
        if (userId != null && iterate(playerIds).contains(userId)) {
            receive(new OSNotification(id, ++lastAndroidNotificationId, request, inFocusDisplayOption), request);
        }
    }

    private static void receive(OSNotification notification, JSONObject request) {
        if (builder.receivedHandler != null) builder.receivedHandler.notificationReceived(notification);
        // The in-focus option decides the display in every case here, as if the app were always in
        // front; the SDK uses it only while the app is in focus and otherwise posts to the
        // notification tray.
        if (notification.displayType == OSInFocusDisplayOption.Notification) {
            NotificationManager manager = notificationManager();
            String channel = request.optString("android_channel_id", DEFAULT_CHANNEL);
            if (manager.getNotificationChannel(channel) == null) {
                manager.createNotificationChannel(new NotificationChannel(channel, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The posted notification has no content intent, so tapping it never reaches the
            // opened handler; in the SDK, opening a notification calls that handler.
            Notification posting = new Notification.Builder(context, channel)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setDefaults((vibrate ? Notification.DEFAULT_VIBRATE : 0) | (sound ? Notification.DEFAULT_SOUND : 0))
                    .setAutoCancel(true)
                    .build();
            manager.notify(notification.androidNotificationId, posting);
            posted.add(notification.androidNotificationId);
        } else if (notification.displayType == OSInFocusDisplayOption.InAppAlert) {
            new AlertDialog.Builder(context)
                    .setTitle(notification.title)
                    .setMessage(notification.body)
                    .setPositiveButton("Open", (dialog, which) -> {
                        if (builder.openedHandler != null) builder.openedHandler.notificationOpened(new OSNotificationOpenResult(notification));
                    })
                    .show();
        }
    }

    public static void cancelNotification(int id) {
        log(LOG_LEVEL.DEBUG, "cancelNotification(" + id + ")");
        // Only ids that this class posted itself are cancelled; the SDK cancels the given Android
        // notification id in any case.
        if (posted.remove(Integer.valueOf(id))) notificationManager().cancel(id);
    }

    public static void clearOneSignalNotifications() {
        log(LOG_LEVEL.DEBUG, "clearOneSignalNotifications()");
        for (int id : posted) notificationManager().cancel(id);
        posted.clear();
    }
}
