/*
 * Implements LockStore on top of HyperStructureProvider: a lock is a row keyed by the lock name,
 * taken by an update through the content resolver and released by deleting that row. The URI is
 * computed once from the Context at construction.
 */
package net.vallara.hyperdata.structure;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import net.vallara.hyperdata.LockStore;
import net.vallara.hyperdata.support.ProviderRetry;

public class ProviderLockStore implements LockStore {
    private Context context;
    private Uri uri;

    public ProviderLockStore(Context context) {
        this.context = context;
        this.uri = HyperStructureProvider.getInfoUri(context);
    }

    @Override
    public boolean tryLock(String key, String mark, long ttl) {
        ContentValues values = new ContentValues();
        values.put(StructureContract.Columns.KEY_COLUMN, key);
        values.put(StructureContract.Columns.VALUE_COLUMN, mark);
        values.put(StructureContract.Columns.EXPIRES_COLUMN, ttl);
        // The caller stamps the start time; the provider compares it with its own clock on the
        // next attempt for this key.
        values.put(StructureContract.Columns.START_TIME_COLUMN, System.currentTimeMillis());

        String selection = StructureContract.Columns.KEY_COLUMN + "=?";
        String[] args = new String[1];
        args[0] = key;
        // True only for a positive provider result, meaning a fresh insert or an overwrite of an
        // expired row. A still-live lock gives -1, and so do three failed resolver calls.
        return ProviderRetry.updateWithRetry(context, uri, values, selection, args) > 0;
    }

    @Override
    public void unlock(String key) {
        String selection = StructureContract.Columns.KEY_COLUMN + "=?";
        String[] args = new String[1];
        args[0] = key;
        // Deletes the key's row whatever mark it holds; the resolver's result is ignored.
        ProviderRetry.deleteWithRetry(context, uri, selection, args);
    }
}
