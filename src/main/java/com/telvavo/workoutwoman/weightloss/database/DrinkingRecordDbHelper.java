/*
 * Opens drinking_record.db at version 1, and on first creation makes a single table holding an id,
 * a time and a quantity for each entry.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DrinkingRecordDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "drinking_record.db";
    private static final int DATABASE_VERSION = 1;
    public DrinkingRecordDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Because drinking_record_id is INTEGER PRIMARY KEY, SQLite uses it as the rowid. A
        // replace with an existing id therefore overwrites that row.
        database.execSQL("CREATE TABLE drinking_record ( " +
                "drinking_record_id INTEGER PRIMARY KEY, " +
                "drinking_time INTEGER, " +
                "drinking_quantity INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
