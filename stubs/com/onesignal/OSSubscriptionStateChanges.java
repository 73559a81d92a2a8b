/*
 * Stand-in for the OneSignal SDK's OSSubscriptionStateChanges: the subscription state before and after a change.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSSubscriptionStateChanges extends OSStateChanges {

    OSSubscriptionStateChanges(JSONObject from, JSONObject to) {
        super(from, to);
    }
}
