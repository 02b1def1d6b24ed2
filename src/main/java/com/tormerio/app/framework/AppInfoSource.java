package com.tormerio.app.framework;

/**
 * Supplies app and install facts to AppInfoProvider.
 */
public interface AppInfoSource {

    int getLaunchCount();

    boolean isNewUser();

    String getChannel();

    boolean isPremium();

    boolean isTrial();

    boolean isDebug();

    boolean isEnabled();

    int getDaysInstalled();

    /**
     * InstallDayReporter treats 0 as unknown.
     */
    long getInstallTime();

    float getScore();
}
