package com.tormerio.app.analytics.core;

import android.content.Context;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.app.analytics.google.FlurryTracker;
import com.tormerio.app.analytics.google.GoogleAnalyticsTracker;

/**
 * Sets up the analytics libraries in the main process and starts the Flurry session when the user
 * allows analytics.
 */
public class AnalyticsInitializer {

    public static void init(Context context) {
        FlurryTracker.getInstance(context);
        GoogleAnalyticsTracker.getInstance();
        AnalyticsTracker.trackSession();
    }
}
