// Stand-in for Google Analytics' Tracker (see GoogleAnalytics): a hit is written to the log with
// the tracker's id and screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d("GoogleAnalytics", "hit tid=" + trackingId + " cd=" + screenName + " " + params);
    }
}
