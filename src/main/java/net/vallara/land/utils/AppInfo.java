/*
 * Keeps process and package facts in static fields: the current process name, whether it is the
 * main process, version code and version name, plus the OS release string. The process name comes
 * from /proc/<pid>/cmdline, falling back to a pid match among ActivityManager's running processes.
 * The process-name and version caches are filled on a successful read; an empty or failed read
 * leaves them unset, so the next call reads again.
 */
package net.vallara.land.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class AppInfo {
    private static int versionCode = -1;
    private static String versionName;
    private static String processName;

    /**
     * Null until first computed. Once set it is reused even if the process name was unknown at
     * that time.
     */
    private static Boolean mainProcessFlag;

    public static boolean isMainProcess(Context context) {
        // An unknown (empty) process name counts as main; otherwise the name must equal the
        // package name. For example, "p" is main, while "p:remote" is not.
        if (mainProcessFlag == null) {
            mainProcessFlag = TextUtils.isEmpty(getProcessName(context))
                    || TextUtils.equals(getProcessName(context), context.getPackageName());
        }
        return mainProcessFlag;
    }

    public static String getProcessName(Context context) {
        if (TextUtils.isEmpty(processName)) {
            processName = readProcessName(context);
        }
        return processName;
    }

    private static String readProcessName(Context context) {
        String pn = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            try {
                // trim strips NUL and whitespace from both ends of the line. If the file is empty,
                // readLine returns null and the NullPointerException is caught below, which leads
                // to the fallback.
                pn = mBufferedReader.readLine().trim();
            } finally {
                mBufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(pn)) {
            return pn;
        }

        // Fallback by using ActivityManager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // The fallback can still return null when the list is null or no entry has this pid.
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
        if (pids != null) {
            int processId = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : pids) {
                if (info.pid != processId) {
                    continue;
                }
                pn = info.processName;
                break;
            }
        }

        return pn;
    }

    public static int getVersionCode(Context context) {
        // -1 means not yet read. A NameNotFoundException leaves it at -1, and that -1 is returned.
        if (versionCode >= 0) {
            return versionCode;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {

        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
            // A null or empty name returns null and does not count as cached, so the next call
            // queries the PackageManager again.
            if (versionName == null || versionName.length() <= 0) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


}
