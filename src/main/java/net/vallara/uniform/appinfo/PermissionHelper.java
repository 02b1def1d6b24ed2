/*
 * Builds a permission name by appending .permission.FRAMEWORK_SECURITY to the package name.
 */
package net.vallara.uniform.appinfo;

import android.content.Context;

public class PermissionHelper {

    public static String getPermissionName(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }
}
