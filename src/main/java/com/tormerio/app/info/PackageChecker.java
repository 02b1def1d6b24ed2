/*
 * Checks whether a package with the given name is installed by looking it up through the package
 * manager of AppManager's context.
 */
package com.tormerio.app.info;

import android.content.pm.PackageManager;

import com.tormerio.app.framework.AppManager;

public class PackageChecker {
    public static boolean isPackageInstalled(String packagename) {
        try {
            return AppManager.getInstance().getContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception ex) {
            return false;
        }
    }
}
