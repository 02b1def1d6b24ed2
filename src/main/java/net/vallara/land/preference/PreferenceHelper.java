/*
 * Gives typed get, put and contains access to a SharedPreferences file, and routes calls on the
 * package's default preference file through a content-provider call so that other processes share
 * the same values. Each plain method (getInt, putString and so on) reads the static
 * interProcessEnabled flag and the file name. For "<package>_preferences" it hands off to the
 * matching InterProcess method, which packs file name, key and value or default into a Bundle and
 * calls ProviderClient.call on the PreferenceProvider authority. Any other file goes straight to
 * the local SharedPreferences. In debuggable builds checkUsage records each file's first access
 * mode and throws if a later call uses the other mode.
 */
package net.vallara.land.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

public class PreferenceHelper {
    private static final String TAG = "HSPreferenceHelper";

    // When set, the default preference file is accessed through PreferenceProvider
    private static boolean interProcessEnabled = true;
    // Remembers per file whether it was accessed inter-process, to catch mixed usage in debug builds
    private static Map<String, Boolean> usageByFile = new HashMap<>();

    /**
     * Opened once at construction. It is read and written only by the Local helpers, which run
     * when routing picks local access or when inter-process access is turned off.
     */
    private SharedPreferences sharedPrefs;

    /**
     * Compared with packageName + "_preferences" on each routed call to choose inter-process
     * access, and sent to the provider as EXTRA_FILE_NAME.
     */
    private String fileName;
    private String packageName;

    /**
     * Application context taken from the context passed in, used to look up the provider authority
     * and to make every provider call.
     */
    private Context appContext;

    // User should not instantiate this helper manually.
    // All usages should be able to converge to this single instance.
    private PreferenceHelper(Context context) {
        // The default name matches the one the routing checks for: package "p" gives file
        // "p_preferences". The singleton built through this constructor therefore takes the
        // inter-process path while that is enabled.
        this(context, context.getPackageName() + "_preferences");
    }

    /**
     * Opens the named file in MODE_PRIVATE and keeps the package name for the routing comparison.
     */
    private PreferenceHelper(Context context, String fileName) {
        this.fileName = fileName;
        packageName = context.getPackageName();
        appContext = context.getApplicationContext();
        sharedPrefs = context.getSharedPreferences(this.fileName,
                Context.MODE_PRIVATE);
    }

    /**
     * The holder class delays construction until getInstance first runs, and JVM class
     * initialization builds the instance exactly once. AppContextHolder must return a non-null
     * context by then, or getPackageName throws.
     */
    private static class InstanceHolder {
        private static final PreferenceHelper instance = new PreferenceHelper(
                AppContextHolder.getInstance().getContext());
    }

    public static PreferenceHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Does nothing unless Logger reports a debuggable build. The first call for a file records its
     * mode, and a later call in the other mode throws. For example, once putString has recorded a
     * non-default file as local, putStringInterProcess on it throws "should use putString()
     * instead".
     */
    private static void checkUsage(String fileName, boolean interProcess, String message) {
        if (!Logger.isDebuggable()) {
            return;
        }
        Boolean previous = usageByFile.get(fileName);
        if (previous == null) {
            usageByFile.put(fileName, interProcess ? Boolean.TRUE : Boolean.FALSE);
            return;
        }
        if (previous.booleanValue() != interProcess) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Routing that every plain accessor repeats: the default file goes inter-process; other files
     * first record local use through checkUsage and then act locally. With inter-process access
     * off, every file acts locally and no usage check runs.
     */
    public boolean contains(String key) {

        if (interProcessEnabled) {
            if (fileName.equals(packageName + "_preferences"))
                return containsInterProcess(key);
            else {
                checkUsage(fileName, false,
                        "should use containsInterProcess() instead");
                return containsLocal(key);
            }
        } else {
            return containsLocal(key);
        }
    }

    private boolean containsLocal(String key) {
        return sharedPrefs.contains(key);
    }

    /**
     * Asks the provider whether the key exists in fileName. When inter-process access is off, it
     * checks the local file instead and skips the usage check.
     */
    public boolean containsInterProcess(String key) {
        if (!interProcessEnabled) {
            return containsLocal(key);
        }

        checkUsage(fileName, true,
                "should use contains() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);

        String authority = PreferenceProvider.getAuthority(appContext);
        // The method string picks the provider operation, and the request carries only
        // EXTRA_FILE_NAME and EXTRA_KEY because contains needs no default.
        Bundle output = ProviderClient.call(appContext, authority,
                "METHOD_CONTAINS", null, input);

        if (output != null) {
            // A missing entry reads as false, as does a failed call.
            return output.getBoolean("EXTRA_VALUE");
        } else {
            return false;
        }
    }

    public int getInt(String key, int defaultValue) {

        if (interProcessEnabled) {
            // Auto decide whether to use InnerProcess functions
            if (fileName.equals(packageName + "_preferences"))
                return getIntInterProcess(key, defaultValue);
            else {
                checkUsage(fileName, false,
                        "should use getIntInterProcess() instead");
                return getIntLocal(key, defaultValue);
            }
        } else {
            return getIntLocal(key, defaultValue);
        }
    }

    private int getIntLocal(String key, int defaultValue) {
        return sharedPrefs.getInt(key, defaultValue);
    }

    /**
     * Sends the caller's default along with the key. A null reply returns that default, and so
     * does a reply that lacks EXTRA_VALUE, through Bundle.getInt's fallback.
     */
    public int getIntInterProcess(String key, int defaultValue) {
        if (!interProcessEnabled) {
            return getIntLocal(key, defaultValue);
        }

        // The debug line is written only when the current thread's looper is the main looper, so
        // inter-process reads made on the main thread show up in logs.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "getIntInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        // The usage check runs before the request is built, so in a debug build a mixed-mode call
        // throws before it reaches the provider.
        checkUsage(fileName, true,
                "should use getInt() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putInt("EXTRA_DEFAULT_VALUE", defaultValue);

        String authority = PreferenceProvider.getAuthority(appContext);
        Bundle output = ProviderClient.call(appContext, authority,
                "METHOD_GET_INT", null, input);

        if (output == null) {
            return defaultValue;
        } else {
            return output.getInt("EXTRA_VALUE", defaultValue);
        }
    }

    public String getString(String key, String defaultValue) {

        if (interProcessEnabled) {
            if (fileName.equals(packageName + "_preferences"))
                // Auto decide whether to use InnerProcess functions
                return getStringInterProcess(key, defaultValue);
            else {
                checkUsage(fileName, false,
                        "should use getStringInterProcess() instead");
                return getStringLocal(key, defaultValue);
            }
        } else {
            return getStringLocal(key, defaultValue);
        }
    }

    private String getStringLocal(String key, String defaultValue) {
        return sharedPrefs.getString(key, defaultValue);
    }

    /**
     * Bundle.getString with a default returns that default when EXTRA_VALUE is missing or maps to
     * null, so a stored null reads back as the default.
     */
    public String getStringInterProcess(String key, String defaultValue) {
        if (!interProcessEnabled) {
            return getStringLocal(key, defaultValue);
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "getStringInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use getString() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putString("EXTRA_DEFAULT_VALUE", defaultValue);

        String authority = PreferenceProvider.getAuthority(appContext);
        Bundle output = ProviderClient.call(appContext, authority,
                "METHOD_GET_STRING", null, input);

        if (output == null) {
            return defaultValue;
        } else {
            return output.getString("EXTRA_VALUE",
                    defaultValue);
        }
    }

    public long getLong(String key, long defaultValue) {

        if (interProcessEnabled) {
            if (fileName.equals(packageName + "_preferences"))
                // Auto decide whether to use InnerProcess functions
                return getLongInterProcess(key, defaultValue);
            else {
                checkUsage(fileName, false,
                        "should use getLongInterProcess() instead");
                return getLongLocal(key, defaultValue);
            }
        } else {
            return getLongLocal(key, defaultValue);
        }
    }

    private long getLongLocal(String key, long defaultValue) {
        return sharedPrefs.getLong(key, defaultValue);
    }

    /**
     * Same flow as getIntInterProcess, with the default and the reply carried as longs.
     */
    public long getLongInterProcess(String key, long defaultValue) {
        if (!interProcessEnabled) {
            return getLongLocal(key, defaultValue);
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "getLongInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use getLong() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putLong("EXTRA_DEFAULT_VALUE", defaultValue);

        String authority = PreferenceProvider.getAuthority(appContext);
        Bundle output = ProviderClient.call(appContext, authority,
                "METHOD_GET_LONG", null, input);

        if (output == null) {
            return defaultValue;
        } else {
            return output
                    .getLong("EXTRA_VALUE", defaultValue);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {

        if (interProcessEnabled) {
            // Auto decide whether to use InnerProcess functions
            if (fileName.equals(packageName + "_preferences"))
                return getBooleanInterProcess(key, defaultValue);
            else {
                checkUsage(fileName, false,
                        "should use getBooleanInterProcess() instead");
                return getBooleanLocal(key, defaultValue);
            }
        } else {
            return getBooleanLocal(key, defaultValue);
        }
    }

    private boolean getBooleanLocal(String key, boolean defaultValue) {
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Same flow as getIntInterProcess, with booleans. A null reply or a missing EXTRA_VALUE yields
     * defaultValue.
     */
    public boolean getBooleanInterProcess(String key, boolean defaultValue) {
        if (!interProcessEnabled) {
            return getBooleanLocal(key, defaultValue);
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "getBooleanInnerProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use getBoolean() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putBoolean("EXTRA_DEFAULT_VALUE", defaultValue);

        String authority = PreferenceProvider.getAuthority(appContext);
        Bundle output = ProviderClient.call(appContext, authority,
                "METHOD_GET_BOOLEAN", null, input);
        if (output == null) {
            return defaultValue;
        } else {
            return output.getBoolean("EXTRA_VALUE",
                    defaultValue);
        }
    }

    /**
     * Writes follow the same routing as reads, so a file's reads and writes always share one mode
     * and checkUsage never fires between them.
     */
    public void putString(String key, String value) {

        if (interProcessEnabled) {
            // Auto decide whether to use InnerProcess functions
            if (fileName.equals(packageName + "_preferences"))
                putStringInterProcess(key, value);
            else {
                checkUsage(fileName, false,
                        "should use putStringInterProcess() instead");
                putStringLocal(key, value);
            }
        } else {
            putStringLocal(key, value);
        }
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a local
     * read right after this sees the new value.
     */
    private void putStringLocal(String key, String value) {
        sharedPrefs.edit().putString(key, value).apply();
    }

    /**
     * The provider's reply is discarded, so the caller gets no sign of whether the write landed.
     * With inter-process access off, the write goes to the local file and returns.
     */
    public void putStringInterProcess(String key, String value) {
        if (!interProcessEnabled) {
            putStringLocal(key, value);
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "putStringInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use putString() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        // The value travels under EXTRA_VALUE, the same key that get replies use for the stored
        // value.
        input.putString("EXTRA_VALUE", value);

        String authority = PreferenceProvider.getAuthority(appContext);
        ProviderClient.call(appContext, authority,
                "METHOD_PUT_STRING", null, input);
    }

    public void putInt(String key, int value) {

        if (interProcessEnabled) {
            // Auto decide whether to use InnerProcess functions
            if (fileName.equals(packageName + "_preferences"))
                putIntInterProcess(key, value);
            else {
                checkUsage(fileName, false,
                        "should use putIntInterProcess() instead");
                putIntLocal(key, value);
            }
        } else {
            putIntLocal(key, value);
        }
    }

    private void putIntLocal(String key, int value) {
        sharedPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Same write flow as putStringInterProcess, with the value stored as an int.
     */
    public void putIntInterProcess(String key, int value) {
        if (!interProcessEnabled) {
            putIntLocal(key, value);
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "putIntInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use putInt() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putInt("EXTRA_VALUE", value);

        String authority = PreferenceProvider.getAuthority(appContext);
        ProviderClient.call(appContext, authority,
                "METHOD_PUT_INT", null, input);
    }

    public void putLong(String key, long value) {

        if (interProcessEnabled) {
            // Auto decide whether to use InnerProcess functions
            if (fileName.equals(packageName + "_preferences"))
                putLongInterProcess(key, value);
            else {
                checkUsage(fileName, false,
                        "should use putLongInterProcess() instead");
                putLongLocal(key, value);
            }
        } else {
            putLongLocal(key, value);
        }
    }

    private void putLongLocal(String key, long value) {
        sharedPrefs.edit().putLong(key, value).apply();
    }

    /**
     * Same write flow as putStringInterProcess, with the value stored as a long.
     */
    public void putLongInterProcess(String key, long value) {
        if (!interProcessEnabled) {
            putLongLocal(key, value);
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "putLongInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use putLong() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putLong("EXTRA_VALUE", value);

        String authority = PreferenceProvider.getAuthority(appContext);
        ProviderClient.call(appContext, authority,
                "METHOD_PUT_LONG", null, input);
    }

    public void putBoolean(String key, boolean value) {

        if (interProcessEnabled) {
            // Auto decide whether to use InnerProcess functions
            if (fileName.equals(packageName + "_preferences"))
                putBooleanInterProcess(key, value);
            else {
                checkUsage(fileName, false,
                        "should use putBooleanInterProcess() instead");
                putBooleanLocal(key, value);
            }
        } else {
            putBooleanLocal(key, value);
        }
    }

    private void putBooleanLocal(String key, boolean value) {
        sharedPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Same write flow as putStringInterProcess, with the value stored as a boolean.
     */
    public void putBooleanInterProcess(String key, boolean value) {
        if (!interProcessEnabled) {
            putBooleanLocal(key, value);
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.debug(TAG, "putBooleanInterProcess FileName = " + fileName
                    + " : Key =  " + key);
        }

        checkUsage(fileName, true,
                "should use putBoolean() instead");

        Bundle input = new Bundle();
        input.putString("EXTRA_FILE_NAME", fileName);
        input.putString("EXTRA_KEY", key);
        input.putBoolean("EXTRA_VALUE", value);

        String authority = PreferenceProvider.getAuthority(appContext);
        ProviderClient.call(appContext, authority,
                "METHOD_PUT_BOOLEAN", null, input);
    }

}
