/*
 * Stand-in for the Facebook SDK's LoginManager. Facebook's sign-in service can't be had here: a login
 * starts the sign-in screen for result, and its answer makes the token. Cancelled gives onCancel; OK
 * with a user_id extra gives a token for that user granting exactly the permissions asked, made
 * current with a Profile of that id (and the name extra); OK without a user gives onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private Set<String> askedPermissions = new HashSet<>();

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public DefaultAudience getDefaultAudience() {
        return defaultAudience;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra("user_id");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (userId == null) {
                callback.onError(new FacebookException("The sign-in screen answered with no user"));
            } else {
                Date now = new Date();
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getApplicationId(), userId,
                        askedPermissions, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                        new Date(now.getTime() + TimeUnit.DAYS.toMillis(60)), now,
                        new Date(now.getTime() + TimeUnit.DAYS.toMillis(90)));
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(userId, null, null, null, data.getStringExtra("name"), null));
                // Every asked permission is reported as granted and none as denied, while the SDK
                // reports what the user actually accepted and refused.
                callback.onSuccess(new LoginResult(token, askedPermissions, new HashSet<>()));
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.registerCallback(REQUEST_CODE, null);
    }

    /**
     * No check is made on the kind of permission, so publish permissions pass here too; the SDK
     * throws a FacebookException when a read login asks for publish permissions or a publish login
     * asks for read ones.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        askedPermissions = permissions == null ? new HashSet<>() : new HashSet<>(permissions);
        Intent intent = new Intent("com.facebook.login.SIGN_IN")
                .putStringArrayListExtra("permissions", new ArrayList<>(askedPermissions))
                .putExtra("login_behavior", loginBehavior.name())
                .putExtra("default_audience", defaultAudience.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
