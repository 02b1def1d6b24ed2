/*
 * Sends an AppsFlyer event for the install day on which a session starts, for days 0 to 2 only,
 * never repeating a day or going back to a lower one.
 */
package com.tormerio.app.framework;

import android.util.Log;

import com.tormerio.app.analytics.AnalyticsTracker;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;

public class InstallDayReporter {

    public static void reportActiveDays() {
        long firstLaunch = AppInfoProvider.getInstance().getInstallTime();
        if (firstLaunch == 0) {
            return;
        }
        // Whole days since install by integer division by 86,400,000 ms; e.g. 30 hours gives 1.
        final long dt = (System.currentTimeMillis() - firstLaunch) / (24 * 3600 * 1000);
        boolean endDate = (dt >= 0) && (dt <= 2);
        Log.d("AppFlyer", "After Install time days : " + dt);
        if (!endDate) {
            return;
        }
        logEvent("lib_app_active_on_day", dt);
    }

    private static void logEvent(String eventName, long value) {
        HyperStore cache = HyperDataStore.createStore("framework_session");
        // Defaults to -1 so day 0 is sent the first time; once day 2 is stored, day 1 is never
        // sent.
        long record = cache.getLong(eventName, -1L);
        if (value > record) {
            Log.d("AppFlyer", "logEventToAppsFlyer : name = " + eventName + ", value = " + value);
            AnalyticsTracker.logEventToAppsFlyer(eventName + value);
            HyperDataStore.createStore("framework_session").putLong(eventName, value);
        }
    }
}
