/*
 * Keeps values of mixed types under one key space in a concurrent map, so a putBoolean overwrites
 * an int stored under the same key.
 */
package net.vallara.hyperdata;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key-value store that lives in this process's memory only.
 */
public class MemoryStore {
    /**
     * ConcurrentHashMap rejects null keys, so a null key throws NullPointerException.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    MemoryStore() {
    }

    /**
     * Each getter returns the default when the key is missing or holds another type.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    /**
     * Types are not converted: after putInt("n", 5), getLong("n", -1) returns -1 because an
     * Integer is not a Long.
     */
    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    /**
     * A copy of the stored map, empty when none is stored; changes reach the store only through
     * putMap.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getMap(String key) {
        Object value = values.get(key);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<String, String>();
    }

    public void putMap(String key, Map<String, String> map) {
        // Stores a copy, so later changes to the caller's map do not reach the store.
        values.put(key, new HashMap<>(map));
    }
}
