/*
 * Stand-in for the Facebook SDK's FacebookException (the SDK is served only as an Android AAR).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
