/*
 * Keeps the one listener a source may have and lets subclasses notify it.
 */
package net.vallara.land.config;

public abstract class ConfigSourceBase implements ConfigSource {
    private ConfigChangeListener listener = null;

    @Override
    public void setListener(ConfigChangeListener listener) {
        // Replaces any earlier listener, so only the latest is notified.
        this.listener = listener;
    }

    protected void notifyListener() {
        // Does nothing until a listener is set.
        if (listener != null) {
            listener.onConfigChanged();
        }
    }
}
