/*
 * Contract for a supplier of a configuration map that accepts one change listener.
 */
package net.vallara.land.config;

import java.util.Map;

public interface ConfigSource {
    void setListener(ConfigChangeListener l);
    Map<String, ?> getConfigMap();
}
