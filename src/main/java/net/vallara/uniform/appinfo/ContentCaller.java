/*
 * Invokes a provider method through ContentResolver.call and returns the first non-null Bundle,
 * pausing 3 ms after each null result. SecurityException or IllegalArgumentException stops at once
 * with null. After three null results null is returned, and other exceptions propagate.
 */
package net.vallara.uniform.appinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Call a content provider method, retrying up to three times.
 */
public class ContentCaller {

    public static Bundle callProvider(Context context, Uri uri, String method, String arg, Bundle extras) {
        final int maxAttempStartCount = 3;

        int attempCount = 0;
        Bundle result = null;

        while (attempCount < maxAttempStartCount) {
            attempCount++;

            try {
                result = context.getContentResolver().call(uri, method, arg, extras);

                if (null != result) {
                    return result;
                }
            } catch (SecurityException ignored) {
                return result;
            } catch (IllegalArgumentException ignored) {
                return result;
            }

            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
