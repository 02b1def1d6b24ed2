/*
 * Tracks first, previous and current launch records, persisting the first and latest as JSON
 * strings in the <package>_launch_info preferences. initialize must run before the getters, which
 * return null until then. It first migrates old values once from the default preferences, then
 * repairs a missing record by copying the other, then builds the current record numbered one past
 * the last. After initialize, getLastLaunchInfo returns the previous launch while storage already
 * holds the current one as last. The exception is the very first launch, when all three are the
 * same record.
 */
package net.vallara.uniform.launch;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import net.vallara.land.launch.LaunchInfo;
import net.vallara.land.launch.LaunchInfoSource;
import net.vallara.land.utils.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager of launch info.
 */
public class LaunchInfoManager implements LaunchInfoSource {
    private static String launchIdKey = "launchId";
    private static String appVersionCodeKey = "appVersionCode";
    private static String appVersionKey = "appVersion";
    private static String osVersionKey = "osVersion";

    private LaunchInfo firstInfo;
    private LaunchInfo lastInfo;
    private LaunchInfo currentInfo;

    public void initialize(Context context) {
        SharedPreferences launchInfoPersistence = context.getSharedPreferences(context.getPackageName() + "_launch_info", Context.MODE_PRIVATE);
        // The flag file marks the migration done. It is created after copying, and if creation
        // fails the migration simply repeats on the next start.
        File updateFlag = new File(context.getFilesDir(), "launchinfoupdateflag");
        if (!updateFlag.exists()) {
            SharedPreferences basePref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences launchInfoPref = context.getSharedPreferences(context.getPackageName() + "_launch_info", Context.MODE_PRIVATE);
            String firstJson = basePref.getString("hs.app.application.first_launch_info", null);
            // Existing values are kept. When the old value is null, putString(null) acts as remove
            // on a key that is already absent, and commit finishes synchronously before the reads
            // below.
            if (!launchInfoPref.contains("hs.app.application.first_launch_info")) {
                launchInfoPref.edit().putString("hs.app.application.first_launch_info", firstJson).commit();
            }
            String lastJson = basePref.getString("hs.app.application.last_launch_info", null);
            if (!launchInfoPref.contains("hs.app.application.last_launch_info")) {
                launchInfoPref.edit().putString("hs.app.application.last_launch_info", lastJson).commit();
            }
            try {
                updateFlag.createNewFile();
            } catch (Exception e) {
            }
        }

        firstInfo = parseLaunchInfo(launchInfoPersistence.getString("hs.app.application.first_launch_info", null));
        lastInfo = parseLaunchInfo(launchInfoPersistence.getString("hs.app.application.last_launch_info", null));
        // After these two branches, first and last are either both null or both set, so one of the
        // branches below always assigns a launchId.
        if (null == firstInfo && null != lastInfo) {
            firstInfo = lastInfo;
            launchInfoPersistence.edit().putString("hs.app.application.first_launch_info", firstInfo.toString()).apply();
        } else if (null != firstInfo && null == lastInfo) {
            lastInfo = firstInfo;
            launchInfoPersistence.edit().putString("hs.app.application.last_launch_info", lastInfo.toString()).apply();
        }

        currentInfo = new LaunchInfo();
        currentInfo.appVersionCode = AppInfo.getVersionCode(context);
        currentInfo.appVersion = AppInfo.getVersionName(context);
        currentInfo.osVersion = AppInfo.getOsVersion();

        // On the first launch ever, the ID is 1 and the current record also becomes first and
        // last.
        if (null == firstInfo && null == lastInfo) {
            currentInfo.launchId = 1;
            launchInfoPersistence.edit().putString("hs.app.application.last_launch_info", currentInfo.toString()).apply();
            firstInfo = currentInfo;
            launchInfoPersistence.edit().putString("hs.app.application.first_launch_info", firstInfo.toString()).apply();
            lastInfo = currentInfo;
        } else if (null != firstInfo && null != lastInfo) {
            // For example, a stored last ID of 7 gives this launch ID 8, saved as last for the
            // next start, while lastInfo in memory stays the record with ID 7.
            currentInfo.launchId = lastInfo.launchId + 1;
            launchInfoPersistence.edit().putString("hs.app.application.last_launch_info", currentInfo.toString()).apply();
        }
    }

    /**
     * launchId, appVersion and osVersion are required, and appVersionCode defaults to -1. Empty
     * input or any JSONException yields null, which initialize treats as no record.
     */
    LaunchInfo parseLaunchInfo(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            LaunchInfo info = new LaunchInfo();
            info.launchId = json.getInt(launchIdKey);
            info.appVersionCode = json.optInt(appVersionCodeKey, -1);
            info.appVersion = json.getString(appVersionKey);
            info.osVersion = json.getString(osVersionKey);

            return info;
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public LaunchInfo getCurrentLaunchInfo() {
        return currentInfo;
    }

    @Override
    public LaunchInfo getLastLaunchInfo() {
        return lastInfo;
    }
}
