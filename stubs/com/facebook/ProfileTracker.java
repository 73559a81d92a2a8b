/*
 * Stand-in for the Facebook SDK's ProfileTracker: while tracking, told of each change of the current
 * profile.
 */
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK, construction starts no tracking.
 */
public abstract class ProfileTracker {

    static final CopyOnWriteArrayList<ProfileTracker> TRACKING = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        TRACKING.addIfAbsent(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    public boolean isTracking() {
        return TRACKING.contains(this);
    }
}
