/*
 * Stand-in for the OneSignal SDK's OSNotificationOpenResult: a notification that was opened.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {

    private final OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }

    public JSONObject toJSONObject() {
        // Never ActionTaken, unlike the SDK.
        return OneSignal.json("notification", notification.toJSONObject(), "action", OneSignal.json("type", "Opened"));
    }
}
