/*
 * Keeps one lazily created Google Analytics tracker per process and sends event hits through it.
 * The constructor decides once whether tracking is on: it leaves the tracker null if the analytics
 * library is not on the classpath, if no track id is configured, or if the user's test token is
 * above the configured percentage. sendEvent returns at once while the tracker is null, so callers
 * never need their own checks.
 */
package com.tormerio.app.analytics.google;

import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormerio.app.framework.AppInfoProvider;
import com.tormerio.app.framework.AppManager;
import com.tormerio.commons.config.ConfigManager;
import net.vallara.land.utils.Logger;

import java.util.Map;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;
    /**
     * Stays null whenever the constructor returns early, and sendEvent reads that as the switch
     * that turns tracking off.
     */
    private Tracker tracker;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    private GoogleAnalyticsTracker() {
        try {
            // Loading the class by name first lets builds without the library skip setup instead
            // of failing at the GoogleAnalytics call further down.
            Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
        } catch (ClassNotFoundException e) {
            Logger.debugDefault("Google analytics library not found");
            return;
        }
        String googleKey = ConfigManager.getInstance().getString("libCommons", "Analytics", "GoogleTrackId");
        if (TextUtils.isEmpty(googleKey)) {
            Logger.warnDefault("Google key is empty");
            return;
        }
        // Only users whose token falls within the configured percentage are tracked
        if (AppInfoProvider.getInstance().getTestUserToken() > ConfigManager.getInstance().getInt(0, "libCommons", "Analytics", "GooglePercentage")) {
            if (Logger.isDebuggable()) {
                Logger.debugDefault("Google analytics usertoken is not choosen");
            }
            return;
        }
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(AppManager.getInstance().getContext());
        // Queued hits are sent in batches every 120 seconds rather than one at a time.
        googleAnalytics.setLocalDispatchPeriod(120);
        tracker = googleAnalytics.newTracker(googleKey);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }


    public void sendEvent(String screenName, String category, String action, String label, Long value, Map<Integer, String> dimensions, Map<Integer, Float> metrics) {
        if (tracker == null) {
            return;
        }


        if (!TextUtils.isEmpty(screenName)) {
            // The screen name is stored on the tracker itself, so it also applies to later hits
            // whose call passes no screen name.
            tracker.setScreenName(screenName);
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);

        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }

        if (value != null) {
            builder.setValue(value);
        }


        // Each key is the custom dimension index, and a null or empty map adds nothing; metrics
        // below follow the same rule.
        if (dimensions != null && dimensions.size() != 0) {
            for (Map.Entry<Integer, String> entry : dimensions.entrySet()) {
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            }
        }
        if (metrics != null && metrics.size() != 0) {
            for (Map.Entry<Integer, Float> entry : metrics.entrySet()) {
                builder.setCustomMetric(entry.getKey(), entry.getValue());
            }
        }

        tracker.send(builder.build());

        // The summary is built only in debuggable builds, so release builds skip the string work.
        if (Logger.isDebuggable()) {
            String logMessage = "Send Google Analytics event:\n--------------\n";
            logMessage += ("ScreenName: " + screenName);
            logMessage += ("\ncategory: " + category);
            logMessage += ("\naction: " + action);
            if (!TextUtils.isEmpty(label)) {
                logMessage += ("\nlabel: " + label);
            }
            if (value != null) {
                logMessage += ("\nvalue: " + value);
            }
            if (dimensions != null && dimensions.size() != 0) {
                logMessage += ("\ndimensions: " + dimensions);
            }
            if (metrics != null && metrics.size() != 0) {
                logMessage += ("\nmetrics: " + metrics);
            }
            logMessage += ("\n--------------");
            Logger.debugDefault(logMessage);
        }
    }

}
