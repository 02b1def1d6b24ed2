/*
 * Queues push messages until start(), then posts each one to the main thread, where notifier
 * delivers it to the listeners. Token updates are stored and announced the same way but never wait
 * for start. The started flag and the pending list are guarded by the instance's own monitor,
 * which start, dispatchMessage and clearMessages all share.
 */
package com.tormerio.app.push.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.common.data.PushMessage;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.notification.Notifier;
import com.tormerio.commons.utils.DataBundle;

import net.vallara.hyperdata.HyperDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the device token and push messages from the messaging service to the listeners on
 * notifier, on the main thread. Messages that arrive before start() wait for it.
 */
public class PushDispatcher {

    public static final String NOTIFICATION_DEVICETOKEN_RECEIVED = "hs.app.push.DEVICETOKEN_RECEIVED";
    public static final String NOTIFICATION_MESSAGE_RECEIVED = "hs.app.push.MESSAGE_RECEIVED";

    private static final PushDispatcher instance = new PushDispatcher();

    public final Notifier notifier = new Notifier();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PushMessage> pendingMessages = new ArrayList<>();
    private boolean started;

    public static PushDispatcher getInstance() {
        return instance;
    }

    public static void start() {
        List<PushMessage> messages;
        // Copies and clears the queue under the lock but posts outside it. A message that arrives
        // meanwhile goes straight to the main thread instead of the queue, while the queued
        // messages keep their arrival order among themselves.
        synchronized (instance) {
            instance.started = true;
            messages = new ArrayList<>(instance.pendingMessages);
            instance.pendingMessages.clear();
        }
        for (PushMessage message : messages) {
            instance.notifyOnMainThread(NOTIFICATION_MESSAGE_RECEIVED, message);
        }
    }

    /**
     * FCM counts as enabled once the app's push sender id is configured.
     */
    public static boolean isFcmEnabled() {
        return !TextUtils.isEmpty(ConfigManager.getInstance().getString("libFramework", "Push", "SenderID"));
    }

    public void setToken(String token) {
        // The token is stored before the notification is posted, so a listener that reads the
        // store on the main thread finds the new value.
        HyperDataStore.createStore("framework_push").putString("hs.app.push.device_token", token);
        notifyOnMainThread(NOTIFICATION_DEVICETOKEN_RECEIVED, null);
    }

    public void dispatchMessage(Intent intent) {
        PushMessage message = new PushMessage(intent.getExtras());
        // The check and the add share one lock with start, so no message can land in the queue
        // after start has emptied it.
        synchronized (this) {
            if (!started) {
                pendingMessages.add(message);
                return;
            }
        }
        notifyOnMainThread(NOTIFICATION_MESSAGE_RECEIVED, message);
    }

    /**
     * Drops the messages still waiting for start().
     */
    public synchronized void clearMessages() {
        pendingMessages.clear();
    }

    private void notifyOnMainThread(final String name, final DataBundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifier.send(name, bundle);
            }
        });
    }
}
