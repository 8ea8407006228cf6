/*
 * Bridges the Facebook login SDK to FacebookNativeHelperInJava. init, called from
 * AppActivity.onCreate, creates the callback manager and registers one login callback. AppActivity
 * then forwards activity results, which the manager turns into onSuccess, onCancel or onError.
 * logInWithReadPermissions records whether a user was already logged in, and that flag decides
 * whether the outcome is reported as a permission result or as a login result. Graph requests for
 * the current user report their JSON, or the raw response, through onAPIWrapper.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook sign-in for FacebookNativeHelperInJava. A request made while logged in asks for more
 * permissions and reports through onPermissionWrapper; otherwise it is a login and reports through
 * onLoginWrapper.
 */
public class FacebookAndroidHandler {
    private static final String TAG = "FacebookAndroidHandler";
    private static FacebookAndroidHandler single_instance = null;

    private AppActivity myactivity;
    private CallbackManager callbackManager;
    /**
     * Set on each login request and read when its result arrives; a second request made before the
     * first is answered overwrites it.
     */
    private boolean askingForPermissions = false;

    private FacebookAndroidHandler() {
    }

    public static FacebookAndroidHandler getInstance() {
        if (single_instance == null) {
            single_instance = new FacebookAndroidHandler();
        }
        return single_instance;
    }

    public void init(AppActivity activity) {
        myactivity = activity;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (askingForPermissions) {
                    // Granted is true only when nothing was just denied. With denied
                    // [user_friends] the game gets (false, "user_friends"), and with nothing
                    // denied it gets (true, "").
                    List<String> denied = new ArrayList<>(loginResult.getRecentlyDeniedPermissions());
                    FacebookNativeHelperInJava.onPermissionWrapper(denied.isEmpty(), TextUtils.join(",", denied));
                } else {
                    FacebookNativeHelperInJava.onLoginWrapper(true, loginResult.getAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "login cancelled");
                reportFailure();
            }

            @Override
            public void onError(FacebookException error) {
                Log.w(TAG, "login failed: " + error.getMessage());
                reportFailure();
            }
        });
    }

    /**
     * Cancel and error share this path, so the game can't tell them apart. Both send false with an
     * empty string on the channel that the last request chose.
     */
    private void reportFailure() {
        if (askingForPermissions) {
            FacebookNativeHelperInJava.onPermissionWrapper(false, "");
        } else {
            FacebookNativeHelperInJava.onLoginWrapper(false, "");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before init are dropped, since no manager exists yet.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void logInWithReadPermissions(String permissions) {
        List<String> permissionList = new ArrayList<>();
        // Example: "public_profile, email,," gives [public_profile, email]; each entry is trimmed
        // and blank entries are skipped.
        for (String permission : permissions.split(",")) {
            if (!permission.trim().isEmpty()) {
                permissionList.add(permission.trim());
            }
        }
        // Read before the request starts, so a login requested while a valid token exists is
        // treated as a permission request.
        askingForPermissions = isLoggedIn();
        LoginManager.getInstance().logInWithReadPermissions(myactivity, permissionList);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out.
        return accessToken != null && !accessToken.isExpired();
    }

    public void callMyGraphAPI() {
        if (!isLoggedIn()) {
            FacebookNativeHelperInJava.onAPIWrapper("me", "error: not logged in");
            return;
        }
        // The callback reports object.toString() when a JSON object came back, and otherwise the
        // raw response text. It runs later, not within this call.
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) ->
                FacebookNativeHelperInJava.onAPIWrapper("me", object != null ? object.toString() : response.getRawResponse())
        ).executeAsync();
    }
}
