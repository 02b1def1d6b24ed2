/*
 * Reports the app's build version, the OS release and four feature flags. The flags are read from
 * the AppInfoProvider singleton on every call. Version code and name are looked up from the
 * package manager through AppManager's context and cached in static fields. While no context
 * exists, the getters return -1 or null without caching anything, so a later call tries the lookup
 * again.
 */
package com.tormerio.app.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.framework.AppInfoProvider;
import com.tormerio.app.framework.AppManager;

public class AppVersionInfo {
    /**
     * -1 means "not read yet"; any value of 0 or more counts as cached and is returned directly.
     */
    private static int versionCode = -1;
    private static String versionName;

    public static boolean isFeatureOneEnabled() {
        return AppInfoProvider.getInstance().isPremium();
    }

    public static boolean isFeatureTwoEnabled() {
        return AppInfoProvider.getInstance().isTrial();
    }

    public static boolean isFeatureThreeEnabled() {
        return AppInfoProvider.getInstance().isDebug();
    }

    public static boolean isFeatureFourEnabled() {
        return AppInfoProvider.getInstance().isEnabled();
    }


    public static int getVersionCode() {
        if (versionCode >= 0) {
            return versionCode;
        }
        // With no context yet, -1 is returned and nothing is stored, so the lookup is retried on
        // the next call.
        if (AppManager.getInstance().getContext() == null) {
            return -1;
        }
        PackageManager manager = AppManager.getInstance().getContext().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, versionCode keeps -1 and is returned, so the next call retries.
            e.printStackTrace();
        }
        return versionCode;
    }


    public static String getVersionName() {
        // Only a non-empty name counts as cached; a null or empty stored name causes a fresh
        // package lookup on every call.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        if (AppManager.getInstance().getContext() == null) {
            return null;
        }
        PackageManager manager = AppManager.getInstance().getContext().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = info.versionName;
            // An empty name from the package is stored but reported as null.
            if (versionName == null || versionName.length() <= 0) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getOsVersion() {
        // Returns the release string of Android, not the numeric API level.
        return android.os.Build.VERSION.RELEASE;
    }
}
