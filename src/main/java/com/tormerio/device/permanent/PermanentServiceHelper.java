/*
 * Stores the context, config and listener in static fields that PermanentService reads directly,
 * then starts the service and, when restart is enabled, schedules a repeating alarm that starts it
 * again. start must run before checkAlive can do anything, because checkAlive does nothing while
 * the context is null.
 */
package com.tormerio.device.permanent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Starts PermanentService and keeps it alive: with restart enabled an alarm starts it again every
 * restart interval (waking the device when wakeup is enabled), and checkAlive starts it when it is
 * not running.
 */
public class PermanentServiceHelper {

    /**
     * Package-private so that PermanentService reads the same values; each start call replaces
     * them.
     */
    static Config config;
    static PermanentService.Listener listener;
    private static Context context;

    public static void start(Context context, Config config, PermanentService.Listener listener) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to an activity.
        PermanentServiceHelper.context = context.getApplicationContext();
        PermanentServiceHelper.config = config;
        PermanentServiceHelper.listener = listener;
        startService();
        if (config.restartEnabled) {
            AlarmManager alarmManager = (AlarmManager) PermanentServiceHelper.context.getSystemService(Context.ALARM_SERVICE);
            int type = config.wakeupEnabled ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Request code 0 and the same intent give an equal PendingIntent on every call, so
            // AlarmManager replaces the earlier repeating alarm instead of adding a second one.
            PendingIntent restart = PendingIntent.getService(PermanentServiceHelper.context, 0,
                    new Intent(PermanentServiceHelper.context, PermanentService.class), flags);
            // The first start comes one interval after now, then about once per interval as the
            // system batches it; for example, 900000 ms gives starts roughly every 15 minutes.
            alarmManager.setInexactRepeating(type, SystemClock.elapsedRealtime() + config.restartInterval,
                    config.restartInterval, restart);
        }
    }

    public static void checkAlive() {
        if (context != null && !PermanentService.running) {
            startService();
        }
    }

    private static void startService() {
        try {
            context.startService(new Intent(context, PermanentService.class));
        } catch (IllegalStateException e) {
            // Background start not allowed right now; the restart alarm or checkAlive tries again.
        }
    }

    /**
     * Immutable settings that only Builder creates; any Builder value left unset stays false or 0.
     */
    public static class Config {
        final boolean notificationEnabled;
        final boolean wakeupEnabled;
        final boolean restartEnabled;
        final long restartInterval;

        private Config(Builder builder) {
            notificationEnabled = builder.notificationEnabled;
            wakeupEnabled = builder.wakeupEnabled;
            restartEnabled = builder.restartEnabled;
            restartInterval = builder.restartInterval;
        }

        public static class Builder {
            private boolean notificationEnabled;
            private boolean wakeupEnabled;
            private boolean restartEnabled;
            private long restartInterval;

            public Builder setNotificationEnabled(boolean enabled) {
                notificationEnabled = enabled;
                return this;
            }

            public Builder setWakeupEnabled(boolean enabled) {
                wakeupEnabled = enabled;
                return this;
            }

            public Builder setRestartEnabled(boolean enabled, long intervalMillis) {
                restartEnabled = enabled;
                restartInterval = intervalMillis;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }
}
