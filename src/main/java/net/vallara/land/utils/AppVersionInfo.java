/*
 * Holds an app version code, an app version name and the OS version, and converts them to and from
 * a JSON object keyed appVersionCode, appVersion and osVersion.
 */
package net.vallara.land.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionInfo {
    private static String KEY_APP_VERSION_CODE = "appVersionCode";
    private static String KEY_APP_VERSION = "appVersion";
    private static String KEY_OS_VERSION = "osVersion";

    public int appVersionCode;
    public String appVersion;
    public String osVersion;

    /**
     * Returns null for null or empty input, malformed JSON, or a missing appVersion or osVersion.
     * A missing appVersionCode alone becomes -1, so {"appVersion":"1.2","osVersion":"13"} parses
     * with code -1.
     */
    public static AppVersionInfo parse(String jsonString) {
        AppVersionInfo info = null;

        if (TextUtils.isEmpty(jsonString)) {
            return info;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            AppVersionInfo parsed = new AppVersionInfo();
            parsed.appVersionCode = jsonObject.optInt(KEY_APP_VERSION_CODE, -1);
            parsed.appVersion = jsonObject.getString(KEY_APP_VERSION);
            parsed.osVersion = jsonObject.getString(KEY_OS_VERSION);
            // info is assigned only after every field is read, so no half-filled object is
            // returned.
            info = parsed;
        } catch (JSONException e) {
        }

        return info;
    }

    @Override
    public String toString() {
        String ret = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_APP_VERSION_CODE, appVersionCode);
            jsonObject.put(KEY_APP_VERSION, appVersion);
            jsonObject.put(KEY_OS_VERSION, osVersion);

            ret = jsonObject.toString();
        } catch (JSONException e) {
        }

        return ret;
    }
}
