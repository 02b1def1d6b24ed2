// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging of this API
// is not served here, and FCM needs Google Play services and a Firebase project). A plain Service:
// an Intent started on it is turned into the callbacks, on the thread that starts it:
//   action "com.google.android.c2dm.intent.RECEIVE" (or "com.google.firebase.MESSAGING_EVENT"),
//     extras = the message (data keys, "from", "google.message_id", "google.sent_time",
//     "google.ttl", "gcm.notification.title"/"gcm.notification.body")  -> onMessageReceived;
//     with extra "message_type" = "deleted_messages"                     -> onDeletedMessages;
//   action "com.google.firebase.messaging.NEW_TOKEN", extra "token"      -> onNewToken
//     (the token is then what FirebaseInstanceId.getToken() answers).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_NEW_TOKEN.equals(action)) {
                String token = intent.getStringExtra("token");
                FirebaseInstanceId.getInstance().setToken(token);
                onNewToken(token);
            } else if (ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
                if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                    onDeletedMessages();
                } else {
                    Bundle extras = intent.getExtras();
                    onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }
}
