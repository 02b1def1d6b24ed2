package net.vallara.land.preference;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls a content provider method by authority; null when the call fails or the provider is
 * missing.
 */
public class ProviderClient {
    public static Bundle call(Context context, String authority, String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(Uri.parse("content://" + authority), method, arg, extras);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
