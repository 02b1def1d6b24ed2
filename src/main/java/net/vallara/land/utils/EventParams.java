/*
 * Carries keyed values alongside a notification; each getter falls back to a default.
 */
package net.vallara.land.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values sent along with an EventCenter notification.
 */
public class EventParams {
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        // A missing key and a value of another type both give defaultValue.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
