/*
 * Runs as a sticky started service that reports its lifecycle to the listener
 * PermanentServiceHelper stored. Each start command, alarm restarts included, may put the service
 * in the foreground and calls onStart again. The static running flag tells checkAlive whether a
 * new start is needed.
 */
package com.tormerio.device.permanent;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's keep-alive service: started (and restarted) by PermanentServiceHelper, sticky, and in
 * the foreground when the config enables the notification and the listener gives one.
 */
public class PermanentService extends Service {

    public interface Listener {
        void onStart();

        void onStop();

        int getNotificationId();

        Notification getNotification();
    }

    /**
     * Set in onCreate and cleared in onDestroy; volatile because checkAlive reads it from other
     * threads.
     */
    static volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PermanentServiceHelper.Config config = PermanentServiceHelper.config;
        Listener listener = PermanentServiceHelper.listener;
        if (listener != null) {
            Notification notification = listener.getNotification();
            if (config != null && config.notificationEnabled && notification != null) {
                startForeground(listener.getNotificationId(), notification);
            }
            listener.onStart();
        }
        // START_STICKY makes the system recreate the service after killing it and call this method
        // again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (PermanentServiceHelper.listener != null) {
            PermanentServiceHelper.listener.onStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
