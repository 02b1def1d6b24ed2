package com.tormerio.commons.utils;

import android.os.Bundle;

/**
 * Payload handed to NotificationObserver with a notification; an empty bundle when the sender
 * gives none.
 */
public class DataBundle {

    private final Bundle values;

    public DataBundle() {
        this(new Bundle());
    }

    public DataBundle(Bundle values) {
        this.values = values != null ? values : new Bundle();
    }

    public void putBoolean(String key, boolean value) {
        values.putBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.getBoolean(key, defaultValue);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
