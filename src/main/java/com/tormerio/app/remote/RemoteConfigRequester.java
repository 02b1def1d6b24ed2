/*
 * Asks the content provider registered at an authority made of the package name and a fixed suffix
 * to request remote config, passing no argument or extras and ignoring any result.
 */
package com.tormerio.app.remote;

import android.content.Context;
import android.net.Uri;

import com.tormerio.app.framework.AppManager;
import net.vallara.uniform.appinfo.ContentCaller;

public class RemoteConfigRequester {

    private static Uri getProviderUri() {
        Context context = AppManager.getInstance().getContext();
        return Uri.parse("content://" + context.getPackageName() + ".net.vallara.autopilot.AutopilotProvider");
    }

    public static void requestRemoteConfig() {
        Context context = AppManager.getInstance().getContext();
        ContentCaller.callProvider(context, getProviderUri(), "CALL_REQUEST_REMOTE_CONFIG_FRAMEWORK", null, null);
    }

}
