/*
 * Robolectric tests for the Facebook path from FacebookNativeHelperInJava through
 * FacebookAndroidHandler to the native callbacks that NativeShadows records. Each test starts a
 * fresh activity, clears the recorded calls and logs out. It then drives the login screen by
 * answering the activity that was started for a result. The tests cover login success and cancel,
 * a login error, a permission denial while logged in, and the Graph API before and after logout.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.NativeShadows.idle;
import static org.cocos2dx.cpp.NativeShadows.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private ShadowActivity activity;

    @Before
    public void setUp() {
        NativeShadows.calls.clear();
        activity = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
        FacebookNativeHelperInJava.logout();
    }

    /** Plays the login screen that the last login request started. */
    private Intent answerLoginScreen(int resultCode, Intent result) {
        // Takes the intent the SDK started and feeds a result back for it, which reaches the
        // handler's callback manager through AppActivity.onActivityResult.
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, resultCode, result);
        idle();
        return request;
    }

    private void logIn() {
        // The untidy list checks that spaces and blank entries are removed from the permission
        // string.
        FacebookNativeHelperInJava.loginWithReadPermissions("public_profile, email,,");
        answerLoginScreen(Activity.RESULT_OK, new Intent().putExtra("user_id", "1234"));
    }

    @Test
    public void loginAnsweredOkThenCancelled() {
        FacebookNativeHelperInJava.loginWithReadPermissions("public_profile, email,,");
        Intent request = answerLoginScreen(Activity.RESULT_OK, new Intent().putExtra("user_id", "1234"));

        assertEquals(Arrays.asList("public_profile", "email"), request.getStringArrayListExtra("permissions"));
        // The token passed to native has to be the one the SDK now holds as current.
        assertEquals(Arrays.asList(true, AccessToken.getCurrentAccessToken().getToken()), lastCall("nativeOnLogin"));
        assertTrue(FacebookNativeHelperInJava.isLoggedIn());

        FacebookNativeHelperInJava.logout();
        FacebookNativeHelperInJava.loginWithReadPermissions("public_profile");
        answerLoginScreen(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(false, ""), lastCall("nativeOnLogin"));
        assertFalse(FacebookNativeHelperInJava.isLoggedIn());
    }

    @Test
    public void loginErrorReportsFailure() {
        FacebookNativeHelperInJava.loginWithReadPermissions("public_profile");
        answerLoginScreen(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));

        assertEquals(Arrays.asList(false, ""), lastCall("nativeOnLogin"));
    }

    @Test
    public void permissionDeniedWhileLoggedIn() {
        logIn();

        FacebookNativeHelperInJava.loginWithReadPermissions("user_friends");
        // Because a user is logged in, this request is treated as a permission request. The denial
        // therefore goes to nativeOnPermission, and no second login call is recorded.
        answerLoginScreen(Activity.RESULT_OK, new Intent().putExtra("user_id", "1234")
                .putStringArrayListExtra("denied", new ArrayList<>(Arrays.asList("user_friends"))));

        assertEquals(Arrays.asList(false, "user_friends"), lastCall("nativeOnPermission"));
        assertEquals(1, NativeShadows.callsOf("nativeOnLogin").size());
    }

    @Test
    public void graphApiAnswersTheUserUntilLogout() {
        logIn();

        new FacebookNativeHelperInJava().callMyGraphAPI();
        idle();
        // The returned JSON carries the user id that was put into the login result.
        assertEquals(Arrays.asList("me", "{\"id\":\"1234\"}"), lastCall("nativeOnAPI"));

        FacebookNativeHelperInJava.logout();
        assertFalse(FacebookNativeHelperInJava.isLoggedIn());
        new FacebookNativeHelperInJava().callMyGraphAPI();
        idle();
        // After logout the handler answers without making a request, with a message that starts
        // with "error".
        assertTrue(((String) lastCall("nativeOnAPI").get(1)).startsWith("error"));
    }
}
