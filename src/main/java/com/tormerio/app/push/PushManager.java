/*
 * Subscribes an observer, under a notification name, to the notifier held by the PushDispatcher
 * singleton.
 */
package com.tormerio.app.push;

import com.tormerio.app.push.impl.PushDispatcher;
import com.tormerio.commons.notification.NotificationObserver;

public class PushManager {
    public static void addListener(String notificationName, NotificationObserver notificationObserver) {
        PushDispatcher.getInstance().notifier.addObserver(notificationName,
                notificationObserver);
    }
}
