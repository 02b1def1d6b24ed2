package net.vallara.hyperdata;

/**
 * Named locks shared by every process of the app.
 */
public interface LockStore {
    /**
     * True when the lock was free, or its holder's ttl (milliseconds) had run out, and is now
     * held under mark.
     */
    boolean tryLock(String key, String mark, long ttl);

    void unlock(String key);
}
