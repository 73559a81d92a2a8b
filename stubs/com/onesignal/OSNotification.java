/*
 * Stand-in for the OneSignal SDK's OSNotification: a notification that arrived, with its payload
 * taken from the request that sent it.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    final int androidNotificationId;
    final OneSignal.OSInFocusDisplayOption displayType;
    final String title, body;
    private final JSONObject payload;

    OSNotification(String notificationId, int androidNotificationId, JSONObject request, OneSignal.OSInFocusDisplayOption displayType) {
        this.androidNotificationId = androidNotificationId;
        this.displayType = displayType;
        JSONObject headings = request.optJSONObject("headings");
        title = headings == null ? null : headings.optString("en", null);
        body = request.optJSONObject("contents").optString("en", null);
        payload = OneSignal.json("notificationID", notificationId, "title", title, "body", body,
                "additionalData", request.optJSONObject("data"));
    }

    public JSONObject toJSONObject() {
        // isAppInFocus is always true here, while the SDK reports whether the app was in front
        // when the notification arrived.
        return OneSignal.json("androidNotificationId", androidNotificationId, "displayType", displayType.ordinal(),
                "shown", displayType != OneSignal.OSInFocusDisplayOption.None, "isAppInFocus", true, "payload", payload);
    }
}
