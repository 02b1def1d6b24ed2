/*
 * Builds a permission name scoped to the running app by prefixing its package name.
 */
package com.tormerio.app.framework;

import android.content.Context;

public class FrameworkPermissions {

    public static String getFrameworkPermission(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }
}
