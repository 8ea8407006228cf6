/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging): the push
 * service is the host's part and cannot run here; it delivers a token by calling onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
