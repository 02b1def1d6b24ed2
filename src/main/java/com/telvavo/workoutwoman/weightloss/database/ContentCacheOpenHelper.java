/*
 * Creates and migrates content_cache.db at schema version 2, which holds four tables: workout
 * plans keyed by workout id, per-session training records, per-day calorie and duration totals,
 * and per-day weight. SQLiteOpenHelper calls onCreate for a fresh file, which builds all four
 * tables directly at version 2. It calls onUpgrade when an older file is opened, and that method
 * adds the two plan-index columns introduced in version 2.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.vallara.land.utils.Logger;

public class ContentCacheOpenHelper extends SQLiteOpenHelper {
    public ContentCacheOpenHelper(Context context) {
        // Changing this version number triggers onUpgrade on existing files, so onCreate and
        // onUpgrade must be kept describing the same final schema.
        super(context, "content_cache.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The plan index column here has the same type and default that onUpgrade adds, so new
        // installs and upgraded files end up with identical columns.
        String sqlCreateTablePlan = "CREATE TABLE workout_plan ( "
                + "workout_id TEXT PRIMARY KEY, "
                + "workout_plan_starttime INTEGER, "
                + "workout_plan_last_training_time INTEGER, "
                + "workout_plan_index INTEGER DEFAULT -1" + ");";

        String sqlCreateTableTrainingRecord = "CREATE TABLE training_record ( "
                + "training_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "training_workout_id TEXT, "
                + "training_workout_plan_index INTEGER DEFAULT 0, "
                + "training_time INTEGER, "
                + "training_duration INTEGER, "
                + "training_cal INTEGER, "
                + "training_movement_progress INTEGER, "
                + "training_completed INTEGER);";


        // Date is the primary key in both daily tables, so each table holds at most one row per
        // date value.
        String sqlCreateTableDailyTrainingData = "CREATE TABLE daily_training_data ( "
                + "date INTEGER PRIMARY KEY , "
                + "daily_cal INTEGER, "
                + "daily_dutation INTEGER)";


        String sqlCreateTableDailyWeight = "CREATE TABLE daily_weight ( "
                + "date INTEGER PRIMARY KEY , "
                + "daily_weight INTEGER)";


        sqLiteDatabase.execSQL(sqlCreateTablePlan);
        sqLiteDatabase.execSQL(sqlCreateTableTrainingRecord);
        sqLiteDatabase.execSQL(sqlCreateTableDailyTrainingData);
        sqLiteDatabase.execSQL(sqlCreateTableDailyWeight);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Logger.debug("TrainingDBHelper", "content_cache.db   onUpgrade : oldVersion = " + oldVersion + "   newVersion = " + newVersion);

        // Only the exact 1 to 2 step is handled; any other version pair runs no SQL and leaves the
        // schema as it was.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("Alter table workout_plan add column workout_plan_index INTEGER DEFAULT -1");
            db.execSQL("Alter table training_record add column training_workout_plan_index INTEGER DEFAULT 0");
        }
    }


}
