/*
 * Builds a single config map by reading the local JSON from assets, merging the remote JSON over
 * it and swapping the finished map in at once. init must run first, because it sets the context
 * and file name that load, start and the getters use. start creates the updater once; each update
 * it reports reloads both files and then sends the changed and load-finished notifications. The
 * getters walk the current map by key path.
 */
package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.DataBundle;
import com.tormerio.remoteconfig.RemoteConfigUpdater;

import net.vallara.land.utils.Logger;
import net.vallara.land.utils.MapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The framework config: the app's local config (assets/config.json) with the remote config laid
 * over it. The remote config is the file named at init, read from files/ once downloaded and from
 * assets until then; start() keeps it fresh from the URL at libCommons.RemoteConfig.URL.
 */
public class ConfigManager {

    public static final String NOTIFICATION_CONFIG_CHANGED = "hs.commons.config.CONFIG_CHANGED";
    public static final String NOTIFICATION_CONFIG_LOAD_FINISHED = "hs.commons.config.CONFIG_LOAD_FINISHED";

    private static final String LOCAL_CONFIG_FILE = "config.json";
    private static final String TAG = "ConfigManager";

    private static final ConfigManager instance = new ConfigManager();

    private Context context;
    private String remoteFileName;
    /**
     * Volatile, so a map swapped in by load on one thread is seen by readers on another.
     */
    private volatile Map<String, Object> config = new HashMap<>();
    private RemoteConfigUpdater updater;

    public static ConfigManager getInstance() {
        return instance;
    }

    private ConfigManager() {
    }

    public void init(Context context, String remoteFileName) {
        this.context = context;
        this.remoteFileName = remoteFileName;
        load();
    }

    public void start() {
        String url = getString("libCommons", "RemoteConfig", "URL");
        // The URL comes from the config that init loaded. With no URL, or with an updater already
        // present, start does nothing, so repeated calls create only one updater.
        if (url == null || url.isEmpty() || updater != null) {
            return;
        }
        updater = new RemoteConfigUpdater(context, remoteFileName, url, getDownloadedFile().getPath());
        updater.setUpdateListener(new RemoteConfigUpdater.UpdateListener() {
            @Override
            public void onUpdated(RemoteConfigUpdater updater) {
                // Reloads before notifying, so CONFIG_CHANGED observers already read the new
                // values.
                load();
                NotificationCenter.sendNotification(NOTIFICATION_CONFIG_CHANGED);
                DataBundle result = new DataBundle();
                result.putBoolean("hs.IS_SUCCESS", true);
                NotificationCenter.sendNotification(NOTIFICATION_CONFIG_LOAD_FINISHED, result);
            }
        });
        updater.start();
    }

    /**
     * Asks the updater for the remote config now; it still keeps to its update interval.
     */
    public void fetch() {
        if (updater != null) {
            updater.start();
        }
    }

    public Map<String, ?> getAll() {
        return config;
    }

    public String getString(String... path) {
        return MapUtils.getString(config, path);
    }

    public int getInt(int defaultValue, String... path) {
        return MapUtils.getInt(config, defaultValue, path);
    }

    /**
     * The list at the path, or null when there is none.
     */
    public List getList(String... path) {
        // Each step goes down only into a map, and a missing key or a non-map yields null. For
        // example, path ("a","b") over {"a":[1]} gives null, and an empty path gives null because
        // the whole config is a map, not a list.
        Object value = config;
        for (String key : path) {
            value = value instanceof Map ? ((Map) value).get(key) : null;
        }
        return value instanceof List ? (List) value : null;
    }

    private File getDownloadedFile() {
        return new File(context.getFilesDir(), remoteFileName);
    }

    private void load() {
        Map<String, Object> merged = readJson(LOCAL_CONFIG_FILE, false);
        File downloaded = getDownloadedFile();
        // Once a downloaded copy exists, the assets copy of the remote file is ignored. A missing
        // or unreadable file comes back as an empty map, which leaves the local config unchanged.
        merge(merged, downloaded.exists() ? readJson(downloaded.getPath(), true) : readJson(remoteFileName, false));
        config = merged;
    }

    private Map<String, Object> readJson(String name, boolean isFile) {
        // The stream is closed even when parsing fails. The bytes are decoded as UTF-8 only after
        // all of them are read, so a character split across two 4096-byte reads still decodes
        // whole.
        try (InputStream in = isFile ? new FileInputStream(name) : context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return toMap(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "Read config failed for " + name + ": " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Values from the overlay replace those in the base, except that two maps are merged key by key.
     */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> base, Map<String, Object> overlay) {
        for (Map.Entry<String, Object> entry : overlay.entrySet()) {
            Object old = base.get(entry.getKey());
            // For example, base {"A":{"x":1,"y":2}} with overlay {"A":{"y":3}} gives
            // {"A":{"x":1,"y":3}}, while a list or scalar in the overlay replaces the base value
            // outright.
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                base.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * JSONObject and JSONArray values become HashMap and ArrayList recursively; any other value is
     * kept exactly as the parser returned it.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
