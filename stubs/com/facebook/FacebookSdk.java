/*
 * Stand-in for the Facebook SDK's FacebookSdk: the app id and context, the logging behaviours and
 * debug flag, and the limit on event and data usage, kept in the app's preferences.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static final String LIMIT_EVENT_USAGE = "limitEventUsage";

    private static String applicationId;
    private static Context applicationContext;
    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<>();

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * Returns whatever was set, even before initialization. The SDK reads the id from the manifest
     * and throws if it is not initialized.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        if (callback != null) callback.onInitialized();
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.remove(behavior);
    }

    public static void clearLoggingBehaviors() {
        loggingBehaviors.clear();
    }

    /**
     * Checks only the set. The SDK also requires isDebugEnabled to be true, so there a behavior is
     * off while debug is off.
     */
    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return loggingBehaviors.contains(behavior);
    }

    public static Set<LoggingBehavior> getLoggingBehaviors() {
        return Collections.unmodifiableSet(new HashSet<>(loggingBehaviors));
    }

    public static boolean getLimitEventAndDataUsage(Context context) {
        return preferences(context).getBoolean(LIMIT_EVENT_USAGE, false);
    }

    public static void setLimitEventAndDataUsage(Context context, boolean limitEventUsage) {
        preferences(context).edit().putBoolean(LIMIT_EVENT_USAGE, limitEventUsage).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE);
    }
}
