/*
 * A lazily created singleton that opens the reminder database through ReminderDbHelper and maps
 * rows of the reminder table to and from Reminder objects. Reads go through db.query and
 * readReminder, and each cursor is closed in a finally block. Writes go through toContentValues
 * inside a transaction. Errors are logged and swallowed, so callers get an empty or partial list,
 * null, or a skipped write instead of an exception. The writable handle is opened once in the
 * constructor and kept for the life of the instance.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavo.workoutwoman.weightloss.reminder.Reminder;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ReminderDbManager {

    private SQLiteDatabase db;
    private static ReminderDbManager instance;
    private ReminderDbHelper helper;


    /**
     * The first call builds the manager and opens the database; later calls return the same
     * object.
     */
    public static ReminderDbManager getInstance() {

        if (instance == null) {
            synchronized (ReminderDbManager.class) {
                if (instance == null) {
                    instance = new ReminderDbManager();
                }
            }
        }
        return instance;
    }

    private ReminderDbManager() {
        // AppContextHolder must already hold a context before the first getInstance call.
        helper = new ReminderDbHelper(AppContextHolder.getInstance().getContext());
        db = helper.getWritableDatabase();
    }


    /**
     * All arguments are passed straight to SQLiteDatabase.query, and each row goes through
     * readReminder, so the columns must include every column it reads (null selects all). If a row
     * fails midway, the rows read so far are still returned.
     */
    public List<Reminder> queryReminders(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupby,
                                         String having, String orderBy, String limit) {

        List<Reminder> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query(distinct, table, columns, selection, selectionArgs, groupby, having, orderBy, limit);
            while (c != null && c.moveToNext()) {
                list.add(readReminder(c));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ReminderDBManager", hashCode() + "query: Exception = " + e.toString());
        } finally {
            closeCursor(c);
        }

        return list;
    }

    /**
     * 返回所有未被删除的提醒，并按照时分升序排列
     */
    public List<Reminder> getAllReminders() {
        // 根据时间，升序排列
        String orderBy = "time(reminder_time / 1000.0, 'unixepoch', 'localtime')";

        // Dividing the stored milliseconds by 1000.0 gives epoch seconds, and time() keeps only
        // the local hour and minute. Reminders therefore sort by time of day whatever their date,
        // so 07:30 on a later day still sorts before 21:00 on an earlier one.
        return queryReminders(true, "reminder", null, null, null, null, null, orderBy, null);
    }


    /**
     * 返回所有开启的提醒，按照时间升序排列
     */
    public List<Reminder> getEnabledReminders() {
        // toContentValues stores the enabled flag as 1 or 0, which is why this compares with 1.
        String selection = "reminder_enable = 1";
        String orderBy = "time(reminder_time / 1000.0, 'unixepoch', 'localtime')";


        return queryReminders(true, "reminder", null, selection, null, null, null, orderBy, null);
    }

    public Reminder getReminderById(int id) {
        Cursor c = null;
        Reminder reminder = null;
        try {
            String selection = "reminder_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            // The limit of one row means at most the first match is read; the method returns null
            // when nothing matches or the query fails.
            c = db.query(true, "reminder", null, selection, selectionArgs, null, null, null, String.valueOf(1));

            if (c != null && c.moveToNext()) {
                reminder = readReminder(c);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ReminderDBManager", hashCode() + "query: Exception = " + e.toString());
        } finally {
            closeCursor(c);
        }

        return reminder;
    }

    public Reminder getReminderByWorkoutId(String workoutId) {
        Cursor c = null;
        Reminder reminder = null;
        try {
            String selection = "reminder_workout_id = ?";
            String[] selectionArgs = new String[]{workoutId};
            // The reminder_workout_id column holds the value readReminder passes as the title, so
            // this lookup compares against that stored title.
            c = db.query(true, "reminder", null, selection, selectionArgs, null, null, null, String.valueOf(1));

            if (c != null && c.moveToNext()) {
                reminder = readReminder(c);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ReminderDBManager", hashCode() + "query: Exception = " + e.toString());
        } finally {
            closeCursor(c);
        }

        return reminder;
    }


    public void saveReminder(Reminder reminder) {


        db.beginTransaction();
        try {
            ContentValues values = toContentValues(reminder);
            // Replace removes any row that conflicts on a unique column before inserting. If it
            // throws, setTransactionSuccessful is skipped and endTransaction rolls the write back.
            db.replaceOrThrow("reminder", null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

            Logger.debug("ReminderDBManager", hashCode() + "   replaceOrInsert : Exception = " + e);
        } finally {
            db.endTransaction();
        }
    }


    public void deleteReminder(Reminder reminder) {
        db.beginTransaction();
        try {
            int id = reminder.getId();
            String whereClause = "reminder_id = ?";
            String[] whereArgs = {String.valueOf(id)};
            // Rows are matched by id only; an id with no row deletes nothing and raises no error.
            db.delete("reminder", whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

            Logger.debug("ReminderDBManager", hashCode() + "   delete : Exception = " + e);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * 关闭游标
     */
    public void closeCursor(Cursor cursor) {
        // Any failure while closing is ignored, so cleanup never masks the query result.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
            }
        }
    }


    private ContentValues toContentValues(Reminder reminder) {
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminder.getId());
        values.put("reminder_workout_id", reminder.getTitle());
        // The next trigger time is stored, and readReminder hands it back as the reminder's time;
        // the list queries sort on its time-of-day part.
        values.put("reminder_time", reminder.nextTriggerMillis());
        values.put("reminder_repeat", reminder.getRepeatMask());
        values.put("reminder_enable", reminder.isEnabled());
        values.put("reminder_show_number", reminder.getPriority());


        return values;
    }

    private Reminder readReminder(Cursor c) {
        // Columns are looked up by name, so the cursor must contain each of these six columns.
        int id = c.getInt(c.getColumnIndex("reminder_id"));
        String title = c.getString(c.getColumnIndex("reminder_workout_id"));
        long time = c.getLong(c.getColumnIndex("reminder_time"));
        int repeat = c.getInt(c.getColumnIndex("reminder_repeat"));
        // Only a stored 1 counts as enabled, matching the boolean written by toContentValues.
        boolean enable = c.getInt(c.getColumnIndex("reminder_enable")) == 1;
        int showNumber = c.getInt(c.getColumnIndex("reminder_show_number"));

        return new Reminder(id, title, time, repeat, enable, showNumber);
    }


}
