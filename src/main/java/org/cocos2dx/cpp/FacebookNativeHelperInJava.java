/*
 * Bridges Facebook login, logout, permission and Graph API calls between native game code and the
 * Java handler. Requests go straight to the FacebookAndroidHandler singleton. Results come back
 * through the three wrapper methods, each of which posts a task to the Cocos2d-x GL thread and
 * calls the matching native method there, so native code receives callbacks on the GL thread and
 * not on the thread that reported the result.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class FacebookNativeHelperInJava {
    private static final String TAG = "FacebookNativeHelperJJ";

    /**
     * Unlike the other request methods this one is not static, so a caller needs an instance; it
     * only forwards to the handler singleton.
     */
    public void callMyGraphAPI() {
        FacebookAndroidHandler.getInstance().callMyGraphAPI();
    }

    public static void loginWithReadPermissions(final String permissions) {
        FacebookAndroidHandler.getInstance().logInWithReadPermissions(permissions);
    }

    public static void logout() {
        FacebookAndroidHandler.getInstance().logout();
    }

    public static boolean isLoggedIn() {
        return FacebookAndroidHandler.getInstance().isLoggedIn();
    }

    /**
     * The native methods are instance methods, so each posted task builds a throwaway instance to
     * call through. If the native method is not registered, the UnsatisfiedLinkError is logged and
     * that result is dropped.
     */
    public static void onAPIWrapper(final String url, final String response) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FacebookNativeHelperInJava helper = new FacebookNativeHelperInJava();
                    helper.nativeOnAPI(url, response);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    /**
     * Uses the same GL-thread hop as onAPIWrapper; the success flag and token are captured as
     * finals for the posted task.
     */
    public static void onLoginWrapper(final boolean success, final String accessToken) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FacebookNativeHelperInJava helper = new FacebookNativeHelperInJava();
                    helper.nativeOnLogin(success, accessToken);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    public static void onPermissionWrapper(final boolean success, final String declinedPermission) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FacebookNativeHelperInJava helper = new FacebookNativeHelperInJava();
                    helper.nativeOnPermission(success, declinedPermission);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    native void nativeOnAPI(String apiPath, String data);

    native void nativeOnLogin(boolean hasLogin, String data);

    native void nativeOnPermission(boolean hasLogin, String data);
}
