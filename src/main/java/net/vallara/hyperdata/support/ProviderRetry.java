/*
 * Wraps ContentResolver update and delete in up to three attempts, retrying only on
 * SecurityException or IllegalArgumentException with a 3 ms pause between them. Each method
 * returns the resolver's result from the first attempt that doesn't throw, or -1 when all three
 * throw; any other exception propagates at once.
 */
package net.vallara.hyperdata.support;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class ProviderRetry {
    public static int updateWithRetry(Context context, Uri uri, ContentValues values, String selection, String[] args) {
        int tries = 0;
        int result = -1;
        // Trace: two failures then a success leave tries at 2 and return the third call's value;
        // three failures end the loop with result still -1.
        while (tries < 3) {
            try {
                result = context.getContentResolver().update(uri, values, selection, args);
                break;
            } catch (SecurityException|IllegalArgumentException exception){
                exception.printStackTrace();
                try {
                    // An interrupt here is only printed, and the thread's interrupt flag ends up
                    // cleared, so the loop goes on to the next attempt.
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tries++;
            }
        }

        return result;
    }


    public static int deleteWithRetry(Context context, Uri uri, String selection, String[] args) {
        int tries = 0;
        int result = -1;
        // Same retry rule and -1 result as updateWithRetry.
        while (tries < 3) {
            try {
                result = context.getContentResolver().delete(uri, selection, args);
                break;
            } catch (SecurityException|IllegalArgumentException exception){
                exception.printStackTrace();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tries++;
            }
        }


        return result;
    }
}
