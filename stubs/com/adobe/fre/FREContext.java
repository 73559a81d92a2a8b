/*
 * Stand-in for Adobe AIR's FREContext. A status event is recorded in events, for the host (the
 * AIR runtime's part) to deliver; the activity is the one the host handed to AndroidActivityWrapper.
 */
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

    /** Status events not yet delivered, each {code, level}. */
    public final List<String[]> events = new ArrayList<>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    /**
     * This only records the event; AIR dispatches it to ActionScript.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        events.add(new String[]{code, level});
    }
}
