/*
 * Turns the session start and end broadcasts sent by SessionManager into SessionEvent callbacks of
 * the inherited event source, registering its receiver as soon as it is constructed.
 */
package net.vallara.uniform.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.vallara.land.session.SessionEvent;
import net.vallara.land.session.SessionEventSource;
import net.vallara.uniform.appinfo.PermissionHelper;

public class SessionEventReceiver extends SessionEventSource {

    public SessionEventReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SessionManager.INTENT_SESSION_START);
        intentFilter.addAction(SessionManager.INTENT_SESSION_END);
        // Only broadcasts from senders holding the permission named by PermissionHelper are
        // delivered, and the null handler makes onReceive run on the main thread.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action picks the callback, and the session id extra falls back to 0 when a
                // broadcast lacks it.
                if (SessionManager.INTENT_SESSION_START.equals(intent.getAction())) {
                    notifySessionStart(new SessionEvent(
                            intent.getIntExtra(
                                    SessionManager.EXTRA_SESSION_ID, 0)));
                } else if (SessionManager.INTENT_SESSION_END.equals(intent.getAction())) {
                    notifySessionEnd(new SessionEvent(
                            intent.getIntExtra(
                                    SessionManager.EXTRA_SESSION_ID, 0)));
                }
            }
        }, intentFilter, PermissionHelper.getPermissionName(context), null);
    }
}
