// Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging (push
// is a sign-in style service that is not rebuilt here). Only the members the app calls: the token
// is made once per process on this device and a topic subscription succeeds at once; no message
// ever arrives from a server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
