/*
 * Creates and versions the SQLite file behind HyperStructureProvider, which holds one table with
 * one row per key.
 */
package net.vallara.hyperdata.structure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StructureDbHelper extends SQLiteOpenHelper {
    public static String databaseTable = "STRUCTURE_INFO_TABLE";
    /**
     * UNIQUE on the key column keeps at most one row per lock name, which the provider's update
     * relies on when it reads only the first matching row.
     */
    private static final String createTableSql = "CREATE TABLE " + databaseTable + " ("
            + StructureContract.Columns._ID + " INTEGER PRIMARY KEY," + StructureContract.Columns.KEY_COLUMN +
            " TEXT NOT NULL UNIQUE, "
            + StructureContract.Columns.VALUE_COLUMN + " TEXT, "
            + StructureContract.Columns.START_TIME_COLUMN + " INTEGER, "
            + StructureContract.Columns.EXPIRES_COLUMN + " INTEGER " + " )";

    public StructureDbHelper(Context context) {
        // When the stored database version is lower than the one passed here, SQLiteOpenHelper
        // calls onUpgrade.
        super(context, "hyperStructureProvider.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored row, so locks held at that moment are lost and the table
        // starts empty.
        db.execSQL("DROP TABLE IF EXISTS " + databaseTable);
        onCreate(db);
    }
}
