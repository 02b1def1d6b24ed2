/*
 * Starts the framework's services once per process and relays session events. init must run before
 * startServices: it keeps the Application as context, hands the caller's AppInfoSource to
 * AppInfoProvider and initializes ConfigManager with the remote-config file name. startServices
 * starts ConfigManager in every process, and only in the main process also starts push, alert,
 * test-alert, RtotManager and analytics services and registers activity callbacks that start
 * AppsFlyer tracking. Session start and end post notifications, and start also triggers
 * InstallDayReporter.
 */
package com.tormerio.app.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.app.alerts.impl.AlertsManager;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.app.analytics.core.AnalyticsInitializer;
import com.tormerio.app.analytics.appsflyer.AppsFlyerPublisher;
import net.vallara.land.utils.AppInfo;
import com.tormerio.app.push.impl.PushDispatcher;
import com.tormerio.app.rtot.RtotManager;
import com.tormerio.app.testAlert.TestAlertManager;
import net.vallara.land.utils.Logger;
import com.tormerio.commons.utils.RemoteSetup;

import java.util.concurrent.atomic.AtomicInteger;

public class AppManager {

    /**
     * volatile plus the re-check inside the lock give one instance that other threads see fully
     * constructed.
     */
    private static volatile AppManager instance = null;

    private Context context;

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    public void init(Application application, String remoteConfigFileName, AppInfoSource appInfoSource) {
        // Stored as the Application so startServices can cast it back to register activity
        // callbacks.
        context = application;
        Logger.setContext(application);
        RemoteSetup.init();
        AppInfoProvider.getInstance().setSource(appInfoSource);
        ConfigManager.getInstance().init(context, remoteConfigFileName);
    }

    public void startServices() {
        // context is set only by init, so this rejects a call made before init.
        if (context == null) {
            throw new RuntimeException("please call attachBaseContextInit() first!");
        }
        ConfigManager.getInstance().start();
        if (AppInfo.isMainProcess(context)) {
            PushDispatcher.start();
            AlertsManager.start();
            TestAlertManager.getInstance().start();
            RtotManager.getInstance().prepare();
            AnalyticsInitializer.init(context);
            ((Application) context).registerActivityLifecycleCallbacks(activityCallbacks);
        }
    }

    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        private AtomicInteger activityCount = new AtomicInteger(0);

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // getAndIncrement returns the count before the increment, so tracking starts only when
            // an activity is created from zero; e.g. A created (0→1) starts it, B (1→2) does not,
            // and after both are destroyed a new activity starts it again.
            if (activityCount.getAndIncrement() == 0) {
                AppsFlyerPublisher.startTracking();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Pairs with the increment in onActivityCreated so the count follows live activities.
            activityCount.decrementAndGet();
        }
    };

    public Context getContext() {
        return context;
    }

    public void stopAnalytics() {
        AnalyticsTracker.trackSession();
        AppsFlyerPublisher.updateTrackingState();
    }

    public void onSessionStart() {
        NotificationCenter.postNotification("hs.app.session.SESSION_START");
        InstallDayReporter.reportActiveDays();
    }

    public void onSessionEnd() {
        NotificationCenter.postNotification("hs.app.session.SESSION_END");
    }


}
