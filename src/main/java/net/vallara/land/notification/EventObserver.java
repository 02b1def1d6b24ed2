/*
 * Called synchronously by EventCenter; params is null for sendNotification(event).
 */
package net.vallara.land.notification;

import net.vallara.land.utils.EventParams;

public interface EventObserver {
    void onReceive(String event, EventParams params);
}
