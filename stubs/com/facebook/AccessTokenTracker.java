/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: while tracking, told of each change of the
 * current token.
 */
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * New trackers don't track, unlike the SDK's.
 */
public abstract class AccessTokenTracker {

    static final CopyOnWriteArrayList<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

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
