/*
 * Keeps listeners per key in a concurrent map of copy-on-write lists, so the receiver can read and
 * iterate them on its own thread while addListener adds more. In multi-process mode the first
 * listener added registers the receiver. Sending needs no listener in the sending process. Each
 * broadcast carries the sender's pid, and the sender's own receiver drops it.
 */
package net.vallara.hyperdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.hyperdata.support.MapJson;

/**
 * Tells the other processes of the app that stored data changed: notifyChange broadcasts the key
 * and values inside the app, and each other process passes them to the listeners added for that
 * key. The sending process is not told, and in SINGLE_PROCESS mode nothing is sent.
 */
public class EventDispatcher {
    private static final String EXTRA_KEY = "hyperdata.EXTRA_KEY";
    private static final String EXTRA_VALUES = "hyperdata.EXTRA_VALUES";
    private static final String EXTRA_PID = "hyperdata.EXTRA_PID";

    private final Context context;
    private final boolean multiProcess;
    private final String action;
    private final Map<String, List<HyperDataListener>> listeners = new ConcurrentHashMap<>();
    private boolean receiverRegistered;

    EventDispatcher(Context context, boolean multiProcess) {
        this.context = context;
        this.multiProcess = multiProcess;
        // Prefixed with the package name so that the action, and with it the receiver's filter,
        // belongs to this app.
        action = context.getPackageName() + ".hyperdata.DATA_CHANGED";
    }

    /**
     * Synchronized so the check-then-put of a key's list and the one-time registration cannot
     * race; a listener added twice is called twice.
     */
    public synchronized void addListener(String key, HyperDataListener listener) {
        List<HyperDataListener> list = listeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(key, list);
        }
        list.add(listener);

        // In single-process mode no receiver is registered, so listeners added then are stored but
        // never called.
        if (multiProcess && !receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(action);
            // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps away
            // from the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    public void notifyChange(String key, Map<String, String> valueMap) {
        if (!multiProcess) {
            return;
        }
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_VALUES, MapJson.toJson(valueMap));
        intent.putExtra(EXTRA_PID, Process.myPid());
        context.sendBroadcast(intent);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every process with a receiver gets the broadcast, the sender included; a matching
            // pid means this process made the change itself.
            if (intent.getIntExtra(EXTRA_PID, 0) == Process.myPid()) {
                return;
            }
            String key = intent.getStringExtra(EXTRA_KEY);
            List<HyperDataListener> list = key == null ? null : listeners.get(key);
            if (list == null) {
                return;
            }
            Map<String, String> valueMap = MapJson.fromJson(intent.getStringExtra(EXTRA_VALUES));
            for (HyperDataListener listener : list) {
                listener.onDataChanged(key, valueMap);
            }
        }
    };
}
