/*
 * Stand-in for the OneSignal SDK's OSPermissionStateChanges: the permission state before and after a change.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSPermissionStateChanges extends OSStateChanges {

    OSPermissionStateChanges(JSONObject from, JSONObject to) {
        super(from, to);
    }
}
