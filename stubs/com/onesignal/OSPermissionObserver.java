/*
 * Stand-in for the OneSignal SDK's OSPermissionObserver: told of each permission state change.
 */
package com.onesignal;

public interface OSPermissionObserver {

    void onOSPermissionChanged(OSPermissionStateChanges stateChanges);
}
