/*
 * Resolves a per-install identifier and caches it in a static field. A value already saved in the
 * framework_application store wins; otherwise the advertising ID is used, and failing that
 * BaseInfo's installation UUID, with a newly chosen value saved back. fetchUniqueId hands back a
 * cached value synchronously on the calling thread. Otherwise it resolves the ID on a new thread
 * and posts the result through a Handler created on the calling thread.
 */
package net.vallara.uniform.appinfo;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.HyperStore;
import net.vallara.land.utils.Logger;

public class UniqueIdHelper {

    private static String uniqueId;

    public interface Callback {
        void onResult(String adId);
    }

    public static void fetchUniqueId(final Context context, final Callback callback) {
        if (!TextUtils.isEmpty(uniqueId)) {
            if (callback != null) {
                callback.onResult(uniqueId);
            }
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this method needs a thread with a
        // Looper, and the callback runs there.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String id = getUniqueId(context);

                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(id);
                        }
                    });
                }

            }
        });
        thread.start();
    }

    public static String getUniqueId(Context context) {
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }

        HyperStore store = HyperDataStore.createStore("framework_application");
        uniqueId = store.getString("hs.app.application.uniqueId", "");
        if (TextUtils.isEmpty(uniqueId)) {
            String adId = getAdvertisingId(context);
            if (TextUtils.isEmpty(adId)) {
                adId = BaseInfo.getInstallationUuid();
            }

            // The store is read again after the advertising-ID lookup, so a value saved meanwhile
            // is adopted instead of overwritten.
            String finalId = store.getString("hs.app.application.uniqueId", "");
            if (TextUtils.isEmpty(finalId)) {
                uniqueId = adId;
                store.putString("hs.app.application.uniqueId", uniqueId);
            }
            else {
                uniqueId = finalId;
            }
        }
        return uniqueId;
    }

    public static String getAdvertisingId(Context context) {
        String adId = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            if (adInfo != null) {
                adId = adInfo.getId();
            }

        } catch (Throwable throwable) {
            Logger.debugDefault(throwable.toString());
        }

        // Null IDs and any lookup failure both become an empty string, which getUniqueId treats as
        // no ID.
        return adId == null ? "" : adId;
    }
}
