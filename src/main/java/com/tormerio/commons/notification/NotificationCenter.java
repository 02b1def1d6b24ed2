/*
 * Keeps one static Notifier, so every observer added here hears everything sent or posted through
 * this class, from any thread.
 */
package com.tormerio.commons.notification;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.DataBundle;

/**
 * The framework's app-wide notifications: sendNotification calls the observers at once,
 * postNotification calls them later on the main thread.
 */
public class NotificationCenter {

    private static final Notifier notifier = new Notifier();

    public static void addObserver(String name, NotificationObserver observer) {
        notifier.addObserver(name, observer);
    }

    public static void sendNotification(String name) {
        sendNotification(name, null);
    }

    public static void sendNotification(String name, DataBundle bundle) {
        notifier.send(name, bundle);
    }

    public static void postNotification(final String name) {
        // A new main-thread Handler is created on each call. The post only queues the send, so
        // observers added before it runs are called too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifier.send(name, null);
            }
        });
    }
}
