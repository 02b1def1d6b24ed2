/*
 * Lazily created singleton that opens one writable drinking-record database and shares it across
 * all calls. It reads one day's entries newest first, inserts or replaces an entry, and deletes an
 * entry by id, converting between WaterEntry objects and rows with the two private mappers.
 * Failures are caught and printed, so callers get an empty or partial list, or an unchanged table,
 * instead of an exception.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavo.workoutwoman.weightloss.model.WaterEntry;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

public class DrinkingRecordDbManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DrinkingRecordDbManager instance;
    private DrinkingRecordDbHelper dbHelper;
    private SQLiteDatabase database;

    public static DrinkingRecordDbManager getInstance() {
        if (instance == null) {
            synchronized (DrinkingRecordDbManager.class) {
                if (instance == null) {
                    instance = new DrinkingRecordDbManager();
                }
            }
        }
        return instance;
    }

    private DrinkingRecordDbManager() {
        dbHelper = new DrinkingRecordDbHelper(AppContextHolder.getInstance().getContext());
        // Opened once here and reused by every method for the singleton's lifetime.
        database = dbHelper.getWritableDatabase();
    }

    public List<WaterEntry> queryDrinkingRecords(Date date) {
        List<WaterEntry> drinkingRecordList = new ArrayList<>();
        // The day bounds come from CommonUtils for the date's calendar day. Both ends are
        // inclusive in the query below.
        long beginTime = CommonUtils.getDayStartMillis(date.getTime());
        long endTime = CommonUtils.getEndOfDayMillis(date.getTime());
        Cursor cursor = null;
        try {
            // distinct=true, all columns, ordered drinking_time desc, with the two millisecond
            // bounds bound as strings to the placeholders.
            cursor = database.query(true,
                    "drinking_record",
                    null,
                    "drinking_time >= ? AND drinking_time <= ?",
                    new String[]{String.valueOf(beginTime), String.valueOf(endTime)}
                    , null, null,
                    "drinking_time desc",
                    null);

            while (cursor != null && cursor.moveToNext()) {
                WaterEntry drinkingRecord = cursorToRecord(cursor);
                drinkingRecordList.add(drinkingRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("DrinkingRecordDBManager", hashCode() + "queryDrinkingRecord: Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return drinkingRecordList;
    }

    public void addDrinkingRecord(WaterEntry record) {
        database.beginTransaction();
        try {
            // replaceOrThrow overwrites a row with the same drinking_record_id instead of adding a
            // duplicate. On failure, setTransactionSuccessful is skipped, so endTransaction rolls
            // the change back.
            database.replaceOrThrow("drinking_record", null, toContentValues(record));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public void deleteDrinkingRecord(WaterEntry record) {
        database.beginTransaction();
        try {
            // Matches on id alone. An id with no row deletes nothing and raises no error.
            database.delete("drinking_record",
                    "drinking_record_id = ?",
                    new String[]{String.valueOf(record.getId())});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("DrinkingRecordDBManager", hashCode() + "   deleteDrinkingRecord : Exception = " + e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Null-tolerant, and swallows any Throwable from close so callers in finally blocks cannot
     * fail.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private WaterEntry cursorToRecord(Cursor cursor) {
        // Columns are looked up by name, which works because the query selects all columns.
        int id = cursor.getInt(cursor.getColumnIndex("drinking_record_id"));
        long time = cursor.getLong(cursor.getColumnIndex("drinking_time"));
        int quantity = cursor.getInt(cursor.getColumnIndex("drinking_quantity"));
        WaterEntry record = new WaterEntry(id, time, quantity);
        return record;
    }

    private ContentValues toContentValues(WaterEntry record) {
        ContentValues row = new ContentValues();
        // Keys must match the column names created in DrinkingRecordDbHelper.
        row.put("drinking_record_id", record.getId());
        row.put("drinking_time", record.getTimestamp());
        row.put("drinking_quantity", record.getAmount());
        return row;
    }
}
