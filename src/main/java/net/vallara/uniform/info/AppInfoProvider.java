package net.vallara.uniform.info;

import com.tormerio.app.framework.AppInfoSource;

import net.vallara.uniform.UniformManager;
import net.vallara.uniform.appinfo.AppVersionUtils;
import net.vallara.uniform.appinfo.BaseInfo;
import net.vallara.uniform.appinfo.UniqueIdHelper;
import net.vallara.uniform.gdpr.ConsentStateProvider;
import net.vallara.uniform.session.SessionManager;

/**
 * Provide app information.
 */
public class AppInfoProvider implements AppInfoSource {
    /**
     * Return test user token.
     *
     * @return Test user token.
     */
    @Override
    public int getTestUserToken() {
        // Loading BaseInfo runs its static initializer, which reads or creates the basic info file
        // through UniformManager's context.
        return BaseInfo.getTestUserToken();
    }

    /**
     * Return GDPR consent state.
     *
     * @return True if consent is accepted, false otherwise.
     */
    @Override
    public boolean isConsentAccepted() {
        // Only ACCEPTED counts as consent; every other state, including an unset one, reports
        // false.
        return ConsentStateProvider.getInstance().getConsentState() == net.vallara.land.consent.ConsentState.ACCEPTED;
    }

    /**
     * Return unique id.
     *
     * @return Unique id.
     */
    @Override
    public String getUniqueId() {
        // The first call may block on the advertising id lookup; later calls return the cached
        // value.
        return UniqueIdHelper.getUniqueId(UniformManager.getInstance().getContext());
    }

    /**
     * Check if app is first launched.
     *
     * @return True if app is first launched, false otherwise.
     */
    @Override
    public boolean isPremium() {
        return AppVersionUtils.isConfigFlagOn();
    }

    /**
     * Check if app version is updated.
     *
     * @return True if app version is updated, false otherwise.
     */
    @Override
    public boolean isTrial() {
        return AppVersionUtils.isRemoteVersionNewer();
    }

    /**
     * Check if new session has been created.
     *
     * @return True if new session has been created, false otherwise.
     */
    @Override
    public boolean isDebug() {
        return AppVersionUtils.isSessionGranted();
    }

    /**
     * Check if foreground session has been resumed.
     *
     * @return True if foreground session has been resumed, false otherwise.
     */
    @Override
    public boolean isEnabled() {
        return AppVersionUtils.isUpdateRequired();
    }

    /**
     * Return id for this foreground session.
     *
     * @return Id for this foreground session
     */
    @Override
    public int getDaysInstalled() {
        // Session values come from SessionManager, while the session flags above come from
        // AppVersionUtils, so the two can be read at different moments.
        return SessionManager.getInstance().getSessionCount();
    }

    /**
     * Return start time for this foreground session.
     *
     * @return Start time for this foreground session
     */
    @Override
    public long getInstallTime() {
        return SessionManager.getInstance().getFirstSessionStartTime();
    }

    /**
     * Return how long this session last.
     *
     * @return How long this session last.
     */
    @Override
    public float getScore() {
        return (System.currentTimeMillis() - SessionManager.getInstance().getCurrentSessionStartTime()) / 1000f;
    }
}
