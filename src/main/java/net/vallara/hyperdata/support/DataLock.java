/*
 * Binds a LockStore from HyperDataStore to a fixed key and time-to-live, so callers only call
 * acquire and release.
 */
package net.vallara.hyperdata.support;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.hyperdata.LockStore;

public class DataLock {

    private String key;
    private long ttl;

    private LockStore store;
    public DataLock(String key, long ttl) {
        super();
        this.key = key;
        this.ttl = ttl;
        store = HyperDataStore.createStructure();
    }

    public boolean acquire() {
        // Every DataLock writes the same mark, so the mark does not tell holders apart.
        return store.tryLock(key, "PLockValue", ttl);
    }


    public void release() {
        // Delegates straight to the store with the same key; no acquired state is tracked here.
        store.unlock(key);
    }
}
