/*
 * Stand-in for the OneSignal SDK's OSPermissionSubscriptionState: the permission, subscription and
 * email states together.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSPermissionSubscriptionState {

    private final JSONObject permissionStatus, subscriptionStatus, emailSubscriptionStatus;

    OSPermissionSubscriptionState(JSONObject permissionStatus, JSONObject subscriptionStatus, JSONObject emailSubscriptionStatus) {
        this.permissionStatus = permissionStatus;
        this.subscriptionStatus = subscriptionStatus;
        this.emailSubscriptionStatus = emailSubscriptionStatus;
    }

    public JSONObject toJSONObject() {
        return OneSignal.json("permissionStatus", permissionStatus, "subscriptionStatus", subscriptionStatus,
                "emailSubscriptionStatus", emailSubscriptionStatus);
    }
}
