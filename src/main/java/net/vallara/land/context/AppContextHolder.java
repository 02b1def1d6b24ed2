package net.vallara.land.context;

import android.content.Context;

/**
 * Hands out the application context through the supplier the host installs at start-up
 * (UniformManager sets it); before that every getter returns null.
 */
public class AppContextHolder {
    private ContextSupplier provider;

    public static AppContextHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setProvider(ContextSupplier provider) {
        this.provider = provider;
    }

    public Context getContext() {
        return provider == null ? null : provider.getContext();
    }

    public Context getAppContext() {
        Context context = getContext();
        return context == null ? null : context.getApplicationContext();
    }

    private static class InstanceHolder {
        private static final AppContextHolder INSTANCE = new AppContextHolder();
    }
}
