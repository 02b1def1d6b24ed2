package net.vallara.hyperdata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Key-value store kept as one JSON object in files/mmkv/&lt;name&gt;. Every read loads the file and
 * every write replaces it, so stores over the same name, in any process, see the same values.
 */
public class HyperStore {
    private static final Object lock = new Object();

    private final File file;

    HyperStore(Context context, String name) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        file = new File(dir, name);
        // The file exists from the first open on; PreferenceMigrator reads that as "migrated".
        synchronized (lock) {
            if (!file.exists()) {
                save(new JSONObject());
            }
        }
    }

    public String getString(String key, String defaultValue) {
        return load().optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return load().optInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return load().optLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return (float) load().optDouble(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return load().optBoolean(key, defaultValue);
    }

    public boolean contains(String key) {
        return load().has(key);
    }

    public void putString(String key, String value) {
        write(key, value);
    }

    public void putInt(String key, int value) {
        write(key, value);
    }

    public void putLong(String key, long value) {
        write(key, value);
    }

    public void putFloat(String key, float value) {
        write(key, (double) value);
    }

    public void putBoolean(String key, boolean value) {
        write(key, value);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, long value) {
        putLong(key, value);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void remove(String key) {
        write(key, null);
    }

    /**
     * A null value removes the key.
     */
    private void write(String key, Object value) {
        synchronized (lock) {
            // The file lock keeps other processes out; closing the stream releases it.
            try (FileOutputStream lockOut = new FileOutputStream(file.getPath() + ".lock", true)) {
                lockOut.getChannel().lock();
                JSONObject values = load();
                try {
                    values.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                save(values);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing or unreadable file reads as an empty store.
     */
    private JSONObject load() {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(data, 0, read, "UTF-8"));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Writes a temporary file and renames it over the store, so a reader never sees half a file.
     */
    private void save(JSONObject values) {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(values.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }
}
