package net.vallara.land.plugin;

/**
 * Implementation the host hands to ServiceManager.
 */
public interface LandPlugin {
}
