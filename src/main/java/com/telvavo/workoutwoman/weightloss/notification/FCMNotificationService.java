/*
 * Handles incoming cloud push messages: once the base messaging service has processed a message,
 * it posts a task to the main thread that pushes the next tip through TipsHelper.
 */
package com.telvavo.workoutwoman.weightloss.notification;

import android.os.Handler;

import com.telvavo.workoutwoman.weightloss.tips.TipsHelper;
import com.tormerio.app.push.impl.FcmFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.vallara.land.utils.Logger;

public class FCMNotificationService extends FcmFirebaseMessagingService {

    private Handler handler;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.debug("FCMNotification", "onMessageReceived");
        // A Handler bound to the main looper is created for each message, so the tip push runs on
        // the main thread rather than on the thread that delivered the message.
        handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TipsHelper.pushNextTip(FCMNotificationService.this);
            }
        });
    }
}
