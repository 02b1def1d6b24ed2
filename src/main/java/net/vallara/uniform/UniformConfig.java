/*
 * Holds the feature switches UniformManager reads to decide which modules start. The constructor
 * is private, so UniformConfigBuilder.build is the only source of instances. The builder has no
 * setters, so every config built in a given process has the same values.
 */
package net.vallara.uniform;

import android.content.Context;

import net.vallara.land.utils.AppInfo;

public class UniformConfig {

    public static class UniformConfigBuilder {
        /**
         * These field defaults are only starting values. The constructor overwrites all of them
         * except gdprEnabled, which stays true.
         */
        private boolean gdprEnabled = true;
        private boolean statsEnabled = false;
        private boolean sessionEnabled = false;
        private boolean multiProcess = false;
        private boolean pushEnabled = false;
        private boolean customerIdEnabled = false;
        private boolean apEventEnabled = false;
        private boolean tridentEnabled = false;
        private boolean ihsEnabled = false;
        private boolean h5GameEnabled = false;

        /**
         * Sets seven switches to true unconditionally and ties stats and H5 game to whether this
         * is the main process. In a secondary process those two are false and the other eight are
         * true; in the main process all ten are true.
         */
        public UniformConfigBuilder(Context context) {
            statsEnabled = AppInfo.isMainProcess(context);
            sessionEnabled = true;
            apEventEnabled = true;
            pushEnabled = true;
            customerIdEnabled = true;
            tridentEnabled = true;
            multiProcess = true;
            ihsEnabled = true;

            h5GameEnabled = AppInfo.isMainProcess(context);
        }

        /**
         * Copies each builder field one to one. A new switch needs a builder field, an outer
         * field, an assignment here and a getter.
         */
        public UniformConfig build() {
            UniformConfig config = new UniformConfig();
            config.gdprEnabled = gdprEnabled;
            config.statsEnabled = statsEnabled;
            config.sessionEnabled = sessionEnabled;
            config.multiProcess = multiProcess;
            config.pushEnabled = pushEnabled;
            config.customerIdEnabled = customerIdEnabled;
            config.apEventEnabled = apEventEnabled;
            config.tridentEnabled = tridentEnabled;
            config.ihsEnabled = ihsEnabled;
            config.h5GameEnabled = h5GameEnabled;
            return config;
        }

    }

    private boolean gdprEnabled;
    private boolean statsEnabled;
    private boolean sessionEnabled;
    private boolean multiProcess;
    private boolean pushEnabled;
    private boolean customerIdEnabled;
    private boolean apEventEnabled;
    private boolean tridentEnabled;
    private boolean ihsEnabled;
    private boolean h5GameEnabled;

    private UniformConfig() {

    }

    public boolean isGdprEnabled() {
        return gdprEnabled;
    }

    public boolean isApEventEnabled() {
        return apEventEnabled;
    }

    public boolean isTridentEnabled() {
        return tridentEnabled;
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    public boolean isH5GameEnabled() {
        return h5GameEnabled;
    }

    public boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isCustomerIdEnabled() {
        return customerIdEnabled;
    }

    public boolean isIhsEnabled() {
        return ihsEnabled;
    }

    /**
     * When true, UniformManager initializes HyperDataStore in multi-process mode; otherwise it
     * uses single-process mode.
     */
    public boolean isMultiProcess() {
        return multiProcess;
    }
}
