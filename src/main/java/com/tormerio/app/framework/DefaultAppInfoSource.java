/*
 * Answers every AppInfoSource query with a neutral value: zero for the numbers, false for every
 * flag and an empty string for the id.
 */
package com.tormerio.app.framework;

/**
 * Used until AppManager.init sets the app's own source: no token, no consent, nothing known.
 */
class DefaultAppInfoSource implements AppInfoSource {

    @Override
    public int getTestUserToken() {
        return 0;
    }

    @Override
    public boolean isConsentAccepted() {
        return false;
    }

    @Override
    public String getUniqueId() {
        // Returns an empty string rather than null.
        return "";
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getDaysInstalled() {
        return 0;
    }

    @Override
    public long getInstallTime() {
        return 0;
    }

    @Override
    public float getScore() {
        return 0;
    }
}
