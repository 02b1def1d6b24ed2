/*
 * Lets a listener hear session starts and ends by watching the content URIs that SessionManager
 * notifies. register creates each observer once and registers both under the start and end URIs
 * with descendants included, so the count-suffixed child URIs match. unregister removes the
 * observers and drops them, so a later register builds fresh ones. Callbacks run on the handler
 * passed to register.
 */
package net.vallara.uniform.session;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import net.vallara.land.utils.Logger;

public class SessionObserver {

    private Context context;
    private SessionListener listener;

    private ContentObserver startObserver;
    private ContentObserver endObserver;

    public SessionObserver(Context context, SessionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register(Handler handler) {
        if (startObserver == null) {
            startObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Used when a change arrives without a URI; it reports the current count
                    // instead of a parsed id.
                    listener.onSessionStart(SessionManager.getInstance().getSessionCount());
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Log.i("HSSessionObserver", "session start, uri = " + uri);
                    int count;
                    try {
                        count = Integer.parseInt(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        Logger.errorDefault("HSSessionObserver error:" + e.getMessage());
                        count = SessionManager.getInstance().getSessionCount();
                    }
                    listener.onSessionStart(count);
                }
            };
        }

        if (endObserver == null) {
            endObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    listener.onSessionEnd(SessionManager.getInstance().getSessionCount());
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Log.i("HSSessionObserver", "session end, uri = " + uri);
                    int count;
                    try {
                        count = Integer.parseInt(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        Logger.errorDefault("HSSessionObserver error:" + e.getMessage());
                        // Gives the same value as SessionManager.getInstance().getSessionCount(),
                        // reached here through SessionStats.
                        count = SessionStats.getSessionCount();
                    }
                    listener.onSessionEnd(count);
                }
            };
        }

        context.getContentResolver().registerContentObserver(
                SessionManager.getInstance().getSessionStartUri(), true, startObserver);
        context.getContentResolver().registerContentObserver(
                SessionManager.getInstance().getSessionEndUri(), true, endObserver);
    }

    /**
     * Either observer that is already null is skipped.
     */
    public void unregister() {
        if (startObserver != null) {
            context.getContentResolver().unregisterContentObserver(startObserver);
            startObserver = null;
        }

        if (endObserver != null) {
            context.getContentResolver().unregisterContentObserver(endObserver);
            endObserver = null;
        }
    }

    public interface SessionListener {
        void onSessionStart(int sessionId);
        void onSessionEnd(int sessionId);
    }
}
