/*
 * Opens reminder.db at version 2. A fresh install creates the reminder table with all six columns,
 * including reminder_show_number. An existing version-1 database gets that column added by ALTER
 * TABLE in onUpgrade, so both paths end with the same schema.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.vallara.land.utils.Logger;

public class ReminderDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "reminder.db";
    private static final int DATABASE_VERSION = 2;
    public ReminderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE reminder ( " +
                "reminder_id INTEGER PRIMARY KEY, " +
                "reminder_workout_id TEXT, " +
                "reminder_time INTEGER, " +
                "reminder_repeat INTEGER, " +
                "reminder_enable INTEGER, " +
                "reminder_show_number INTEGER )" );
        Logger.debug("ReminderDBHelper", hashCode() + "   onCreate: version = " + DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("ReminderDBHelper", hashCode() + "   onUpgrade : oldVersion = " + oldVersion + "   newVersion = " + newVersion);
        // Only the 1-to-2 step is handled. Any other version pair leaves the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("Alter table reminder add column reminder_show_number INTEGER ");
        }
    }

}
