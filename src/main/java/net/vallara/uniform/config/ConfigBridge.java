/*
 * Relays the config-changed and load-finished notifications from NotificationCenter to the land
 * EventCenter, and serves ConfigManager's full map as this config source. Observers are registered
 * per constructed instance, so each instance relays every event again.
 */
package net.vallara.uniform.config;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.notification.NotificationCenter;

import java.util.Map;

import net.vallara.land.config.ConfigSourceBase;

/**
 * Bridge remote config of framework to land config.
 */
public class ConfigBridge extends ConfigSourceBase {

    public ConfigBridge() {
        super();

        // Listeners of this source are notified before the event is rebroadcast under the same
        // name.
        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", new com.tormerio.commons.notification.NotificationObserver() {
            @Override
            public void onReceive(String key, com.tormerio.commons.utils.DataBundle eventArgs) {
                notifyListener();
                net.vallara.land.notification.EventCenter.sendNotification("hs.commons.config.CONFIG_CHANGED");
            }
        });

        NotificationCenter.addObserver("hs.commons.config.CONFIG_LOAD_FINISHED", new com.tormerio.commons.notification.NotificationObserver() {
            @Override
            public void onReceive(String key, com.tormerio.commons.utils.DataBundle eventArgs) {
                // Only the two flags are copied into the new EventParams; a flag missing from the
                // source arrives as false.
                net.vallara.land.utils.EventParams copyArg = new net.vallara.land.utils.EventParams();
                copyArg.putBoolean("hs.IS_SUCCESS", eventArgs.getBoolean("hs.IS_SUCCESS", false));
                copyArg.putBoolean("EXTRA_CONFIG_PERMANENT", eventArgs.getBoolean("EXTRA_CONFIG_PERMANENT", false));
                net.vallara.land.notification.EventCenter.sendNotification("hs.commons.config.CONFIG_LOAD_FINISHED", copyArg);
            }

        });
    }

    @Override
    public Map<String, ?> getConfigMap() {
        return ConfigManager.getInstance().getAll();
    }
}
