// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging:
// a plain Service whose callbacks the app overrides. Nothing delivers messages to it in this build.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
