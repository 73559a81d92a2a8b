/*
 * Stand-in for the Facebook SDK's CallbackManager: routes an activity result, by its request code,
 * to whatever the sign-in or a dialog registered there.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    /** A null handler unregisters the request code. */
    public void registerCallback(int requestCode, ResultHandler handler) {
        if (handler == null) {
            handlers.remove(requestCode);
        } else {
            handlers.put(requestCode, handler);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) return false;
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
