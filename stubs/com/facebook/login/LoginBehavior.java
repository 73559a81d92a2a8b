/*
 * Stand-in for the Facebook SDK's LoginBehavior: how the sign-in screen is reached.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    NATIVE_ONLY,
    KATANA_ONLY,
    WEB_ONLY,
    WEB_VIEW_ONLY,
    DEVICE_AUTH
}
