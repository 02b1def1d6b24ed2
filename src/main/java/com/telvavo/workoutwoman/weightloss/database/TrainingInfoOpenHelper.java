/*
 * Opens training_info.db at schema version 1 and creates its training and workout tables on first
 * use, using SQL strings from DbConstants. onUpgrade is empty, so raising the version alone
 * changes no existing file.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrainingInfoOpenHelper extends SQLiteOpenHelper {

    public TrainingInfoOpenHelper(Context context) {
        super(context, "training_info.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DbConstants.TRAINING_TABLE_SQL);
        sqLiteDatabase.execSQL(DbConstants.WORKOUT_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }



}
