/*
 * Stand-in for the OneSignal SDK's OSSubscriptionObserver: told of each subscription state change.
 */
package com.onesignal;

public interface OSSubscriptionObserver {

    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
