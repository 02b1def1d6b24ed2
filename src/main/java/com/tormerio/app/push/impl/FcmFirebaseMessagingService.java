/*
 * Receives Firebase Cloud Messaging callbacks and passes them on to the PushDispatcher singleton.
 * A new token is prefixed with "fcm:" and stored in the dispatcher. When FCM is enabled, the same
 * token also goes to AppsFlyer as the uninstall-tracking token. Each incoming message is flattened
 * into the extras of a fresh Intent before dispatchMessage: its data payload, then its metadata,
 * then the notification title and body. A deleted-messages callback clears the dispatcher's
 * messages.
 */
package com.tormerio.app.push.impl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import net.vallara.land.utils.Logger;

import java.util.Map;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        // A null or empty token is ignored, so the dispatcher keeps its previous token.
        if (TextUtils.isEmpty(s)) {
            return;
        }
        // For example, token "abc" becomes "fcm:abc", and that same string goes to both the
        // dispatcher and AppsFlyer.
        String refreshedToken = "fcm:" + s;
        PushDispatcher.getInstance().setToken(refreshedToken);

        Logger.debug("Firebase", "refreshedToken:" + refreshedToken);
        if (PushDispatcher.isFcmEnabled()) {
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            Logger.debug("Firebase", data.toString());

            // Every data entry becomes a string extra; the metadata below is written afterwards,
            // so a data key such as "from" is overwritten.
            for (String key : data.keySet()) {
                bundle.putString(key, data.get(key));
            }
        }

        bundle.putLong("google.sent_time", message.getSentTime());
        bundle.putInt("google.ttl", message.getTtl());
        bundle.putString("from", message.getFrom());
        bundle.putString("google.message_id", message.getMessageId());
        bundle.putString("platform", "Android");

        RemoteMessage.Notification notification = message.getNotification();
        // Title and Body are present only for messages that carry a notification part; data-only
        // messages lack them.
        if (notification != null) {
            bundle.putString("Title", notification.getTitle());
            bundle.putString("Body", notification.getBody());
        }
        Logger.debug("Firebase", "bundle: " + message.getNotification());
        intent.putExtras(bundle);
        PushDispatcher.getInstance().dispatchMessage(intent);
    }

    @Override
    public void onDeletedMessages() {
        PushDispatcher.getInstance().clearMessages();
    }
}
