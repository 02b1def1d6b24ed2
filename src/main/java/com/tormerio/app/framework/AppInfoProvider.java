/*
 * Holds one process-wide AppInfoProvider that forwards every app-info query to a replaceable
 * AppInfoSource. It starts with a DefaultAppInfoSource, and AppManager.init swaps in the caller's
 * source, so values read before init come from the default.
 */
package com.tormerio.app.framework;

public class AppInfoProvider {

    private AppInfoSource source = new DefaultAppInfoSource();

    private static class InstanceHolder {
        /**
         * Created when getInstance first touches this nested class; class initialization runs
         * once, so no lock is needed.
         */
        private static AppInfoProvider INSTANCE = new AppInfoProvider();
    }

    public static AppInfoProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setSource(AppInfoSource source) {
        // A null argument is ignored, keeping the current source.
        if (source != null) {
            this.source = source;
        }
    }

    private AppInfoProvider() {
    }


    public int getTestUserToken() {
        return source.getTestUserToken();
    }

    public boolean isConsentAccepted() {
        return source.isConsentAccepted();
    }

    public String getUniqueId() {
        return source.getUniqueId();
    }

    public boolean isPremium() {
        return source.isPremium();
    }

    public boolean isTrial() {
        return source.isTrial();
    }

    public boolean isDebug() {
        return source.isDebug();
    }

    public boolean isEnabled() {
        return source.isEnabled();
    }

    public int getDaysInstalled() {
        return source.getDaysInstalled();
    }

    public long getInstallTime() {
        return source.getInstallTime();
    }

    public float getScore() {
        return source.getScore();
    }


}
