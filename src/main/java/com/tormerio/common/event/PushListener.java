/*
 * Adapts the generic observer callback into one that always gets a PushMessage, never null.
 */
package com.tormerio.common.event;

import com.tormerio.common.data.PushMessage;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;

/**
 * Observer of the push notifications (PushManager.addListener) that receives the push message.
 */
public abstract class PushListener implements NotificationObserver {

    @Override
    public void onReceive(String name, DataBundle bundle) {
        // A bundle that is not a PushMessage, such as the one for a token notification, becomes a
        // message built from null extras.
        onReceive(name, bundle instanceof PushMessage ? (PushMessage) bundle : new PushMessage(null));
    }

    public abstract void onReceive(String name, PushMessage message);
}
