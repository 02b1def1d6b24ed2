/*
 * Single process-wide holder for the host's LandPlugin, created lazily by the nested holder class
 * on first getInstance.
 */
package net.vallara.land.service;

import net.vallara.land.plugin.LandPlugin;

/**
 * Holds the LandPlugin implementation the host sets at start-up.
 */
public class ServiceManager {
    private LandPlugin impl;

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setImpl(LandPlugin impl) {
        // A later call replaces the earlier implementation.
        this.impl = impl;
    }

    private static class InstanceHolder {
        private static final ServiceManager INSTANCE = new ServiceManager();
    }
}
