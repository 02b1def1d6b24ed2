/*
 * Holds in static fields the context and process mode that initialize sets, and initialize must
 * run first because the factories pass that context on. Each factory call builds a new object,
 * except getDispatcher. getDispatcher creates one dispatcher on its first call and reuses it, so
 * the dispatcher keeps the process mode that was set before that first call.
 */
package net.vallara.hyperdata;

import android.content.Context;

import net.vallara.hyperdata.structure.ProviderLockStore;

/**
 * Entry point of hyperdata: initialize once at start-up, then open stores by name.
 */
public class HyperDataStore {

    public enum ProcessMode {
        MULTI_PROCESS, SINGLE_PROCESS
    }

    private static Context context;
    private static ProcessMode processMode;
    private static EventDispatcher dispatcher;

    public static void initialize(Context context, ProcessMode processMode) {
        HyperDataStore.context = context;
        HyperDataStore.processMode = processMode;
    }

    public static HyperStore createStore(String name) {
        return new HyperStore(context, name);
    }

    public static HyperStore createDefaultStore() {
        return createStore("mmkv.default");
    }

    public static MemoryStore createMemoryStore() {
        return new MemoryStore();
    }

    public static LockStore createStructure() {
        return new ProviderLockStore(context);
    }

    public static synchronized EventDispatcher getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new EventDispatcher(context, processMode == ProcessMode.MULTI_PROCESS);
        }
        return dispatcher;
    }
}
