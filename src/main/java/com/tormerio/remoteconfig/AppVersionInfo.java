/*
 * Holds an app version code, version name and OS version, parsed from and written to JSON under
 * the same three keys.
 */
package com.tormerio.remoteconfig;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionInfo {
    public int versionCode;
    public String appVersion;
    public String osVersion;
    private static String versionCodeKey = "appVersionCode";
    private static String appVersionKey = "appVersion";
    private static String osVersionKey = "osVersion";
    public static AppVersionInfo fromJson(String json) {
        // Returns null for a null or empty string, malformed JSON, or a missing appVersion or
        // osVersion, since getString throws JSONException; a missing appVersionCode becomes -1.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                AppVersionInfo result = new AppVersionInfo();
                result.versionCode = jsonObject.optInt(versionCodeKey,-1);
                result.appVersion= jsonObject.getString(appVersionKey);
                result.osVersion = jsonObject.getString(osVersionKey);
                return result;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Stays empty if building the JSON fails; a null string field is left out of the output,
        // so fromJson would then return null.
        String ret = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(versionCodeKey, versionCode);
            jsonObject.put(appVersionKey, appVersion);
            jsonObject.put(osVersionKey, osVersion);
            ret = jsonObject.toString();
        } catch (JSONException e) {
        }
        return ret;
    }

}
