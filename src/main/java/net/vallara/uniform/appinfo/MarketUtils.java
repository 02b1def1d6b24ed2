package net.vallara.uniform.appinfo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.vallara.uniform.UniformManager;

public class MarketUtils {

    /**
     * The package of the store that installed the app, or "" when it was installed otherwise.
     */
    public static String getCurrentMarket() {
        Context context = UniformManager.getInstance().getContext();
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is there.
     */
    public static void openMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
