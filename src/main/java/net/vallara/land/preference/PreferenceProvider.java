/*
 * Answers content-provider call requests by mapping each method name to one SharedPreferences read
 * or write on the named private file. Reads return a new Bundle holding the value; writes return
 * an empty one. The row-based provider operations do nothing, so call is the only way data moves
 * through this provider.
 */
package net.vallara.land.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Serves PreferenceHelper's inter-process calls, so one process reads and writes each preference
 * file: the request names the file (EXTRA_FILE_NAME), key (EXTRA_KEY) and the default or new
 * value; a read answers under EXTRA_VALUE.
 */
public class PreferenceProvider extends ContentProvider {

    /**
     * Derived from the package name, so two apps carrying this code get distinct authorities;
     * package a.b gives a.b.land.preference.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".land.preference";
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, since the preference file is opened anew on each call.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Extras must be non-null, or this line throws; the file name it carries picks which
        // preference file every branch below uses.
        SharedPreferences prefs = getContext().getSharedPreferences(extras.getString("EXTRA_FILE_NAME"),
                Context.MODE_PRIVATE);
        String key = extras.getString("EXTRA_KEY");
        Bundle output = new Bundle();
        switch (method) {
            case "METHOD_CONTAINS":
                output.putBoolean("EXTRA_VALUE", prefs.contains(key));
                break;
            // Each read falls back to EXTRA_DEFAULT_VALUE when the key is absent; if the caller
            // sent no default, Bundle's getters give 0, false or null, so a missing key and a
            // missing default answer 0 here.
            case "METHOD_GET_INT":
                output.putInt("EXTRA_VALUE", prefs.getInt(key, extras.getInt("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_STRING":
                output.putString("EXTRA_VALUE", prefs.getString(key, extras.getString("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_LONG":
                output.putLong("EXTRA_VALUE", prefs.getLong(key, extras.getLong("EXTRA_DEFAULT_VALUE")));
                break;
            case "METHOD_GET_BOOLEAN":
                output.putBoolean("EXTRA_VALUE", prefs.getBoolean(key, extras.getBoolean("EXTRA_DEFAULT_VALUE")));
                break;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read through this provider right after sees the new value; the
            // Bundle returned for any put stays empty.
            case "METHOD_PUT_STRING":
                prefs.edit().putString(key, extras.getString("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_INT":
                prefs.edit().putInt(key, extras.getInt("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_LONG":
                prefs.edit().putLong(key, extras.getLong("EXTRA_VALUE")).apply();
                break;
            case "METHOD_PUT_BOOLEAN":
                prefs.edit().putBoolean(key, extras.getBoolean("EXTRA_VALUE")).apply();
                break;
            default:
                // Unknown method names go to ContentProvider's default, which returns null, the
                // same result ProviderClient gives when a call fails.
                return super.call(method, arg, extras);
        }
        return output;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Row-based access is not served; callers reach the preferences only through call.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
