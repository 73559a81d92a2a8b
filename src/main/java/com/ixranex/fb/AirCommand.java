/*
 * Bridges an Adobe AIR native extension to the Facebook Android SDK. AIR calls call() with a
 * command name in args[0] and that command's arguments after it, and a switch turns the name into
 * an SDK call. Short answers go back as the FREObject return value. Login, sharing, game requests,
 * token refresh, profile lookups and tracker changes answer later, by dispatching a status event
 * with JSON text through MyExtension.AS3_CONTEXT. The callback manager, the app event logger and
 * the two trackers are created by the FacebookSdk_init command, so the commands and callbacks that
 * use them need init to run first, and small integer constants stand in for SDK enums on the AIR
 * side.
 */
package com.ixranex.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.zalvolio.Conversions;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles every command. Its fields carry state between separate call() invocations
 * and the SDK callbacks that fire later, so the last activity, token and callback manager seen
 * stay visible to code that runs afterwards.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback {

    /**
     * Action codes for the second argument of shareModel_link. Any other value builds the content
     * but opens neither dialog and sends no event.
     */
    private static final int SHARE_DIALOG = 0;
    private static final int SHARE_MESSENGER = 1;

    /**
     * Replaced at the start of every call() with the activity of the calling context. Dialogs, the
     * package manager lookups and login all read it afterwards.
     */
    private Activity _activity;
    private AndroidActivityWrapper _aaw;
    /**
     * Set by showTestVersionDialog: the first flag right after the alert is shown, the second when
     * its OK button is pressed.
     */
    private boolean isDialogCalled = false, isDialogClicked = false;

    /**
     * Null until FacebookSdk_init runs. Login, share and game request callbacks register on it,
     * and onActivityResult forwards activity results to it.
     */
    private CallbackManager _callbackManager;
    /**
     * Created in the FacebookSdk_init case right after the SDK init call. The logEvent,
     * logPurchase, push notification and flush commands call methods on it, so they need init to
     * have run.
     */
    private AppEventsLogger _manualEventLogger;

    /**
     * Last token this class has seen. It is written by the current token getter, by a successful
     * refresh and by a successful login.
     */
    private AccessToken _accessToken;
    private AccessTokenTracker _tokenTracker;
    private ProfileTracker _profileTracker;

    /**
     * Each constant name must match the command string sent from AIR exactly, including case,
     * because call() resolves it with valueOf.
     */
    private enum commands {
        isTestVersion,
        getHashKey,

        FacebookSdk_init,
        FacebookSdk_addLoggingBehavior,
        FacebookSdk_getLoggingBehaviors,
        FacebookSdk_removeLoggingBehavior,
        FacebookSdk_clearLoggingBehaviors,
        FacebookSdk_isLoggingBehaviorEnabled,
        FacebookSdk_getLimitEventAndDataUsage,
        FacebookSdk_setLimitEventAndDataUsage,
        appEvents_logEvent,
        appEvents_logPurchase,
        appEvents_logPushNotificationOpen,
        appEvents_setPushNotificationsRegistrationId,
        appEvents_setUserId,
        appEvents_getUserId,
        appEvents_clearUserID,
        appEvents_setFlushBehavior,
        appEvents_getFlushBehavior,
        appEvents_flush,
        appEvents_updateUserProperties,
        LoginManager_login,
        LoginManager_logout,
        LoginManager_getLoginBehavior,
        LoginManager_setLoginBehavior,
        LoginManager_getDefaultAudience,
        LoginManager_setDefaultAudience,
        AccessToken_getCurrentAccessToken,
        AccessToken_refreshCurrentAccessTokenAsync,
        AccessToken_setCurrentAccessToken,
        AccessToken_isTokenExpired,
        AccessToken_isCurrentAccessTokenActive,
        Profile_getCurrentProfile,
        haveMessengerAppInstalled,
        shareModel_link,
        gameRequest_dialog,
    }

    /**
     * Registering here, not in init, means activity results and lifecycle states reach this object
     * from construction on. Before init, both handlers return early because their fields are still
     * null.
     */
    public AirCommand() {
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener(this);
        _aaw.addActivityStateChangeListener(this);
    }

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState) {
        // The trackers are created in FacebookSdk_init: states that arrive before it are ignored.
        if (_tokenTracker == null) return;
        // Only RESUMED and DESTROYED change anything; every other state falls through the switch
        // untouched.
        switch (activityState) {
            case RESUMED: {

                // The isTracking checks keep repeated resumes from starting a tracker twice.
                if (!_tokenTracker.isTracking()) _tokenTracker.startTracking();
                if (!_profileTracker.isTracking()) _profileTracker.startTracking();

                break;
            }
            case DESTROYED:{

                // On DESTROYED both trackers stop. A later RESUMED restarts them, since isTracking
                // is then false.
                _tokenTracker.stopTracking();
                _profileTracker.stopTracking();

                break;
            }
        }
    }

    /**
     * Shows a non-cancelable notice unless another demo extension is loaded or this extension is
     * registered; both checks are delegated to the shared dependency class.
     */
    private void showTestVersionDialog() {
        // if any other DEMO ANE is loaded in the current project, do nothing
        if (com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()) return;

        // if this ANE is registered, do nothing
        if (com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered("com.zalvolio.air.extensions.facebook")) return;

        // show alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        builder.setTitle("DEMO ANE!");
        builder.setMessage("The library 'com.zalvolio.air.extensions.facebook' is not registered!");

        // With cancel disabled, back and outside taps do not close the alert, so the OK handler is
        // the only path that sets isDialogClicked.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialogInterface, i) -> {
            dialogInterface.dismiss();
            isDialogClicked = true;
        });

        builder.create().show();

        // Set as soon as show() returns, before the user has answered, so it records that the
        // alert was shown, not that it was read.
        isDialogCalled = true;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        // args[0] is always the command name. The meaning of args[1] onward depends on the case
        // below, and each case reads only the positions it needs.
        String command = Conversions.AirToJava_String(args[0]);

        _activity = freContext.getActivity();

        // valueOf throws IllegalArgumentException for a name with no matching constant, so an
        // unknown command never reaches the switch body.
        switch (commands.valueOf(command)) {
            case isTestVersion: {

                showTestVersionDialog();

                break;
            }
            case getHashKey: {

                return Conversions.JavaToAir_String(getHashKey());
            }

            case FacebookSdk_init: {

                // args[1] is the app ID. It is passed to setApplicationId before sdkInitialize
                // inside the helper.
                FacebookSdk_init(Conversions.AirToJava_String(args[1]));
                // Created after the init helper so the logger is built once the SDK has its app
                // ID. Calling init again replaces the logger with a new one.
                _manualEventLogger = AppEventsLogger.newLogger(_activity);
                break;

            }
            case FacebookSdk_addLoggingBehavior: {

                // Debug mode is switched on with the first added behavior. The remove and clear
                // cases turn it off again once no behavior is left, so the flag follows whether
                // the set is empty.
                if (!FacebookSdk.isDebugEnabled()) FacebookSdk.setIsDebugEnabled(true);
                // args[1] is one of the LoggingBehaviors_ codes. An unknown code becomes REQUESTS
                // in findLoggingBehaviour.
                FacebookSdk.addLoggingBehavior(findLoggingBehaviour(Conversions.AirToJava_Integer(args[1])));

                break;

            }
            case FacebookSdk_getLoggingBehaviors: {

                // Returns the JSON array text of integer codes, for example "[0,4]" when REQUESTS
                // and APP_EVENTS are enabled, and "[]" when none are.
                return Conversions.JavaToAir_String(FacebookSdk_getLoggingBehaviors().toString());

            }
            case FacebookSdk_removeLoggingBehavior: {

                // The behavior is removed first so the following size check sees the set without
                // it. Removing the last one, for example, leaves size 0 and turns debug off.
                FacebookSdk.removeLoggingBehavior(findLoggingBehaviour(Conversions.AirToJava_Integer(args[1])));
                if (FacebookSdk.isDebugEnabled()) {
                    Set<LoggingBehavior> behaviors = FacebookSdk.getLoggingBehaviors();
                    if (behaviors == null) {
                        FacebookSdk.setIsDebugEnabled(false);
                    } else {
                        if (behaviors.size() < 1) {
                            FacebookSdk.setIsDebugEnabled(false);
                        }
                    }
                }
                break;

            }
            case FacebookSdk_clearLoggingBehaviors: {

                FacebookSdk.clearLoggingBehaviors();
                if (FacebookSdk.isDebugEnabled()) FacebookSdk.setIsDebugEnabled(false);

                break;

            }
            case FacebookSdk_isLoggingBehaviorEnabled: {

                return Conversions.JavaToAir_Boolean(FacebookSdk.isLoggingBehaviorEnabled(findLoggingBehaviour(Conversions.AirToJava_Integer(args[1]))));
            }
            case FacebookSdk_getLimitEventAndDataUsage: {

                return Conversions.JavaToAir_Boolean(FacebookSdk.getLimitEventAndDataUsage(_activity));
            }
            case FacebookSdk_setLimitEventAndDataUsage: {

                // args[1] is the flag. It is stored through the activity's context, which is what
                // the getter case reads back.
                FacebookSdk.setLimitEventAndDataUsage(_activity, Conversions.AirToJava_Boolean(args[1]));
                break;

            }
            case appEvents_logEvent: {

                // args[2] is the value to sum, where a negative number means no value. args[3] is
                // a JSON object of string parameters, and "{}" or "" means none.
                appEvents_logEvent(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Double(args[2]), jsonToBundle(Conversions.AirToJava_String(args[3])));
                break;
            }
            case appEvents_logPurchase: {

                // BigDecimal.valueOf uses the double's shortest decimal text, so 0.99 becomes
                // exactly 0.99. Currency.getInstance throws IllegalArgumentException when args[2]
                // is not an ISO 4217 code.
                appEvents_logPurchase(BigDecimal.valueOf(Conversions.AirToJava_Double(args[1])), Currency.getInstance(Conversions.AirToJava_String(args[2])), jsonToBundle(Conversions.AirToJava_String(args[3])));
                break;
            }
            case appEvents_logPushNotificationOpen: {

                // args[1] is the push payload as JSON and args[2] the action, where an empty
                // string selects the overload without an action.
                appEvents_logPushNotificationOpen(jsonToBundle(Conversions.AirToJava_String(args[1])), Conversions.AirToJava_String(args[2]));
                break;
            }
            case appEvents_setPushNotificationsRegistrationId: {

                AppEventsLogger.setPushNotificationsRegistrationId(Conversions.AirToJava_String(args[1]));
                break;

            }
            case appEvents_setUserId: {

                AppEventsLogger.setUserID(Conversions.AirToJava_String(args[1]));
                break;

            }
            case appEvents_getUserId: {

                // Returns an empty string when no user ID is set, so AIR never receives a null
                // here.
                return Conversions.JavaToAir_String(appEvents_getUserId());
            }
            case appEvents_clearUserID: {

                AppEventsLogger.clearUserID();
                break;
            }
            case appEvents_setFlushBehavior: {

                appEvents_setFlushBehavior(Conversions.AirToJava_Integer(args[1]));
                break;

            }
            case appEvents_getFlushBehavior: {

                return Conversions.JavaToAir_Integer(appEvents_getFlushBehavior());
            }
            case appEvents_flush: {

                // Sends queued app events now. It uses the logger made by init and so needs init
                // to have run.
                _manualEventLogger.flush();
                break;
            }
            case appEvents_updateUserProperties: {

                appEvents_updateUserProperties(jsonToBundle(Conversions.AirToJava_String(args[1])));
                break;
            }
            case LoginManager_login: {

                // args[1] is an array of permission names and args[2] chooses publish over read
                // permissions. The answer comes later as an onLogin event.
                login(Conversions.AirToJava_Array_Type_String(args[1]), Conversions.AirToJava_Boolean(args[2]));
                break;
            }
            case LoginManager_logout: {

                LoginManager.getInstance().logOut();
                break;
            }
            case LoginManager_getLoginBehavior: {

                return Conversions.JavaToAir_Integer(LoginManager_getLoginBehavior());
            }
            case LoginManager_setLoginBehavior: {

                LoginManager_setLoginBehavior(Conversions.AirToJava_Integer(args[1]));
                break;
            }
            case LoginManager_getDefaultAudience: {

                return Conversions.JavaToAir_Integer(LoginManager_getDefaultAudience());
            }
            case LoginManager_setDefaultAudience: {

                LoginManager_setDefaultAudience(Conversions.AirToJava_Integer(args[1]));
                break;
            }
            case AccessToken_getCurrentAccessToken: {

                // Returns the current token as JSON text, or "{}" when there is none.
                return Conversions.JavaToAir_String(AccessToken_getCurrentAccessToken());
            }
            case AccessToken_setCurrentAccessToken: {

                // An empty string converts to null, which clears the current token in the SDK.
                AccessToken_setCurrentAccessToken(convertStrToAccessToken(Conversions.AirToJava_String(args[1])));
                break;
            }
            case AccessToken_refreshCurrentAccessTokenAsync: {

                AccessToken_refreshCurrentAccessTokenAsync();
                break;
            }
            case AccessToken_isTokenExpired: {

                // The token arrives as JSON text. An empty string yields null, which the helper
                // reports as expired.
                return Conversions.JavaToAir_Boolean(AccessToken_isTokenExpired(convertStrToAccessToken(Conversions.AirToJava_String(args[1]))));
            }
            case AccessToken_isCurrentAccessTokenActive: {

                return Conversions.JavaToAir_Boolean(AccessToken.isCurrentAccessTokenActive());
            }
            case Profile_getCurrentProfile: {

                // Returns nothing directly; the profile is sent as an onProfile event instead.
                Profile_getCurrentProfile();
                break;
            }
            case haveMessengerAppInstalled: {

                return Conversions.JavaToAir_Boolean(haveMessengerAppInstalled());
            }
            case shareModel_link: {

                // args[1] is the link JSON and args[2] the SHARE_DIALOG or SHARE_MESSENGER code.
                shareModel_link(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;
            }
            case gameRequest_dialog: {

                // args[1] is the game request JSON. Its outcome comes back as an
                // onGameRequestDialog event.
                gameRequest_dialog(convertJsonToGameRequestContent(Conversions.AirToJava_String(args[1])));

                break;
            }
        }

        // Commands that broke out of the switch, rather than returning, hand null back to AIR.
        return null;
    }

    /**
     * getUserID is read twice; the first read only decides between the empty string and the stored
     * value.
     */
    private String appEvents_getUserId() {
        if(AppEventsLogger.getUserID() == null) return "";
        return AppEventsLogger.getUserID();
    }

    /**
     * Shows the game request dialog and reports its outcome as an onGameRequestDialog event:
     * status 0 with an optional result object on success, and status -1 with msg "onCancel" or
     * "onError" otherwise.
     */
    private void gameRequest_dialog(GameRequestContent content) {
        GameRequestDialog dialog = new GameRequestDialog(_activity);
        dialog.registerCallback(_callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Registering a null callback on the same dialog detaches this listener once an
                // outcome has arrived. Each of the three handlers does this first.
                dialog.registerCallback(_callbackManager, null);
                try {
                    JSONObject res = new JSONObject();
                    res.put("status", 0);

                    if(result != null) {
                        JSONObject r = new JSONObject();
                        r.put("requestId", result.getRequestId());
                        // The recipients array is added only when it has at least one entry, so a
                        // result without recipients carries only requestId.
                        if (result.getRequestRecipients().size() > 0) {
                            r.put("requestRecipients", new JSONArray(result.getRequestRecipients()));
                        }
                        res.put("result", r);
                    }

                    // Unlike the share and login handlers, this dispatch does not check
                    // AS3_CONTEXT for null first.
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onGameRequestDialog", res.toString());
                } catch (JSONException e) {
                    toTrace("AirCommand", "gameRequest_dialog: " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                dialog.registerCallback(_callbackManager, null);
                try {
                    JSONObject res = new JSONObject();
                    res.put("status", -1);
                    res.put("msg", "onCancel");

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onGameRequestDialog", res.toString());
                } catch (JSONException e) {
                    toTrace("AirCommand", "gameRequest_dialog: " + e.getMessage());
                }
            }

            @Override
            public void onError(FacebookException error) {
                dialog.registerCallback(_callbackManager, null);
                try {
                    JSONObject res = new JSONObject();
                    res.put("status", -1);
                    res.put("msg", "onError");
                    res.put("err", error.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onGameRequestDialog", res.toString());
                } catch (JSONException e) {
                    toTrace("AirCommand", "gameRequest_dialog: " + e.getMessage());
                }
            }
        });
        dialog.show(content);
    }

    /**
     * Looks up the package name of the Messenger app. The lookup throws NameNotFoundException when
     * it is not installed, which becomes false.
     */
    private Boolean haveMessengerAppInstalled() {
        try {
            _activity.getPackageManager().getApplicationInfo("com.facebook.orca", 0);
        } catch (PackageManager.NameNotFoundException e) {
            toTrace("AirCommand", e.getMessage());
            return false;
        }
        return true;
    }

    private void Profile_getCurrentProfile() {
        // A null current profile becomes "{}", so the event always has a JSON object as its
        // payload.
        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onProfile", convertProfileToJson(Profile.getCurrentProfile()).toString());
    }

    /**
     * Builds a link share from JSON and opens either the share dialog or Messenger. A missing key
     * throws JSONException, which the outer catch only traces, so no dialog opens and no onSharing
     * event is sent.
     */
    private void shareModel_link(String str, int ACTION) {
        try {
            JSONObject json = new JSONObject(str);

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(json.getString("contentUrl")));

            // All five optional keys must be present in the JSON. An empty string leaves that
            // field unset, while a missing key aborts the whole share.
            String hashtag = json.getString("hashtag");
            if(hashtag.length() > 0) {
                builder.setShareHashtag(
                        new ShareHashtag.Builder()
                                .setHashtag(hashtag)
                                .build()
                );
            }

            String quote = json.getString("quote");
            if(quote.length() > 0) {
                builder.setQuote(quote);
            }

            String placeId = json.getString("placeId");
            if(placeId.length() > 0) {
                builder.setPlaceId(placeId);
            }

            String pageId = json.getString("pageId");
            if(pageId.length() > 0) {
                builder.setPageId(pageId);
            }

            String ref = json.getString("ref");
            if(ref.length() > 0) {
                builder.setRef(ref);
            }

            ShareLinkContent content = builder.build();

            // Only the share dialog path registers a callback, so only it reports success and
            // cancel.
            if(ACTION == SHARE_DIALOG) {
                final ShareDialog shareDialog = new ShareDialog(_activity);

                shareDialog.registerCallback(_callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        try {
                            // The event is skipped when no AIR context is set; the callback is
                            // still detached afterwards.
                            if (MyExtension.AS3_CONTEXT != null) {
                                JSONObject res = new JSONObject();
                                res.put("status", 0);

                                if (result != null) {
                                    // The post ID is only traced, never sent to AIR: a success
                                    // event carries just status 0.
                                    toTrace("AirCommand", "result.getPostId() " + result.getPostId());
                                }

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", res.toString());
                            }
                        } catch (JSONException e) {
                            toTrace("MyShare", "onSuccess: " + e.getMessage());
                        }

                        shareDialog.registerCallback(_callbackManager, null);
                    }

                    @Override
                    public void onCancel() {
                        try {
                            if (MyExtension.AS3_CONTEXT != null) {
                                JSONObject res = new JSONObject();
                                res.put("status", -1);
                                res.put("msg", "onCancel");

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", res.toString());
                            }
                        } catch (JSONException e) {
                            toTrace("MyShare", "onCancel: " + e.getMessage());
                        }

                        shareDialog.registerCallback(_callbackManager, null);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        try {
                            if (MyExtension.AS3_CONTEXT != null) {
                                JSONObject res = new JSONObject();
                                res.put("status", -1);
                                res.put("msg", "onError");
                                res.put("err", error.toString());

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", res.toString());
                            }
                        } catch (JSONException e) {
                            toTrace("MyShare", "onError: " + e.getMessage());
                        }

                        shareDialog.registerCallback(_callbackManager, null);
                    }
                });

                // When the content cannot be shown, an onSharing error goes out and the callback
                // is detached before returning, since no result will ever arrive for it.
                if (!shareDialog.canShow(content)) {
                    try {
                        if (MyExtension.AS3_CONTEXT != null) {
                            JSONObject res = new JSONObject();
                            res.put("status", -1);
                            res.put("msg", "onError");
                            res.put("err", "shareDialog cannot be shown!");

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", res.toString());
                        }
                    } catch (JSONException e) {
                        toTrace("MyShare", "!shareDialog.canShow: " + e.getMessage());
                    }
                    shareDialog.registerCallback(_callbackManager, null);
                    return;
                }

                shareDialog.show(content);
            } else if(ACTION == SHARE_MESSENGER) {
                // The Messenger path checks by content class and registers no callback. An
                // onSharing event therefore goes out only when it cannot show; after
                // MessageDialog.show nothing is reported.
                if (!MessageDialog.canShow(content.getClass())) {
                    try {
                        if (MyExtension.AS3_CONTEXT != null) {
                            JSONObject res = new JSONObject();
                            res.put("status", -1);
                            res.put("msg", "onError");
                            res.put("err", "MessageDialog cannot be shown!");

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onSharing", res.toString());
                        }
                    } catch (JSONException e) {
                        toTrace("MyShare", "!MessageDialog.canShow: " + e.getMessage());
                    }
                    return;
                }

                MessageDialog.show(_activity, content);
            }

        } catch (JSONException e) {
            toTrace("AirCommand", e.getMessage());
        }
    }

    /**
     * Copies only the non-null name, ID and link fields, and returns an empty object for a null
     * profile. A JSONException keeps whatever was already put.
     */
    private JSONObject convertProfileToJson(Profile profile) {
        JSONObject json = new JSONObject();
        if (profile == null) return json;

        try {

            if (profile.getFirstName() != null) {
                json.put("firstName", profile.getFirstName());
            }
            if (profile.getId() != null) {
                json.put("id", profile.getId());
            }
            if (profile.getLastName() != null) {
                json.put("lastName", profile.getLastName());
            }
            if (profile.getMiddleName() != null) {
                json.put("middleName", profile.getMiddleName());
            }
            if (profile.getName() != null) {
                json.put("name", profile.getName());
            }
            if (profile.getLinkUri() != null) {
                json.put("link", profile.getLinkUri().toString());
            }
            // The picture URI is always included, at a fixed 300 by 300 size, whenever the profile
            // is non-null.
            json.put("picture", profile.getProfilePictureUri(300, 300).toString());

        } catch (JSONException e) {
            toTrace("AirCommand", e.getMessage());
        }
        return json;
    }

    // <codes to help me to undestand the usage of DefaultAudience>
    private final static int DefaultAudience_NONE = 0;
    /**
     * Audience codes exchanged with AIR, from NONE at 0 to EVERYONE at 3, in the order the getter
     * and setter below use.
     */
    private final static int DefaultAudience_ONLY_ME = 1;
    private final static int DefaultAudience_FRIENDS = 2;
    private final static int DefaultAudience_EVERYONE = 3;
    // </codes to help me to undestand the usage of DefaultAudience>

    private int LoginManager_getDefaultAudience() {
        // Maps the SDK's audience to its code. The result starts at NONE, so an enum value without
        // a case is reported as 0.
        DefaultAudience defaultAudience = LoginManager.getInstance().getDefaultAudience();

        int res = DefaultAudience_NONE;

        switch (defaultAudience) {
            case NONE: {
                res = DefaultAudience_NONE;
                break;
            }
            case ONLY_ME: {
                res = DefaultAudience_ONLY_ME;
                break;
            }
            case FRIENDS: {
                res = DefaultAudience_FRIENDS;
                break;
            }
            case EVERYONE: {
                res = DefaultAudience_EVERYONE;
                break;
            }
        }

        return res;
    }

    private void LoginManager_setDefaultAudience(int value) {
        DefaultAudience defaultAudience = DefaultAudience.NONE;

        // A code outside 0 to 3 matches no case and keeps the NONE start, so 7, for example, sets
        // the audience to NONE.
        switch (value) {
            case DefaultAudience_NONE: {
                defaultAudience = DefaultAudience.NONE;
                break;
            }
            case DefaultAudience_ONLY_ME: {
                defaultAudience = DefaultAudience.ONLY_ME;
                break;
            }
            case DefaultAudience_FRIENDS: {
                defaultAudience = DefaultAudience.FRIENDS;
                break;
            }
            case DefaultAudience_EVERYONE: {
                defaultAudience = DefaultAudience.EVERYONE;
                break;
            }
        }

        LoginManager.getInstance().setDefaultAudience(defaultAudience);
    }

    // <codes to help me to undestand the usage of LoginBehaviors>
    private final static int LoginBehavior_NATIVE_WITH_FALLBACK = 0;
    /**
     * Login behavior codes exchanged with AIR, from NATIVE_WITH_FALLBACK at 0 to DEVICE_AUTH at 5.
     */
    private final static int LoginBehavior_NATIVE_ONLY = 1;
    private final static int LoginBehavior_KATANA_ONLY = 2;
    private final static int LoginBehavior_WEB_ONLY = 3;
    private final static int LoginBehavior_WEB_VIEW_ONLY = 4;
    private final static int LoginBehavior_DEVICE_AUTH = 5;
    // codes to help me to undestand the usage of LoginBehaviors>

    private void LoginManager_setLoginBehavior(Integer value) {
        LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

        // An unknown code falls back to NATIVE_WITH_FALLBACK, so a value of 9 sets the same
        // behavior as 0.
        switch (value) {
            case LoginBehavior_NATIVE_WITH_FALLBACK: {
                loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
                break;
            }
            case LoginBehavior_NATIVE_ONLY: {
                loginBehavior = LoginBehavior.NATIVE_ONLY;
                break;
            }
            case LoginBehavior_KATANA_ONLY: {
                loginBehavior = LoginBehavior.KATANA_ONLY;
                break;
            }
            case LoginBehavior_WEB_ONLY: {
                loginBehavior = LoginBehavior.WEB_ONLY;
                break;
            }
            case LoginBehavior_WEB_VIEW_ONLY: {
                loginBehavior = LoginBehavior.WEB_VIEW_ONLY;
                break;
            }
            case LoginBehavior_DEVICE_AUTH: {
                loginBehavior = LoginBehavior.DEVICE_AUTH;
                break;
            }
        }

        LoginManager.getInstance().setLoginBehavior(loginBehavior);
    }

    private int LoginManager_getLoginBehavior() {
        LoginBehavior loginBehavior = LoginManager.getInstance().getLoginBehavior();

        // Starts at code 0, so a behavior with no case below is reported as NATIVE_WITH_FALLBACK.
        int res = LoginBehavior_NATIVE_WITH_FALLBACK;

        switch (loginBehavior) {
            case NATIVE_WITH_FALLBACK: {
                res = LoginBehavior_NATIVE_WITH_FALLBACK;
                break;
            }
            case NATIVE_ONLY: {
                res = LoginBehavior_NATIVE_ONLY;
                break;
            }
            case KATANA_ONLY: {
                res = LoginBehavior_KATANA_ONLY;
                break;
            }
            case WEB_ONLY: {
                res = LoginBehavior_WEB_ONLY;
                break;
            }
            case WEB_VIEW_ONLY: {
                res = LoginBehavior_WEB_VIEW_ONLY;
                break;
            }
            case DEVICE_AUTH: {
                res = LoginBehavior_DEVICE_AUTH;
                break;
            }
        }

        return res;
    }

    private void AccessToken_refreshCurrentAccessTokenAsync() {
        // On success the new token replaces _accessToken and an onTokenRefresh event carries
        // status 0 with the token JSON. On failure the event carries status -1 and the error text
        // in msg.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                _accessToken = accessToken;
                try {
                    JSONObject res = new JSONObject();
                    res.put("status", 0);
                    res.put("accessToken", convertAccessTokenToJson(_accessToken));

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onTokenRefresh", res.toString());
                } catch (JSONException e) {
                    toTrace("AirCommand", "OnTokenRefreshed: " + e.getMessage());
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException error) {
                try {
                    JSONObject res = new JSONObject();
                    res.put("status", -1);
                    res.put("msg", error.toString());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onTokenRefresh", res.toString());
                } catch (JSONException e) {
                    toTrace("AirCommand", "OnTokenRefreshFailed: " + e.getMessage());
                }
            }
        });
    }

    private String AccessToken_getCurrentAccessToken() {
        // Reading the current token also refreshes the cached field, so later code sees the same
        // token AIR was given.
        _accessToken = AccessToken.getCurrentAccessToken();
        return convertAccessTokenToJson(_accessToken).toString();
    }

    private void AccessToken_setCurrentAccessToken(AccessToken currentAccessToken) {
        AccessToken.setCurrentAccessToken(currentAccessToken);
    }

    /**
     * A null token, which is what an empty input string produces, counts as expired.
     */
    private boolean AccessToken_isTokenExpired(AccessToken accessToken) {
        if (accessToken == null) {
            return true;
        }

        return accessToken.isExpired();
    }

    private void login(ArrayList<String> permissions, Boolean publish) {
        // The callback is registered on the shared LoginManager singleton before login starts.
        // Each outcome sends an onLogin event and then unregisters it, so it serves one login
        // attempt.
        LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The field is updated even when no AIR context is set, so the token is kept
                // whether or not the event can be sent.
                _accessToken = loginResult.getAccessToken();

                try {
                    if (MyExtension.AS3_CONTEXT != null) {
                        JSONObject res = new JSONObject();
                        res.put("status", 0);
                        res.put("accessToken", convertAccessTokenToJson(_accessToken));
                        // Denied and granted lists hold only the permissions that changed in this
                        // login; null sets become empty arrays.
                        res.put("recentlyDenied", convertPermissionSetToJson(loginResult.getRecentlyDeniedPermissions()));
                        res.put("recentlyGranted", convertPermissionSetToJson(loginResult.getRecentlyGrantedPermissions()));

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onLogin", res.toString());
                    }
                } catch (JSONException e) {
                    toTrace("MyLogin", "onSuccess: " + e.getMessage());
                }

                LoginManager.getInstance().unregisterCallback(_callbackManager);
            }

            @Override
            public void onCancel() {
                try {
                    if (MyExtension.AS3_CONTEXT != null) {
                        JSONObject res = new JSONObject();
                        res.put("status", -1);
                        res.put("msg", "onCancel");

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onLogin", res.toString());
                    }
                } catch (JSONException e) {
                    toTrace("MyLogin", "onCancel: " + e.getMessage());
                }

                LoginManager.getInstance().unregisterCallback(_callbackManager);
            }

            @Override
            public void onError(FacebookException error) {
                try {
                    if (MyExtension.AS3_CONTEXT != null) {
                        JSONObject res = new JSONObject();
                        res.put("status", -1);
                        res.put("msg", "onError");
                        res.put("err", error.toString());

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onLogin", res.toString());
                    }
                } catch (JSONException e) {
                    toTrace("MyLogin", "onError: " + e.getMessage());
                }

                LoginManager.getInstance().unregisterCallback(_callbackManager);
            }
        });

        // publish permissions when flagged, read permissions otherwise
        if(publish) {
            LoginManager.getInstance().logInWithPublishPermissions(_activity, permissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(_activity, permissions);
        }
    }

    private void appEvents_updateUserProperties(Bundle properties) {
        // The SDK runs the Graph request and calls back later with an onUpdateUserProperties
        // event: status 0 when the response has no error, otherwise status -1 and the error
        // message in msg.
        AppEventsLogger.updateUserProperties(properties, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // If a put fails, the partly filled object is still dispatched, because the
                // dispatch sits outside the try.
                JSONObject res = new JSONObject();
                try {
                    if (response.getError() != null) {
                        res.put("status", -1);
                        res.put("msg", response.getError().getErrorMessage());
                    } else {
                        res.put("status", 0);
                    }
                } catch (JSONException e) {
                    toTrace("AirCommand", "appEvents_updateUserProperties: " + e.getMessage());
                }

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onUpdateUserProperties", res.toString());
            }
        });
    }

    private void appEvents_logPushNotificationOpen(Bundle payload, String action) {
        // An empty action selects the single-argument overload, so "" and a real action name take
        // different SDK paths.
        if(action.length() < 1) {
            _manualEventLogger.logPushNotificationOpen(payload);
        } else {
            _manualEventLogger.logPushNotificationOpen(payload, action);
        }
    }

    // <codes to help me to undestand the usage of FlushBehavior>
    private final static int FlushBehavior_AUTO = 0;
    /**
     * Flush codes exchanged with AIR: 0 for AUTO and 1 for EXPLICIT_ONLY.
     */
    private final static int FlushBehavior_EXPLICIT_ONLY = 1;
    // codes to help me to undestand the usage of FlushBehavior>

    private int appEvents_getFlushBehavior() {
        // Only EXPLICIT_ONLY yields 1; any other SDK value, AUTO included, is reported as 0.
        int res;
        if (AppEventsLogger.getFlushBehavior() == AppEventsLogger.FlushBehavior.EXPLICIT_ONLY) {
            res = FlushBehavior_EXPLICIT_ONLY;
        } else {
            res = FlushBehavior_AUTO;
        }
        return res;
    }

    private void appEvents_setFlushBehavior(Integer behavior) {
        AppEventsLogger.FlushBehavior flushBehavior = AppEventsLogger.FlushBehavior.AUTO;

        // The boxed Integer is unboxed for the comparison. Any value other than 1, for example 2,
        // leaves the AUTO default.
        if(behavior == FlushBehavior_EXPLICIT_ONLY) {
            flushBehavior = AppEventsLogger.FlushBehavior.EXPLICIT_ONLY;
        }

        AppEventsLogger.setFlushBehavior(flushBehavior);
    }

    private void appEvents_logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        // A null bundle, which jsonToBundle returns for "{}" or "", selects the overload without
        // parameters.
        if(parameters == null) {
            _manualEventLogger.logPurchase(amount, currency);
        } else {
            _manualEventLogger.logPurchase(amount, currency, parameters);
        }
    }

    private void appEvents_logEvent(String eventName, double valueToSum, Bundle parameters) {
        // A negative value means no value to sum. With -1 only the event name (and parameters) is
        // logged, while 0 is logged as a sum of zero.
        if(valueToSum < 0) {
            if(parameters == null) {
                _manualEventLogger.logEvent(eventName);
            } else {
                _manualEventLogger.logEvent(eventName, parameters);
            }
        } else {
            if(parameters == null) {
                _manualEventLogger.logEvent(eventName, valueToSum);
            } else {
                _manualEventLogger.logEvent(eventName, valueToSum, parameters);
            }
        }
    }

    /**
     * Besides listing the enabled behaviors as codes, this also switches debug mode off when the
     * set is null or empty. The getter therefore also brings the debug flag in line with the set,
     * and a behavior with no code here is left out of the array.
     */
    private JSONArray FacebookSdk_getLoggingBehaviors() {
        JSONArray res = new JSONArray();

        Set<LoggingBehavior> behaviors = FacebookSdk.getLoggingBehaviors();
        if (behaviors == null) {
            if (FacebookSdk.isDebugEnabled()) {
                FacebookSdk.setIsDebugEnabled(false);
            }
        } else {
            if (behaviors.size() < 1) {
                if (FacebookSdk.isDebugEnabled()) {
                    FacebookSdk.setIsDebugEnabled(false);
                }
            } else {
                for(LoggingBehavior behavior : behaviors) {
                    if(behavior == LoggingBehavior.REQUESTS) {
                        res.put(LoggingBehaviors_REQUESTS);
                    } else if(behavior == LoggingBehavior.INCLUDE_ACCESS_TOKENS) {
                        res.put(LoggingBehaviors_INCLUDE_ACCESS_TOKENS);
                    } else if(behavior == LoggingBehavior.INCLUDE_RAW_RESPONSES) {
                        res.put(LoggingBehaviors_INCLUDE_RAW_RESPONSES);
                    } else if(behavior == LoggingBehavior.CACHE) {
                        res.put(LoggingBehaviors_CACHE);
                    } else if(behavior == LoggingBehavior.APP_EVENTS) {
                        res.put(LoggingBehaviors_APP_EVENTS);
                    } else if(behavior == LoggingBehavior.DEVELOPER_ERRORS) {
                        res.put(LoggingBehaviors_DEVELOPER_ERRORS);
                    } else if(behavior == LoggingBehavior.GRAPH_API_DEBUG_WARNING) {
                        res.put(LoggingBehaviors_GRAPH_API_DEBUG_WARNING);
                    } else if(behavior == LoggingBehavior.GRAPH_API_DEBUG_INFO) {
                        res.put(LoggingBehaviors_GRAPH_API_DEBUG_INFO);
                    }
                }
            }
        }

        return res;
    }

    private void FacebookSdk_init(String appId) {
        FacebookSdk.setApplicationId(appId);
        // The lambda runs when SDK initialization completes and sends an onInit event with an
        // empty string as its data.
        FacebookSdk.sdkInitialize(_activity, () -> MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInit", ""));

        // The callback manager is created once and kept across repeated inits. This keeps the
        // callbacks registered by login and the dialogs attached to the same instance that
        // onActivityResult feeds. The trackers are kept the same way, so a repeated init adds no
        // second pair that would send each change twice.
        if(_callbackManager == null) _callbackManager = CallbackManager.Factory.create();

        if(_tokenTracker == null) _tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                JSONObject data = new JSONObject();

                // A null new token, for example after logout, is sent as "{}" rather than omitted,
                // so AIR still gets an onTokenTracker event.
                if(currentAccessToken != null) {
                    data = convertAccessTokenToJson(currentAccessToken);
                }

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onTokenTracker", data.toString());
            }
        };

        if(_profileTracker == null) _profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                JSONObject data = new JSONObject();

                // As with the token tracker, a cleared profile is reported as an empty object in
                // an onProfileTracker event.
                if(currentProfile != null) {
                    data = convertProfileToJson(currentProfile);
                }

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onProfileTracker", data.toString());
            }
        };
    }

    // Codes to help me to understand the usage of LoggingBehaviors
    /**
     * Codes exchanged with AIR for the logging behaviors: findLoggingBehaviour reads them and
     * FacebookSdk_getLoggingBehaviors writes them back.
     */
    private final static int LoggingBehaviors_REQUESTS = 0;
    private final static int LoggingBehaviors_INCLUDE_ACCESS_TOKENS = 1;
    private final static int LoggingBehaviors_INCLUDE_RAW_RESPONSES = 2;
    private final static int LoggingBehaviors_CACHE = 3;
    private final static int LoggingBehaviors_APP_EVENTS = 4;
    private final static int LoggingBehaviors_DEVELOPER_ERRORS = 5;
    private final static int LoggingBehaviors_GRAPH_API_DEBUG_WARNING = 6;
    private final static int LoggingBehaviors_GRAPH_API_DEBUG_INFO = 7;
    // Codes to help me to understand the usage of LoggingBehaviors

    private LoggingBehavior findLoggingBehaviour(Integer type) {
        // A code outside 0 to 7 matches no case and keeps the REQUESTS start value, so an unknown
        // code adds, removes or queries REQUESTS.
        LoggingBehavior res = LoggingBehavior.REQUESTS;

        switch (type) {
            case LoggingBehaviors_REQUESTS: {
                res = LoggingBehavior.REQUESTS;
                break;
            }
            case LoggingBehaviors_INCLUDE_ACCESS_TOKENS: {
                res = LoggingBehavior.INCLUDE_ACCESS_TOKENS;
                break;
            }
            case LoggingBehaviors_INCLUDE_RAW_RESPONSES: {
                res = LoggingBehavior.INCLUDE_RAW_RESPONSES;
                break;
            }
            case LoggingBehaviors_CACHE: {
                res = LoggingBehavior.CACHE;
                break;
            }
            case LoggingBehaviors_APP_EVENTS: {
                res = LoggingBehavior.APP_EVENTS;
                break;
            }
            case LoggingBehaviors_DEVELOPER_ERRORS: {
                res = LoggingBehavior.DEVELOPER_ERRORS;
                break;
            }
            case LoggingBehaviors_GRAPH_API_DEBUG_WARNING: {
                res = LoggingBehavior.GRAPH_API_DEBUG_WARNING;
                break;
            }
            case LoggingBehaviors_GRAPH_API_DEBUG_INFO: {
                res = LoggingBehavior.GRAPH_API_DEBUG_INFO;
                break;
            }
        }

        return res;
    }

    // returns the Base64 SHA hash of the last app signature
    private String getHashKey() {
        toTrace("AirCommand", "getHashKey");

        PackageInfo info;
        // Starts as the empty string, so a lookup failure or a package with no signatures returns
        // "".
        String hashKey = "";
        try {
            info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature overwrites hashKey, so with several signing certificates only the last
            // one's hash is returned. Base64.DEFAULT ends the text with a line break, which a
            // caller comparing keys may need to trim.
            for (Signature signature : info.signatures) {

                // A new digest is taken per signature, so each hash covers only that signature's
                // bytes.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);

            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // On a failed lookup the method returns the initial hashKey value.
            toTrace("AirCommand", "getHashKey() " + e.getMessage());
        }


        return hashKey;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is traced, including those meant for other code.
        toTrace("AirCommand", "onActivityResult, requestCode: " + requestCode + " | resultCode: " + resultCode);
        // Results that arrive before FacebookSdk_init created the manager are dropped, since there
        // is nothing to forward them to.
        if(_callbackManager != null) _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    /**
     * Reads a game request from JSON. Every key read here must be present: a missing key throws
     * and is only traced, and the builder is then built with just the fields set before that key.
     */
    private GameRequestContent convertJsonToGameRequestContent(String sJson) {
        toTrace("AirCommand", "convertJsonToGameRequestContent");
        toTrace("AirCommand", sJson);
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        try {
            JSONObject json = new JSONObject(sJson);

            // 1 maps to SEND, 2 to ASKFOR and 3 to TURN. 0 or any other number leaves the action
            // type unset.
            int actionType = json.getInt("actionType");
            if(actionType > 0) {
                switch (actionType) {
                    case 1: {
                        builder.setActionType(GameRequestContent.ActionType.SEND);
                        break;
                    }
                    case 2: {
                        builder.setActionType(GameRequestContent.ActionType.ASKFOR);
                        break;
                    }
                    case 3: {
                        builder.setActionType(GameRequestContent.ActionType.TURN);
                        break;
                    }
                }
            }

            // 1 maps to APP_USERS and 2 to APP_NON_USERS. Other values leave the filters unset.
            int filters = json.getInt("filters");
            if(filters > 0) {
                switch (filters) {
                    case 1: {
                        builder.setFilters(GameRequestContent.Filters.APP_USERS);
                        break;
                    }
                    case 2: {
                        builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                        break;
                    }
                }
            }

            String data = json.getString("data");
            if(data.length() > 0) {
                builder.setData(data);
            }

            // The message is set even when empty, unlike the other string fields, which are
            // skipped when empty.
            builder.setMessage(json.getString("message"));

            String objectID = json.getString("objectID");
            if(objectID.length() > 0) {
                builder.setObjectId(objectID);
            }

            // Recipient IDs are copied into a List, since the builder takes a List and not a
            // JSONArray. An empty array leaves recipients unset.
            JSONArray recipients = json.getJSONArray("recipients");
            if(recipients.length() > 0) {

                List<String> l = new ArrayList<>();
                for(int i = 0; i < recipients.length(); i++) {
                    l.add(recipients.getString(i));
                }
                builder.setRecipients(l);
            }

            JSONArray recipientSuggestions = json.getJSONArray("recipientSuggestions");
            if(recipientSuggestions.length() > 0) {

                List<String> l = new ArrayList<>();
                for(int i = 0; i < recipientSuggestions.length(); i++) {
                    l.add(recipientSuggestions.getString(i));
                }
                builder.setSuggestions(l);
            }

            String title = json.getString("title");
            if(title.length() > 0) {
                builder.setTitle(title);
            }

        } catch (JSONException e) {
            toTrace("AirCommand", "JSONException: " + e.getMessage());
        }

        return builder.build();
    }

    /**
     * Converts a flat JSON object into a Bundle, or null for null, "{}" or "". Callers use that
     * null to pick the SDK overload without parameters.
     */
    private Bundle jsonToBundle(String str) {
        if(str == null) return null;
        if(str.equals("{}")) return null;
        if(str.equals("")) return null;

        Bundle bundle = new Bundle();

        try {
            JSONObject json = new JSONObject(str);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is cast to String and stored with putString, so the values are
                // expected to be JSON strings. After a JSONException, the keys read so far stay in
                // the returned bundle.
                bundle.putString(key, (String) json.get(key));
            }
        } catch (JSONException e) {
            toTrace("AirCommand", "jsonToBundle, JSONException:  " + e.getMessage());
        }

        return bundle;
    }

    /**
     * Rebuilds a token from JSON in the shape convertAccessTokenToJson writes. An empty string or
     * a JSONException yields null, and missing permission lists or dates stay null.
     */
    private AccessToken convertStrToAccessToken(String data) {
        AccessToken accessToken = null;

        if(data.length() < 1) return null;

        try {
            JSONObject json = new JSONObject(data);

            Collection<String> grantedPermissions = null, deniedPermissions = null, expiredPermissions = null;

            if (json.has("grantedPermissions")) {
                grantedPermissions = new ArrayList<>();
                JSONArray permissionsJsonArray = json.getJSONArray("grantedPermissions");
                for (int i = 0; i < permissionsJsonArray.length(); i++) {
                    grantedPermissions.add(permissionsJsonArray.getString(i));
                }
            }

            if (json.has("deniedPermissions")) {
                deniedPermissions = new ArrayList<>();
                JSONArray permissionsJsonArray = json.getJSONArray("deniedPermissions");
                for (int i = 0; i < permissionsJsonArray.length(); i++) {
                    deniedPermissions.add(permissionsJsonArray.getString(i));
                }
            }

            if (json.has("expiredPermissions")) {
                expiredPermissions = new ArrayList<>();
                JSONArray permissionsJsonArray = json.getJSONArray("expiredPermissions");
                for (int i = 0; i < permissionsJsonArray.length(); i++) {
                    expiredPermissions.add(permissionsJsonArray.getString(i));
                }
            }

            Date expires = null, lastRefresh = null, dataAccessExpirationTime = null;

            // Dates travel as milliseconds since the epoch, matching the getTime values the writer
            // puts, so a value round-trips unchanged.
            if (json.has("expiration"))
                expires = new Date(json.getLong("expiration"));
            if (json.has("lastRefresh"))
                lastRefresh = new Date(json.getLong("lastRefresh"));
            if (json.has("dataAccessExpirationDate"))
                dataAccessExpirationTime = new Date(json.getLong("dataAccessExpirationDate"));

            // token, appId and userId are required. The source key the writer emits is not read:
            // the source is always FACEBOOK_APPLICATION_NATIVE here.
            accessToken = new AccessToken(json.getString("token"), json.getString("appId"), json.getString("userId"), grantedPermissions, deniedPermissions, expiredPermissions, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, expires, lastRefresh, dataAccessExpirationTime);
        } catch (JSONException e) {
            toTrace("AirCommand", e.getMessage());
        }

        return accessToken;
    }

    /**
     * Writes a token as JSON with the keys the reader above expects. A null token gives an empty
     * object, and the three dates are added only when set.
     */
    public static JSONObject convertAccessTokenToJson(AccessToken accessToken) {
        JSONObject json = new JSONObject();
        if (accessToken == null) return json;

        try {
            // Declined permissions are written under deniedPermissions, the name the reader uses
            // for the same list.
            json.put("deniedPermissions", convertPermissionSetToJson(accessToken.getDeclinedPermissions()));
            json.put("grantedPermissions", convertPermissionSetToJson(accessToken.getPermissions()));
            json.put("expiredPermissions", convertPermissionSetToJson(accessToken.getExpiredPermissions()));
            if (accessToken.getExpires() != null)
                json.put("expiration", accessToken.getExpires().getTime());
            if (accessToken.getLastRefresh() != null)
                json.put("lastRefresh", accessToken.getLastRefresh().getTime());
            if(accessToken.getDataAccessExpirationTime() != null)
                json.put("dataAccessExpirationDate", accessToken.getDataAccessExpirationTime().getTime());

            json.put("token", accessToken.getToken());
            json.put("userId", accessToken.getUserId());
            json.put("appId", accessToken.getApplicationId());
            // The source goes out as one of the TokenSource_ codes below, not as the enum name.
            json.put("source", findTokenSource(accessToken.getSource()));

        } catch (JSONException e) {
            toTrace("AirCommand", e.getMessage());
        }
        return json;
    }

    // <info about AccessTokenSource>
    private final static int TokenSource_FACEBOOK_APPLICATION_NATIVE = 2;
    private final static int TokenSource_FACEBOOK_APPLICATION_SERVICE = 3;
    private final static int TokenSource_FACEBOOK_APPLICATION_WEB = 1;
    private final static int TokenSource_CLIENT_TOKEN= 7;
    private final static int TokenSource_WEB_VIEW = 4;
    private final static int TokenSource_DEVICE_AUTH= 8;
    private final static int TokenSource_CHROME_CUSTOM_TAB = 5;
    private final static int TokenSource_TEST_USER = 6;
    private final static int TokenSource_NONE = 0;
    // </info about AccessTokenSource>


    private static int findTokenSource(AccessTokenSource source) {
        // Any source without a case below, for example NONE, is reported as 0.
        int res = TokenSource_NONE;

        switch (source) {
            case FACEBOOK_APPLICATION_WEB: {
                res =  TokenSource_FACEBOOK_APPLICATION_WEB;
                break;
            }
            case FACEBOOK_APPLICATION_NATIVE: {
                res = TokenSource_FACEBOOK_APPLICATION_NATIVE;
                break;
            }
            case FACEBOOK_APPLICATION_SERVICE: {
                res = TokenSource_FACEBOOK_APPLICATION_SERVICE;
                break;
            }
            case WEB_VIEW: {
                res =  TokenSource_WEB_VIEW;
                break;
            }
            case CHROME_CUSTOM_TAB: {
                res = TokenSource_CHROME_CUSTOM_TAB;
                break;
            }
            case TEST_USER: {
                res =  TokenSource_TEST_USER;
                break;
            }
            case CLIENT_TOKEN: {
                res =  TokenSource_CLIENT_TOKEN;
                break;
            }
            case DEVICE_AUTH: {
                res =  TokenSource_DEVICE_AUTH;
                break;
            }
        }

        return res;
    }

    /**
     * A null set yields an empty array, so callers always get an array to put into their JSON.
     */
    public static JSONArray convertPermissionSetToJson(Set<String> set) {
        JSONArray permissionsJson = new JSONArray();
        if (set == null) return permissionsJson;

        for (String permission : set) {
            permissionsJson.put(permission);
        }
        return permissionsJson;
    }

    /**
     * Routes every trace through the shared helper with this extension's fixed ID, while TAG names
     * the area of code that produced it.
     */
    public static void toTrace(String TAG, String str) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace("com.zalvolio.air.extensions.facebook", TAG, str);
    }

}
