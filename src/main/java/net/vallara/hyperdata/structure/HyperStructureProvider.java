/*
 * Stores keyed lease rows in one SQLite table and exposes them through a content provider at the
 * app's own authority plus a fixed suffix and path. onCreate registers that single path with the
 * matcher and opens the database, and the data methods act only when a URI matches it. update
 * holds the lease logic: it inserts a row for a new key, or overwrites an existing row only once
 * its time-to-live has passed, and otherwise leaves the result at -1. All four data methods are
 * synchronized on the provider, so the read-then-write in update cannot interleave with another
 * call on the same instance.
 */
package net.vallara.hyperdata.structure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HyperStructureProvider extends ContentProvider {
    public static String authoritySuffix = ".hyperdata.structure";
    public static String infoPath = "StructureInfo";
    public static long unsetValue = -1;

    /**
     * Match code that uriMatcher returns for the info path; each data method compares against it
     * and does nothing for other URIs.
     */
    public static int structureCode = 0x65;
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private StructureDbHelper dbHelper;
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The matcher is filled here rather than at declaration because the authority depends on
        // the package name, which needs a Context.
        uriMatcher.addURI(getAuthority(getContext()), infoPath, structureCode);
        dbHelper = new StructureDbHelper(getContext());
        // Opening here means StructureDbHelper's schema creation or upgrade runs when the provider
        // starts, not on the first request.
        database = dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    synchronized public Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) == structureCode) {
            return database.query(StructureDbHelper.databaseTable,
                    projection,
                    selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    @Override
    synchronized public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == structureCode) {
            long newId = database.insert(StructureDbHelper.databaseTable, "", values);
        }
        return null;
    }

    @Override
    synchronized public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == structureCode) {
            int count = database.delete(StructureDbHelper.databaseTable, selection, selectionArgs);
        }
        return 0;
    }


    @Override
    synchronized public int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        // Stays -1 when the URI doesn't match or the existing row hasn't expired yet; callers
        // count only values above zero as success.
        int result = -1;
        if (uriMatcher.match(uri) == structureCode) {
            Cursor cursor = null;
            try {
                cursor = database.query(StructureDbHelper.databaseTable, null, selection, selectionArgs, null, null, null);

                // The key column is UNIQUE, so a selection on the key matches at most one row, and
                // only the first row is read.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(StructureContract.Columns.EXPIRES_COLUMN);
                    int index2 = cursor.getColumnIndex(StructureContract.Columns.START_TIME_COLUMN);
                    long ttl = cursor.getLong(index);
                    long startTime = cursor.getLong(index2);
                    // Example: ttl 5000, start 1000, now 7000 gives delta 6000 > 5000, so the row
                    // is overwritten with the new values and the row count 1 is returned. With now
                    // 4000, delta 3000 is under ttl and result stays -1. Math.abs also treats a
                    // start time far in the future, such as after the clock moved back, as
                    // expired.
                    long delta = System.currentTimeMillis() - startTime;
                    if (Math.abs(delta) > ttl) {
                        result = database.update(StructureDbHelper.databaseTable, values, selection, selectionArgs);
                    }
                } else {
                    // No row for the selection, so insert and return the new row id, which is
                    // positive on success; SQLiteDatabase.insert returns -1 on failure such as a
                    // key conflict.
                    long newId = database.insert(StructureDbHelper.databaseTable, null, values);
                    result = (int)newId;
                }
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

    /**
     * Example: package com.example.app gives com.example.app.hyperdata.structure; getInfoUri
     * builds client URIs with this same authority, so they match what onCreate registered.
     */
    public static String getAuthority(Context context) {
        String packageName = context.getPackageName();
        String authority = packageName + authoritySuffix;
        return authority;
    }

    public static Uri getBaseUri(Context context) {
        String authority = getAuthority(context);
        Uri uri = Uri.parse("content://" + authority);
        return uri;
    }

    public static Uri getInfoUri(Context context) {
        Uri baseUri = getBaseUri(context);
        return Uri.withAppendedPath(baseUri, infoPath);
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }
}
