/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login): the sign-in service cannot
 * run here. Logging in starts the stand-in's login screen for a result (an Intent with the action
 * LOGIN_ACTION and the asked permissions, request code LOGIN_REQUEST_CODE); the host plays that
 * screen and answers through the activity's result, which reaches the CallbackManager. RESULT_OK
 * makes a new current token for the result's "user_id" with the asked permissions less those in
 * its "denied" list; RESULT_CANCELED cancels; an "error" extra fails.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.stub.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance = null;

    private Set<String> askedPermissions = new HashSet<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        CallbackManager.register(callbackManager, LOGIN_REQUEST_CODE,
                (resultCode, data) -> onLoginScreenResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        askedPermissions = new HashSet<>(permissions);
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginScreenResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        Intent result = data != null ? data : new Intent();
        if (result.hasExtra("error")) {
            callback.onError(new FacebookException(result.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK) {
            List<String> deniedList = result.getStringArrayListExtra("denied");
            Set<String> denied = deniedList == null ? new HashSet<>() : new HashSet<>(deniedList);
            Set<String> granted = new HashSet<>(askedPermissions);
            granted.removeAll(denied);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), result.getStringExtra("user_id"),
                    granted, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token, denied));
        } else {
            callback.onCancel();
        }
    }
}
