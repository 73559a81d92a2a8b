/*
 * Stand-in for the Facebook SDK's AppEventsLogger. The analytics server can't be had here: each
 * event goes to Logcat as sent to it, at once under AUTO, or kept until flush() under EXPLICIT_ONLY.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    public enum FlushBehavior { AUTO, EXPLICIT_ONLY }

    private static final String TAG = "AppEventsLogger";

    private static FlushBehavior flushBehavior = FlushBehavior.AUTO;
    private static String userID;
    private static final List<String> pending = new ArrayList<>();

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public static FlushBehavior getFlushBehavior() {
        return flushBehavior;
    }

    public static void setFlushBehavior(FlushBehavior behavior) {
        flushBehavior = behavior;
    }

    public static String getUserID() {
        return userID;
    }

    public static void setUserID(String id) {
        userID = id;
    }

    public static void clearUserID() {
        userID = null;
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        new AppEventsLogger(FacebookSdk.getApplicationId()).log("fb_mobile_obtain_push_token", null, null, "registration_id", registrationId);
    }

    public static void updateUserProperties(Bundle properties, GraphRequest.Callback callback) {
        if (userID == null) {
            callback.onCompleted(new GraphResponse(new FacebookRequestError("User ID must be set before updating user properties")));
            return;
        }
        Log.i(TAG, "user properties of " + userID + " sent: " + toJson(properties, null, null));
        callback.onCompleted(new GraphResponse(null));
    }

    public void logEvent(String eventName) {
        log(eventName, null, null, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        log(eventName, valueToSum, null, null, null);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        log(eventName, valueToSum, parameters, null, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // A null amount or currency throws here, while the SDK logs a developer error and skips
        // the purchase.
        log("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters, "fb_currency", currency.getCurrencyCode());
    }

    public void logPushNotificationOpen(Bundle payload) {
        logPushNotificationOpen(payload, null);
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        log("fb_mobile_push_opened", null, payload, "fb_push_action", action);
    }

    public void flush() {
        for (String event : pending) {
            send(event);
        }
        pending.clear();
    }

    private void log(String eventName, Double valueToSum, Bundle parameters, String extraKey, String extraValue) {
        JSONObject event = toJson(parameters, extraKey, extraValue);
        try {
            event.put("_eventName", eventName);
            event.put("_valueToSum", valueToSum);
            event.put("_app_user_id", userID);
            event.put("_app_id", applicationId);
        } catch (Exception e) {
            Log.e(TAG, "event not logged: " + e.getMessage());
            return;
        }
        if (flushBehavior == FlushBehavior.EXPLICIT_ONLY) {
            pending.add(event.toString());
        } else {
            // Under AUTO each event is sent at once here, whereas the SDK queues events and sends
            // them in batches, on a timer or once enough have built up.
            send(event.toString());
        }
    }

    private static JSONObject toJson(Bundle parameters, String extraKey, String extraValue) {
        JSONObject json = new JSONObject();
        try {
            if (parameters != null) {
                for (String key : parameters.keySet()) json.put(key, parameters.get(key));
            }
            if (extraKey != null) json.put(extraKey, extraValue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    private static void send(String event) {
        Log.i(TAG, "event sent to the analytics server: " + event);
    }
}
