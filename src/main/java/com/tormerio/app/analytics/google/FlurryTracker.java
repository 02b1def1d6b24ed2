/*
 * Wraps Flurry behind a lazily created singleton. The first getInstance call reads the key from
 * ConfigManager and builds the agent; later session and event calls forward to FlurryAgent.
 */
package com.tormerio.app.analytics.google;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.tormerio.commons.config.ConfigManager;

import java.util.Map;

/**
 * Flurry, set up with the key at libCommons.Analytics.FlurryKey; without a key Flurry is not
 * started and the calls record nothing.
 */
public class FlurryTracker {

    private static FlurryTracker instance;

    private final Context context;

    public static synchronized FlurryTracker getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the static instance does not hold on to an
            // activity.
            instance = new FlurryTracker(context.getApplicationContext());
        }
        return instance;
    }

    private FlurryTracker(Context context) {
        this.context = context;
        // The key is read only once, so ConfigManager must be loaded before the first getInstance
        // call.
        String flurryKey = ConfigManager.getInstance().getString("libCommons", "Analytics", "FlurryKey");
        if (!TextUtils.isEmpty(flurryKey)) {
            new FlurryAgent.Builder().build(context, flurryKey);
        }
    }

    public void startSession() {
        FlurryAgent.onStartSession(context);
    }

    public void stopSession() {
        FlurryAgent.onEndSession(context);
    }

    public void logEvent(String eventId, Map<String, String> eventValue) {
        FlurryAgent.logEvent(eventId, eventValue);
    }
}
