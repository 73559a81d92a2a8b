/*
 * Stand-in for the OneSignal SDK's OSEmailSubscriptionStateChanges: the email subscription state before and after a change.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSEmailSubscriptionStateChanges extends OSStateChanges {

    OSEmailSubscriptionStateChanges(JSONObject from, JSONObject to) {
        super(from, to);
    }
}
