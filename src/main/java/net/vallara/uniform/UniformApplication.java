/*
 * Base Application that wires startup into UniformManager in two phases. attachBaseContext stores
 * the static references and calls initialize. onCreate then calls onAppCreate, which throws if the
 * first phase has not run. Subclasses supply the key and configuration through getAppKey and
 * createConfig.
 */
package net.vallara.uniform;

import android.app.Application;
import android.content.Context;

import net.vallara.land.utils.Logger;
import net.vallara.land.utils.AppInfo;

public class UniformApplication extends Application {

    private static Context appContext;
    private static UniformApplication instance;
    public static boolean debugMode = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UniformApplication.appContext = this;
        UniformApplication.instance = this;

        // getAppKey and createConfig run here, before onCreate, so overrides must not rely on
        // anything set up in onCreate.
        UniformManager.getInstance().initialize(this, getAppKey(), createConfig(this));
        debugMode = Logger.isDebuggable();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        UniformManager.getInstance().onAppCreate();
    }

    public String getAppKey() {
        // The default key is empty. It reaches AppManager only when IHS is enabled.
        return "";
    }

    protected UniformConfig createConfig(Context context) {
        return new UniformConfig.UniformConfigBuilder(context)
                .build();
    }

    /**
     * 获取 Application Context。只有在调用 attachBaseContext() 之后，才能调用此方法。
     *
     * @return Application Context
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isMainProcess() {
        // instance stays null until attachBaseContext has run.
        return AppInfo.isMainProcess(instance);
    }
}
