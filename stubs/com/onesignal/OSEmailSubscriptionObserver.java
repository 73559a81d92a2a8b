/*
 * Stand-in for the OneSignal SDK's OSEmailSubscriptionObserver: told of each email subscription state change.
 */
package com.onesignal;

public interface OSEmailSubscriptionObserver {

    void onOSEmailSubscriptionChanged(OSEmailSubscriptionStateChanges stateChanges);
}
