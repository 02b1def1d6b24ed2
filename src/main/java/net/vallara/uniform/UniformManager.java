/*
 * Process-wide singleton that starts the app's modules in two calls that must come in order.
 * initialize, called from attachBaseContext, stores the context and config, sets up
 * HyperDataStore, migrates legacy preferences and registers shared providers. onAppCreate, called
 * from onCreate, starts launch tracking, GDPR, sessions and the optional modules chosen by
 * UniformConfig. Consent is synced at startup and again on every GDPR state change, and the
 * fetched unique ID is passed to each enabled module. Failures in the AP event, trident and H5
 * game calls are swallowed instead of stopping startup.
 */
package net.vallara.uniform;

import android.app.Application;
import android.content.Context;

import net.vallara.apevent.AcbAPEvent;
import net.vallara.h5game.AcbH5GameManager;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.extension.ExtensionManager;
import net.vallara.land.gdpr.GdprState;
import net.vallara.land.gdpr.GdprStateListener;
import net.vallara.land.gdpr.GdprStateManager;
import net.vallara.land.launch.LaunchInfoRegistry;
import net.vallara.land.notification.EventCenter;
import net.vallara.land.service.ServiceManager;
import net.vallara.land.session.SessionDispatcher;
import net.vallara.land.session.SessionInfo;
import net.vallara.land.session.SessionListener;
import net.vallara.land.utils.Logger;
import net.vallara.land.utils.AppInfo;
import net.vallara.trident.AcbAPTrident;
import net.vallara.uniform.appinfo.AutopilotBridge;
import net.vallara.uniform.analytics.StatsInitializer;
import net.vallara.uniform.appinfo.UniqueIdHelper;
import net.vallara.uniform.config.ConfigBridge;
import net.vallara.uniform.context.ContextProvider;
import net.vallara.uniform.extension.UniformExtension;
import net.vallara.uniform.gdpr.ConsentStateProvider;
import net.vallara.uniform.gdpr.ConsentSynchronizer;
import net.vallara.uniform.gdpr.GdprManager;
import net.vallara.uniform.info.AppInfoProvider;
import net.vallara.uniform.launch.LaunchInfoManager;
import net.vallara.uniform.defaults.DefaultImpl;
import net.vallara.uniform.session.SessionEventReceiver;
import net.vallara.uniform.session.SessionManager;
import com.tormerio.app.framework.AppManager;

public class UniformManager {

    private UniformConfig config;
    private Context appContext;

    private UniformManager() {
    }

    /**
     * The holder class loads on the first call, so the instance is created lazily and only once,
     * even when first calls happen concurrently.
     */
    public static UniformManager getInstance() {
        return InstanceHolder.instance;
    }

    public void initialize(Application application, String uuid, UniformConfig config) {
        appContext = application;
        // A null config falls back to the builder defaults. appContext is assigned first because
        // createDefaultConfig passes it to the builder.
        if (config == null) {
            config = createDefaultConfig();
        }
        this.config = config;

        // HyperStore
        if (config.isMultiProcess()) {
            HyperDataStore.initialize(appContext, HyperDataStore.ProcessMode.MULTI_PROCESS);
        } else {
            HyperDataStore.initialize(appContext, HyperDataStore.ProcessMode.SINGLE_PROCESS);
        }

        // Must follow HyperDataStore.initialize, because the migrator writes into stores created
        // from it.
        PreferenceMigrator.migrateLegacyPreferences(application);
        AppContextHolder.getInstance().setProvider(new ContextProvider());
        Logger.setContext(appContext);

        if (config.isIhsEnabled()) {
            // uuid is the key from UniformApplication.getAppKey.
            AppManager.getInstance().init(application, uuid, new AppInfoProvider());
        }
    }

    public void onAppCreate() {
        // appContext is set only by initialize, so this check catches startup that skipped it.
        if (appContext == null) {
            throw new RuntimeException("please call UniformApplication.getInstance().attachBaseContext in your application's attachBaseContext() first");
        }

        // LaunchInfo
        LaunchInfoManager launchInfoManager = new LaunchInfoManager();
        launchInfoManager.initialize(appContext);
        LaunchInfoRegistry.getInstance().register(launchInfoManager);

        Logger.debug("HSApplication", "Application onCreate start, process name = " + AppInfo.getProcessName(appContext));

        // GDPR
        if (config.isGdprEnabled()) {
            GdprManager.getInstance().init2(appContext);
            // ConsentStateProvider is registered only when GDPR is enabled. The listener added
            // further down is registered in every case.
            GdprStateManager.getInstance(appContext).addListener(ConsentStateProvider.getInstance());
        }
        // Session
        if (config.isSessionEnabled()) {
            SessionManager.getInstance().init((Application) appContext);
            SessionDispatcher.getInstance().addListener(new SessionEventReceiver(appContext));
            AutopilotBridge.enableManualSession(appContext);
        }
        // IHS
        if (config.isIhsEnabled()) {
            AppManager.getInstance().startServices();
            // Forwards session start and end to AppManager so its state follows the session
            // dispatcher.
            SessionDispatcher.getInstance().addListener(new SessionListener() {
                @Override
                public void onSessionStart(SessionInfo sessionInfo) {
                    AppManager.getInstance().onSessionStart();
                }

                @Override
                public void onSessionEnd(SessionInfo sessionInfo) {
                    AppManager.getInstance().onSessionEnd();
                }
            });
        }

        if (config.isApEventEnabled()) {
            try {
                AcbAPEvent.initialize((Application) appContext);
            } catch (Throwable e) {

            }
        }
        if (config.isTridentEnabled()) {
            try {
                // An instance is built before the static initialize call. Both share one try, so a
                // failure in either skips the rest without notice.
                new AcbAPTrident(appContext);
                AcbAPTrident.initialize((Application) appContext);
            } catch (Throwable e) {

            }
        }
        if (config.isStatsEnabled()) {
            StatsInitializer.initialize();
        }
        if (config.isH5GameEnabled()) {
            try {
                AcbH5GameManager.initialize(appContext);
            } catch (Throwable e) {

            }
        }

        // Runs once at startup with the current state. The listener below runs it again after each
        // change.
        ConsentSynchronizer.syncConsent(config, appContext);
        GdprStateManager.getInstance(appContext).addListener(new GdprStateListener() {
            @Override
            public void onGDPRStateChanged(GdprState oldState, GdprState newState) {
                Logger.debug("HSGDPR", "HSApplication onGDPRStateChanged oldState=" + oldState + " newState=" + newState + " process=" + AppInfo.getProcessName(appContext));

                // AppManager analytics are stopped on every state change, whatever the new state,
                // before consent is synced again.
                if (config.isIhsEnabled()) {
                    AppManager.getInstance().stopAnalytics();
                }

                ConsentSynchronizer.syncConsent(config, appContext);
            }
        });

        EventCenter.sendNotification("HS_APPLICATION_CREATED");

        ConfigManager.getInstance().setSource(new ConfigBridge());
        ExtensionManager.getInstance().setExtension(new UniformExtension());
        ServiceManager.getInstance().setImpl(new DefaultImpl());
        // The callback forwards the same ID to each module whose switch is on. Only the
        // AutopilotBridge call is unwrapped, so an error there propagates out of onResult.
        UniqueIdHelper.fetchUniqueId(appContext, new UniqueIdHelper.Callback() {
            @Override
            public void onResult(String uniqueId) {
                if (config.isApEventEnabled()) {
                    try {
                        AcbAPEvent.setCustomerUserId(uniqueId);
                    } catch (Throwable e) {

                    }
                }
                if (config.isCustomerIdEnabled()) {
                    AutopilotBridge.setCustomerUserId(appContext, uniqueId);
                }
                if (config.isTridentEnabled()) {
                    try {
                        new AcbAPTrident(appContext);
                        AcbAPTrident.setCustomerUserId(uniqueId);
                    } catch (Throwable e) {

                    }
                }
                if (config.isH5GameEnabled()) {
                    try {
                        AcbH5GameManager.setCustomerUserID(uniqueId);
                    } catch (Throwable e) {

                    }
                }
            }
        });
    }

    public Context getContext() {
        return appContext;
    }

    private UniformConfig createDefaultConfig() {
        return new UniformConfig.UniformConfigBuilder(appContext)
                .build();
    }

    private static class InstanceHolder {
        static UniformManager instance = new UniformManager();
    }

}
