/*
 * Stand-in for Adobe AIR's activity state listener: AIR passes on the states of its activity.
 */
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback {

    void onActivityStateChanged(AndroidActivityWrapper.ActivityState state);

    void onConfigurationChanged(Configuration configuration);
}
