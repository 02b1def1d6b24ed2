/*
 * Callback invoked after a configuration source reports that its values changed.
 */
package net.vallara.land.config;

public interface ConfigChangeListener {
    void onConfigChanged();
}
