/*
 * Callback that a Notifier invokes with a notification's name and bundle.
 */
package com.tormerio.commons.notification;

import com.tormerio.commons.utils.DataBundle;

public interface NotificationObserver {
    void onReceive(String name, DataBundle bundle);
}
