/*
 * Sets up process-wide services when the app process starts and tears some of them down when it
 * ends. Crash reporting and the persistent background service start in every process. Notification
 * channels, water, reminder and recipe alarms, push registration, a sync, session tracking,
 * activity lifecycle tracking, the image loader and charging monitoring run only in the main
 * process. The session listener records open times when a session starts and clears the image
 * memory cache when it ends. onTerminate applies the same isMainProcess test to undo those
 * registrations and cancel the alarms that initBackgroundServices scheduled.
 */
package com.telvavo.workoutwoman.weightloss;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.PriorityThreadPoolExecutor;

import com.telvavo.workoutwoman.weightloss.charging.ChargingUtils;
import com.telvavo.workoutwoman.weightloss.connection.UserRegisterRequest;
import com.telvavo.workoutwoman.weightloss.connection.UserUpdateTask;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.notification.NotificationHelper;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.tormerio.app.push.PushManager;
import com.tormerio.common.data.PushMessage;
import com.tormerio.common.event.PushListener;
import com.tormerio.device.permanent.PermanentService;
import com.tormerio.device.permanent.PermanentServiceHelper;

import java.util.concurrent.Executors;

import net.vallara.land.utils.Logger;
import net.vallara.uniform.UniformApplication;
import net.vallara.uniform.appinfo.AppVersionUtils;
import net.vallara.uniform.gdpr.GdprHelper;
import net.vallara.uniform.session.SessionObserver;

public class MyApplication extends UniformApplication {
    /**
     * Created only in the main process. It stays null in other processes, which is why onTerminate
     * touches it only under the same test.
     */
    private SessionObserver sessionMonitor;
    /**
     * Set only in the main process and exposed through getActivityTracker. Callers in other
     * processes, or after onTerminate clears it, get null.
     */
    private ActivityLifecycleTracker activityTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Disabled first, so every later step of startup runs with this logger off.
        Logger.setEnabled(false);
        // Called for every process. The Fabric setup itself runs on a separate single-thread
        // executor, so it does not hold up onCreate.
        initFabric();
        if (isMainProcess()) {
            initBackgroundServices();
            initPush();

            SyncHelper.sync();

            sessionMonitor = new SessionObserver(this, new SessionObserver.SessionListener() {
                @Override
                public void onSessionStart(int i) {
                    // When the config flag is on, each session start overwrites the stored install
                    // time with the current time. Otherwise only the open time below changes.
                    if (AppVersionUtils.isConfigFlagOn()) {
                        AppPrefs.setInstallTime(System.currentTimeMillis());
                    }
                    AppPrefs.setOpenAppTime(System.currentTimeMillis());
                }

                @Override
                public void onSessionEnd(int i) {
                    // Drops bitmaps held in the 5 MB memory cache when the session ends. The disk
                    // cache configured in initImageLoader is not cleared.
                    ImageLoader.getInstance().clearMemoryCache();
                }
            }
            );
            // onCreate runs on the main thread, so this Handler is bound to the main looper.
            sessionMonitor.register(new Handler());
            GdprHelper.setGranted(true);
            activityTracker = new ActivityLifecycleTracker();
            registerActivityLifecycleCallbacks(activityTracker);
            initImageLoader();
            ChargingUtils.init();
            AnalyticsFacade.logEventWithParams("ApplicationStart", "app", "start", null, null, null, null);
        }
        // Outside the main-process check, so the persistent service is started and checked in
        // every process.
        initPermanentService();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (isMainProcess()) {
            // Relies on onCreate having run in this process under the same check, since both
            // fields are set only there.
            sessionMonitor.unregister();
            unregisterActivityLifecycleCallbacks(activityTracker);
            activityTracker = null;

            // These cancellations mirror the scheduling done in initBackgroundServices, plus
            // stopping the charging monitor started in onCreate.
            AlarmScheduler.cancelWaterNotification(this);
            ReminderScheduler.cancelAll();
            AlarmScheduler.cancelRecipeNotifications(this);
            ChargingUtils.stop();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded during the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public String getAppKey() {
        return "config-r.ya";
    }

    public ActivityLifecycleTracker getActivityTracker() {
        return activityTracker;
    }

    private void initImageLoader() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        // Connect and read timeouts of 15000 ms each, that is 15 seconds.
        builder.imageDownloader(new BaseImageDownloader(this, 15000, 15000));
        builder.diskCacheSize(50 * 1024 * 1024); // 50MB
        // Memory cache capped at 5 * 1024 * 1024 = 5,242,880 bytes. LIFO ordering makes the most
        // recently queued image load first.
        builder.memoryCache(new LruMemoryCache(5 * 1024 * 1024));
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init((builder.build()));
    }

    private void initPush() {
        // A registration request is sent on each start until the flag is stored as true. The
        // callback stores isNewUser as that flag, so a false result leads to another request on
        // the next start.
        if (!AppPrefs.isRegistered()) {
            new UserRegisterRequest(new UserRegisterRequest.RegisterCallback() {
                @Override
                public void onResult(boolean isNewUser) {
                    AppPrefs.setRegistered(isNewUser);
                }
            }).execute();
        }
        // Each time a device token is reported under this action, a new UserUpdateTask is started.
        PushManager.addListener("hs.app.push.DEVICETOKEN_RECEIVED",
                new PushListener() {
                    @Override
                    public void onReceive(String s, PushMessage pushMessage) {
                        Logger.debug("HSPushMgr", hashCode() + "   onReceive : s = " + s);
                        new UserUpdateTask().execute();
                    }
                });
    }

    private void initFabric() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Crashlytics is the only kit, and Fabric's own work runs on a priority pool of
                // size 2.
                Fabric.with(new Fabric.Builder(MyApplication.this).kits(new Crashlytics()).threadPoolExecutor(PriorityThreadPoolExecutor.create(2)).build());
            }
        });
    }

    private void initBackgroundServices() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Channels are created first within the same background task, so they exist before
                // any alarm below is scheduled.
                NotificationHelper.createNotificationChannels(MyApplication.this);

                // Water alarms are scheduled only when the reminder setting is on. Reminders and
                // recipe notifications are rescheduled on every main-process start.
                if (WaterPrefs.isReminderEnabled()) {
                    AlarmScheduler.scheduleWaterNotification(MyApplication.this);
                }
                ReminderScheduler.rescheduleAll();
                AlarmScheduler.scheduleRecipeNotifications(MyApplication.this);
            }
        });
    }

    private void initPermanentService() {
        // Enables the notification, wakeup and restart options. The listener's start and stop
        // hooks are empty, and it supplies notification id 100 and a null notification.
        PermanentServiceHelper.start(this,
                new PermanentServiceHelper.Config.Builder()
                        .setNotificationEnabled(true)
                        .setWakeupEnabled(true)
                        .setRestartEnabled(true, 900000L) // 15 minutes
                        .build(),
                new PermanentService.Listener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStop() {
                    }

                    @Override
                    public int getNotificationId() {
                        return 100;
                    }

                    @Override
                    public Notification getNotification() {
                        return null;
                    }
                });
        // Called right after start, in the same process.
        PermanentServiceHelper.checkAlive();
    }
}
