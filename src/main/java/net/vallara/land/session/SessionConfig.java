package net.vallara.land.session;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.land.config.ConfigManager;

/**
 * Session settings from the config: the activity class names that neither start nor end a
 * session, listed under System/SessionConfig/Blacklist.
 */
public class SessionConfig {
    private static final String[] BLACKLIST_PATH = {"System", "SessionConfig", "Blacklist"};

    private final List<SessionConfigListener> listeners = new CopyOnWriteArrayList<>();

    private SessionConfig() {
    }

    public static SessionConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Read from the current config on each call; empty when the list is missing.
     */
    public Set<String> getBlacklist() {
        Set<String> blacklist = new HashSet<>();
        Object value = ConfigManager.getInstance().getConfigMap();
        for (String key : BLACKLIST_PATH) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        if (value instanceof List) {
            for (Object name : (List<?>) value) {
                blacklist.add(String.valueOf(name));
            }
        }
        return blacklist;
    }

    public void addListener(SessionConfigListener listener) {
        listeners.add(listener);
    }

    private static class InstanceHolder {
        private static final SessionConfig INSTANCE = new SessionConfig();
    }
}
