/*
 * Pairs one SharedPreferences source with one HyperStore destination and copies single keys
 * between them by type. Each copy first checks contains, so a missing key leaves the store
 * untouched instead of writing the getter's fallback value. A key saved under another type makes
 * the SharedPreferences getter throw ClassCastException, which is not caught here and ends the
 * whole migration run.
 */
package net.vallara.uniform;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;

class SharedPrefsMigrator {

    private final SharedPreferences prefs;
    private HyperStore hyperDataStore;

    SharedPrefsMigrator(Context context, String storeName) {
        // reads from the app's default shared preferences file
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        hyperDataStore = HyperDataStore.createStore(storeName);
    }

    /**
     * Reads the named file prefsName instead of the default one. The destination is still chosen
     * by storeName.
     */
    SharedPrefsMigrator(Context context, String prefsName, String storeName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        hyperDataStore = HyperDataStore.createStore (storeName);
    }

    void copyString(String key) {
        if (prefs.contains(key)) {
            hyperDataStore.putString(key, prefs.getString(key, ""));
        }
    }

    void copyLong(String key) {
        if (prefs.contains(key)) {
            hyperDataStore.putLong(key, prefs.getLong(key, 0L));
        }
    }

    void copyInt(String key) {
        if (prefs.contains(key)) {
            hyperDataStore.putInt(key, prefs.getInt(key, 0));
        }
    }

    void copyBoolean(String key) {
        if (prefs.contains(key)) {
            hyperDataStore.putBoolean(key, prefs.getBoolean(key, false));
        }
    }

    void copyFloat(String key) {
        if (prefs.contains(key)) {
            hyperDataStore.putFloat(key, prefs.getFloat(key, 0));
        }
    }
}
