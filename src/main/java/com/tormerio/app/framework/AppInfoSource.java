/*
 * Supplies the identity, consent, license, debug and install values that AppInfoProvider returns
 * by plain delegation.
 */
package com.tormerio.app.framework;

public interface AppInfoSource {

    int getTestUserToken();

    boolean isConsentAccepted();

    String getUniqueId();

    boolean isPremium();

    boolean isTrial();

    boolean isDebug();

    boolean isEnabled();

    int getDaysInstalled();

    long getInstallTime();

    float getScore();
}
