/*
 * Part of the OneSignal SDK stand-in: a state before and after a change, as the observers get it.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSStateChanges {

    private final JSONObject from, to;

    OSStateChanges(JSONObject from, JSONObject to) {
        this.from = from;
        this.to = to;
    }

    public JSONObject toJSONObject() {
        return OneSignal.json("from", from, "to", to);
    }
}
