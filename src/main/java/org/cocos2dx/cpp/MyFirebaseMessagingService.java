package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Keeps the push token that the messaging service delivers, so the game can read it later.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private static final String PREFS_FILE = "firebase_messaging";
    private static final String PREFS_TOKEN = "token";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(PREFS_TOKEN, token).apply();
    }

    /** The last token received, "" when none came. */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(PREFS_TOKEN, "");
    }
}
