package com.tormerio.app.analytics;

import java.util.Map;

/**
 * Public entry point; every method delegates straight to AnalyticsTracker, which drops events for
 * users who have not accepted consent.
 */
public class AnalyticsFacade {

    /**
     * See logEvent(String eventName, String... keyValues)
     */
    public static void logEvent(String eventName) {
        AnalyticsTracker.logEvent(eventName);
    }

    /**
     * Records an event with the specified parameters.
     *
     * @param eventName the event name.
     * @param keyValues the parameters. Length should be an even number as string key values pairs. null allowed.
     *                  e.g. "country", "CHN", "daily", "3days"
     */
    public static void logEvent(String eventName, String... keyValues) {
        AnalyticsTracker.logEvent(eventName, keyValues);
    }

    /**
     * See logEvent(String eventName, String... keyValues)
     */
    public static void logEvent(String eventName, Map<String, String> eventValue) {
        AnalyticsTracker.logEvent(eventName, eventValue);
    }

    /**
     * Records an event with the specified parameters.
     */
    public static void logEventWithParams(String category, String action, String label, String eventName, Long value,
                                          Map<Integer, String> stringValues, Map<Integer, Float> floatValues) {
        AnalyticsTracker.logEventWithParams(category, action, label, eventName, value, stringValues, floatValues);
    }
}
