/*
 * Process-wide entry point for configuration values. It reads from one ConfigSource, a file source
 * by default, and gives that source a listener that forwards each change to every entry in its own
 * listener list. Typed getters fetch the current map on every call and hand lookup and defaults to
 * MapUtils, so a source set with setSource applies from the next read.
 */
package net.vallara.land.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.land.utils.MapUtils;

public class ConfigManager {
    private ConfigSource source;
    /**
     * A copy-on-write list lets change notifications iterate while listeners are added or removed
     * on other threads.
     */
    private List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigManager getInstance() {
        // The holder class is initialised on the first call, so the instance and its config file
        // are created lazily and once, under the JVM's class-initialisation lock.
        return InstanceHolder.INSTANCE;
    }

    private ConfigManager() {
        source = new FileConfigSource("config.json");
        registerListener();
    }

    private void registerListener() {
        source.setListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                for (ConfigChangeListener l : listeners) {
                    l.onConfigChanged();
                }
            }
        });
    }

    public void setSource(ConfigSource source) {
        // The new source gets its own forwarding listener; the previous source keeps the one it
        // was given.
        this.source = source;
        registerListener();
    }

    public Map<String, ?> getConfigMap() {
        return source.getConfigMap();
    }

    public String getString(String... keys) {
        Map map = getConfigMap();
        return MapUtils.getString(map, keys);

    }

    public String getStringWithDefault(String defaultString, String... keys) {
        return MapUtils.getStringOrDefault(getConfigMap(), defaultString, keys);
    }

    public int getInt(int defaultInt, String... keys) {
        return MapUtils.getInt(getConfigMap(), defaultInt, keys);
    }

    public boolean getBoolean(boolean defaultValue, String ...keys){
        return MapUtils.getBoolean(getConfigMap(), defaultValue, keys);
    }

    private static class InstanceHolder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }
}
