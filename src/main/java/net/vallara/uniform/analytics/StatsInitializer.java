package net.vallara.uniform.analytics;

/**
 * Statistics of the main process. The app's analytics start with AppManager (AnalyticsInitializer);
 * there is no separate statistics library to set up.
 */
public class StatsInitializer {

    public static void initialize() {
    }
}
