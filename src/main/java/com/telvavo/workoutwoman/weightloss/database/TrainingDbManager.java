/*
 * Stores and reads workout progress in a local SQLite database opened through
 * ContentCacheOpenHelper, across four tables: workout_plan (each workout's start, last time and
 * position in its plan), training_record (one row per session), daily_training_data (per-day
 * calorie and duration totals) and daily_weight. One lazily created instance holds a single
 * writable SQLiteDatabase that every method shares. Writes run inside a transaction, and the query
 * helpers turn cursor rows into Schedule, Task, DayRecord or DateCount through private converters,
 * closing each cursor in a finally block. Exceptions are logged and swallowed, so a failed read
 * gives null, an empty list, zero or a default instead of throwing. loadWorkoutPlan can itself
 * write, deriving a missing plan index from the count of completed sessions.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavo.workoutwoman.weightloss.model.DateCount;
import com.telvavo.workoutwoman.weightloss.model.DayRecord;
import com.telvavo.workoutwoman.weightloss.model.Schedule;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrainingDbManager {

    private static TrainingDbManager instance = null;

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test under the class lock stops two threads that both saw null from each building
     * a manager.
     */
    public static TrainingDbManager getInstance() {
        if (null == instance) {
            synchronized (TrainingDbManager.class) {
                if (null == instance) {
                    instance = new TrainingDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Built from the context in AppContextHolder when the singleton is first created, so that
     * holder must already have a context by the first getInstance call.
     */
    private ContentCacheOpenHelper dbHelper = new ContentCacheOpenHelper(AppContextHolder.getInstance().getContext());
    /**
     * Opened once when the instance is built and not closed anywhere in this class. Every method
     * uses this one handle, so the transaction opened by replaceWorkoutPlan when loadWorkoutPlan
     * calls it runs on the same connection as the caller.
     */
    private SQLiteDatabase database = dbHelper.getWritableDatabase();

    private TrainingDbManager() {
    }

    /**
     * Reads the current plan first so the row keeps its workout id, then overwrites start, end and
     * index and writes the whole row back. If loadWorkoutPlan had to derive and save an index, the
     * index passed here replaces it.
     */
    public void updateWorkoutPlan(String workoutId, long start, long end, int index) {
        Schedule schedule = loadWorkoutPlan(workoutId);
        if (schedule == null) {
            schedule = new Schedule(workoutId);
        }
        schedule.setStart(start);
        schedule.setEnd(end);
        schedule.setPriority(index);
        replaceWorkoutPlan(schedule);
    }

    /**
     * replaceOrThrow issues an INSERT OR REPLACE, so SQLite deletes any row that conflicts on a
     * unique key before inserting. A null plan commits an empty transaction. If the write throws,
     * endTransaction runs without the success flag and the transaction is rolled back.
     */
    public void replaceWorkoutPlan(Schedule workoutPlan) {
        database.beginTransaction();
        try {
            if (null != workoutPlan) {
                ContentValues values = workoutPlanToValues(workoutPlan);
                if (values != null) {
                    database.replaceOrThrow("workout_plan", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   replaceWorkoutTrainingPlan : Exception = " + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns a Schedule in every case: the stored row if one is found, otherwise a new Schedule
     * for the id, including when the query fails. The index check below only acts when the
     * priority is negative. A stored index of 0 or more is returned as it is.
     */
    public Schedule loadWorkoutPlan(String workoutId) {
        Cursor cursor = null;
        Schedule workoutPlan = null;
        try {
            cursor = database.query(true, "workout_plan", null,
                    "workout_id = ?", new String[]{workoutId}, null, null, null, null);
            if (null != cursor && cursor.moveToNext()) {
                workoutPlan = toWorkoutPlan(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryWorkoutTrainingPlan : Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        if (null == workoutPlan) {
            workoutPlan = new Schedule(workoutId);
        }
        TrainingPlan trainingPlan = TrainingRepository.getInstance().getTrainingPlan(workoutId);
        // The plan length is clamped to at least 1 so the modulo below cannot divide by zero when
        // the plan is missing or empty. In that case the derived index is always 0.
        int planSize = trainingPlan != null ? trainingPlan.getWorkoutIdList().size() : 0;
        if (planSize < 1) {
            planSize = 1;
        }
        // No stored index yet: continue the plan from the number of completed sessions
        if (workoutPlan.getPriority() < 0) {
            // Counts completed sessions of this workout from first install to now and wraps the
            // count around the plan length. For example, 7 completed sessions in a 3-step plan
            // give 7 % 3 = 1. The index is then saved so the next load skips this query.
            int index = getInstance().getCompletedTrainingRecords(workoutId, CommonUtils.getFirstInstallTime(), System.currentTimeMillis()).size() % planSize;
            workoutPlan.setPriority(index);
            replaceWorkoutPlan(workoutPlan);
        }
        return workoutPlan;
    }

    /**
     * Goes through loadWorkoutPlan, so reading the start time may also store a derived plan index.
     */
    public long getWorkoutPlanStartTime(String workoutId) {
        Schedule workoutPlan = loadWorkoutPlan(workoutId);
        return null == workoutPlan ? 0 : workoutPlan.getStart();
    }

    /**
     * Safe to dereference because loadWorkoutPlan never returns null. The result is the stored or
     * freshly derived index.
     */
    public int getWorkoutPlanIndex(String workoutId) {
        return loadWorkoutPlan(workoutId).getPriority();
    }

    /**
     * Uses insert rather than insertOrThrow. A constraint failure makes insert return -1 without
     * throwing, so the transaction still commits and the row is simply missing.
     */
    public void insertTrainingRecord(Task record) {
        database.beginTransaction();
        try {
            if (null != record) {
                ContentValues values = trainingRecordToValues(record);
                if (values != null) {
                    database.insert("training_record", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   insertTrainingRecord : Exception = " + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Maps only the first row of the result. It returns null when no row matches or the query
     * throws.
     */
    private Task queryTrainingRecord(boolean distinct, String table, String[] columns,
                                     String selection, String[] selectionArgs, String groupBy, String having,
                                     String orderBy, String limit) {
        Cursor cursor = null;
        Task trainingRecord = null;
        try {
            cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (null != cursor && cursor.moveToNext()) {
                trainingRecord = toTrainingRecord(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "queryTrainingRecord: Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return trainingRecord;
    }

    /**
     * Collects every row in cursor order. If mapping fails partway through, the rows read so far
     * stay in the returned list. It is never null.
     */
    private List<Task> queryTrainingRecords(boolean distinct, String table, String[] columns,
                                            String selection, String[] selectionArgs, String groupBy, String having,
                                            String orderBy, String limit) {
        List<Task> records = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            while (null != cursor && cursor.moveToNext()) {
                Task trainingRecord = toTrainingRecord(cursor);
                records.add(trainingRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "queryTrainingRecords: Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return records;
    }

    /**
     * Widens the bounds to the start of the first day and the end of the last day, both inclusive,
     * and orders rows by training_time ascending. Passing the same instant twice therefore returns
     * that whole calendar day.
     */
    public List<Task> getTrainingRecords(long startDate, long endDate) {
        return queryTrainingRecords(true, "training_record", null,
                "training_time >= ? AND training_time <= ?",
                new String[]{String.valueOf(CommonUtils.getDayStartMillis(startDate)),
                        String.valueOf(CommonUtils.getEndOfDayMillis(endDate))},
                null, null, "training_time", null);
    }

    /**
     * Single-day form: the same instant is used for both bounds, and the widening above turns it
     * into the full day.
     */
    public List<Task> getTrainingRecords(Date date) {
        return getTrainingRecords(date.getTime(), date.getTime());
    }

    /**
     * Unlike the day-based queries, the time bounds are used as raw milliseconds without widening.
     * Ordering by training_time desc with limit 1 returns the newest matching session, or null.
     */
    public Task getTrainingRecord(String workoutId, int worgoutPlanIndex, long startDate, long endDate) {
        return queryTrainingRecord(true, "training_record", null,
                "training_workout_id = ? AND training_workout_plan_index = ? AND training_time >= ? AND training_time <= ?",
                new String[]{workoutId, String.valueOf(worgoutPlanIndex), String.valueOf(startDate), String.valueOf(endDate)},
                null, null, "training_time desc", String.valueOf(1));
    }

    /**
     * Newest session of any workout, or null when the table is empty or the query fails.
     */
    public Task getLatestTrainingRecord() {
        return queryTrainingRecord(true, "training_record", null,
                null, null, null, null, "training_time desc", String.valueOf(1));
    }

    /**
     * Bounds are widened to whole days here, while the workoutId overload below compares raw
     * milliseconds.
     */
    public List<Task> getCompletedTrainingRecords(Date startDate, Date endDate) {
        long start = CommonUtils.getDayStartMillis(startDate.getTime());
        long end = CommonUtils.getEndOfDayMillis(endDate.getTime());
        return queryTrainingRecords(true, "training_record", null,
                "training_time >= ? AND training_time <= ? AND training_completed = 1",
                new String[]{String.valueOf(start), String.valueOf(end)},
                null, null, "training_time", null);
    }

    /**
     * loadWorkoutPlan calls this overload with the first-install time and the current time. Only
     * the size of the result is used there.
     */
    public List<Task> getCompletedTrainingRecords(String workoutId, long startDate, long endDate) {
        return queryTrainingRecords(true, "training_record", null,
                "training_workout_id = ? AND training_time >= ? AND training_time <= ? AND training_completed = 1",
                new String[]{workoutId, String.valueOf(startDate), String.valueOf(endDate)},
                null, null, "training_time", null);
    }

    /**
     * Completed sessions are all listed, in time order. Uncompleted ones are grouped by workout
     * and by local calendar day, so each workout contributes at most one uncompleted row per day.
     * SQLite picks which row of a group supplies the other columns. The list is not re-sorted:
     * completed records come first, then the uncompleted groups.
     */
    public List<Task> getAllTrainingRecords(Date startDate, Date endDate) {
        long start = CommonUtils.getDayStartMillis(startDate.getTime());
        long end = CommonUtils.getEndOfDayMillis(endDate.getTime());
        List<Task> records = new ArrayList<>();
        List<Task> completedRecords = getCompletedTrainingRecords(startDate, endDate);
        records.addAll(completedRecords);

        // training_time is stored in milliseconds. Dividing by 1000.0 gives the seconds that
        // 'unixepoch' expects, and 'localtime' makes the grouping follow the device's calendar
        // days.
        List<Task> uncompletedRecords = queryTrainingRecords(true, "training_record", null,
                "training_time >= ? AND training_time <= ? AND training_completed != 1",
                new String[]{String.valueOf(start), String.valueOf(end)},
                "training_workout_id, date(training_time / 1000.0, 'unixepoch', 'localtime')",
                null, null, null);

        records.addAll(uncompletedRecords);
        return records;
    }

    /**
     * Gives one Date per local day that has any record, ordered by training_time. Each Date is the
     * time of a row SQLite chose from that day's group, not midnight.
     */
    public List<Date> getTrainingDates() {
        List<Date> dates = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(true, "training_record", new String[]{"training_time"},
                    null, null, "date(training_time / 1000.0, 'unixepoch', 'localtime')", null, "training_time", null);
            while (null != cursor && cursor.moveToNext()) {
                int timeIndex = cursor.getColumnIndex("training_time");
                long trainingTime = cursor.getLong(timeIndex);
                Date date = new Date(trainingTime);
                dates.add(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryTrainingDates : Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return dates;
    }

    /**
     * Generic DayRecord query used by the two daily-data readers. It returns an empty list on
     * failure and keeps any rows read before an exception.
     */
    public List<DayRecord> queryDailyTrainingData(boolean distinct, String table, String[] columns,
                                                  String selection, String[] selectionArgs, String groupBy, String having,
                                                  String orderBy, String limit) {
        List<DayRecord> dailyDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            while (null != cursor && cursor.moveToNext()) {
                DayRecord dailyData = toDailyTrainingData(cursor);
                dailyDataList.add(dailyData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryDailyTrainingData: Exception = " + e);
        } finally {
            closeCursor(cursor);
        }
        return dailyDataList;
    }

    /**
     * Daily rows are keyed by start-of-day milliseconds, so the lookup normalizes the date the
     * same way before comparing for equality. It returns the first match, or null when there is
     * none.
     */
    public DayRecord getDailyTrainingData(Date date) {
        List<DayRecord> dailyRecords = queryDailyTrainingData(true, "daily_training_data", null,
                "date = ?",
                new String[]{String.valueOf(CommonUtils.getDayStartDate(date).getTime())},
                null, null, "date", null);
        if (dailyRecords.size() == 0)
            return null;
        return dailyRecords.get(0);
    }

    public List<DayRecord> getAllDailyTrainingData() {
        return queryDailyTrainingData(true, "daily_training_data", null,
                null, null, null, null, null, null);
    }

    /**
     * Gives 0 both when the day has no row and when the query fails, so callers cannot tell the
     * two cases apart.
     */
    public int getDailyCalories(Date date) {
        Cursor cursor = null;
        date = CommonUtils.getDayStartDate(date);
        int calories = 0;
        try {
            cursor = database.query(true, "daily_training_data", new String[]{"daily_cal"},
                    "date = ?", new String[]{String.valueOf(date.getTime())}, null, null, "date", null);
            if (null != cursor && cursor.moveToNext()) {
                calories = cursor.getInt(cursor.getColumnIndex("daily_cal"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryDailyCalories: Exception = " + e);
        } finally {
            closeCursor(cursor);
        }
        return calories;
    }

    /**
     * Sums daily_cal in Java over every day row from the start of startDate to the end of endDate,
     * inclusive. Because rows are keyed at the start of the day, endDate's own row falls inside
     * the range.
     */
    public int getTotalCalories(Date startDate, Date endDate) {
        Cursor cursor = null;
        long start = CommonUtils.getDayStartMillis(startDate.getTime());
        long end = CommonUtils.getEndOfDayMillis(endDate.getTime());
        int calories = 0;
        try {
            cursor = database.query(true, "daily_training_data", new String[]{"daily_cal"},
                    "date >= ? AND date <= ?", new String[]{String.valueOf(start), String.valueOf(end)},
                    null, null, "date", null);
            while (null != cursor && cursor.moveToNext()) {
                calories += cursor.getInt(cursor.getColumnIndex("daily_cal"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryDailyCalories : Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return calories;
    }

    /**
     * The period is the week between CommonUtils.getWeekStart and getWeekEnd.
     */
    public int getCurrentPeriodCalories() {
        return getTotalCalories(CommonUtils.getWeekStart(), CommonUtils.getWeekEnd());
    }

    /**
     * Same inclusive whole-day range as getTotalCalories, summing the daily_dutation column as a
     * long.
     */
    public long getTotalDuration(Date startDate, Date endDate) {
        Cursor cursor = null;
        long start = CommonUtils.getDayStartMillis(startDate.getTime());
        long end = CommonUtils.getEndOfDayMillis(endDate.getTime());
        long duration = 0;
        try {
            cursor = database.query(true, "daily_training_data", new String[]{"daily_dutation"},
                    "date >= ? AND date <= ?", new String[]{String.valueOf(start), String.valueOf(end)},
                    null, null, "date", null);
            while (null != cursor && cursor.moveToNext()) {
                duration += cursor.getLong(cursor.getColumnIndex("daily_dutation"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryDailyDuration : Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return duration;
    }

    public long getCurrentPeriodDuration() {
        return getTotalDuration(CommonUtils.getWeekStart(), CommonUtils.getWeekEnd());
    }

    /**
     * Adds to the stored totals rather than overwriting them. It reads the day's row, sums it with
     * the new values and replaces the row. For example, a stored 120 cal and 600000 ms plus a call
     * with 80 and 300000 writes 200 and 900000. The read happens inside the same transaction on
     * the shared connection.
     */
    public void replaceDailyCaloriesAndDuration(Date date, int calories, long duration) {
        date = CommonUtils.getDayStartDate(date);
        DayRecord dailyData = new DayRecord(date);
        dailyData.setCount(calories);
        dailyData.setElapsed(duration);
        database.beginTransaction();
        try {
            DayRecord dbDailyData = getDailyTrainingData(date);
            database.replaceOrThrow("daily_training_data", null, mergeDailyValues(dbDailyData, dailyData));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   replaceDailyCaloriesAndDuration : Exception = " + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    public void replaceDailyWeight(Date date, int weight) {
        // The date is normalized to the start of the day, so all weights for one calendar day
        // carry the same date key.
        date = CommonUtils.getDayStartDate(date);
        DateCount dailyWeight = new DateCount(date, weight);
        database.beginTransaction();
        try {
            getDailyTrainingData(date);
            database.replaceOrThrow("daily_weight", null, dailyWeightToValues(dailyWeight));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   replaceDailyWeight : Exception = " + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * All weights ordered by date ascending. It returns an empty list on failure.
     */
    public List<DateCount> getAllDailyWeights() {
        List<DateCount> dailyWeightList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(true, "daily_weight",
                    null, null, null, null, null, "date", null);
            while (null != cursor && cursor.moveToNext()) {
                DateCount dailyWeight = toDailyWeight(cursor);
                dailyWeightList.add(dailyWeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryAllDailyWeight : Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        return dailyWeightList;
    }

    /**
     * Reads the single newest weight by date desc with limit 1.
     */
    public int getLatestDailyWeight() {
        Cursor cursor = null;
        DateCount dailyWeight = null;
        try {
            cursor = database.query(true, "daily_weight",
                    null, null, null, null, null, "date desc", String.valueOf(1));
            if (null != cursor && cursor.moveToNext()) {
                dailyWeight = toDailyWeight(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TrainingDBManager", hashCode() + "   queryAllDailyWeight : Exception = " + e.toString());
        } finally {
            closeCursor(cursor);
        }
        // fallback value when no weight has been recorded
        return null != dailyWeight ? dailyWeight.getCount() : 61235;
    }

    /**
     * Column-to-field mapping: workout_id to name, workout_plan_starttime to start,
     * workout_plan_last_training_time to end, workout_plan_index to priority. workoutPlanToValues
     * below must stay its exact inverse.
     */
    private Schedule toWorkoutPlan(Cursor cursor) {
        String planId = cursor.getString(cursor.getColumnIndex("workout_id"));
        long start = cursor.getLong(cursor.getColumnIndex("workout_plan_starttime"));
        long end = cursor.getLong(cursor.getColumnIndex("workout_plan_last_training_time"));
        int index = cursor.getInt(cursor.getColumnIndex("workout_plan_index"));
        return new Schedule(planId, start, end, index);
    }

    private ContentValues workoutPlanToValues(Schedule workoutPlan){
        ContentValues values = new ContentValues();
        values.put("workout_id", workoutPlan.getName());
        values.put("workout_plan_starttime", workoutPlan.getStart());
        values.put("workout_plan_last_training_time", workoutPlan.getEnd());
        values.put("workout_plan_index", workoutPlan.getPriority());
        return values;
    }

    /**
     * training_completed is read as true only when it equals 1, so any other stored value counts
     * as not completed. This matches the "= 1" and "!= 1" filters used in the queries above.
     */
    private Task toTrainingRecord(Cursor cursor){
        String workoutId = cursor.getString(cursor.getColumnIndex("training_workout_id"));
        int workoutPlanIndex = cursor.getInt(cursor.getColumnIndex("training_workout_plan_index"));
        long trainingTime = cursor.getLong(cursor.getColumnIndex("training_time"));
        long trainingDuration = cursor.getLong(cursor.getColumnIndex("training_duration"));
        int trainingCal = cursor.getInt(cursor.getColumnIndex("training_cal"));
        int movementProgress = cursor.getInt(cursor.getColumnIndex("training_movement_progress"));
        boolean isCompleted = cursor.getInt(cursor.getColumnIndex("training_completed")) == 1 ? true : false;
        return new Task(workoutId, workoutPlanIndex, trainingTime, trainingDuration, trainingCal, movementProgress, isCompleted);
    }

    /**
     * Inverse of toTrainingRecord: type holds the plan index, createdAt the session time, endTime
     * the duration, count the calories and status the movement progress.
     */
    private ContentValues trainingRecordToValues(Task record) {
        ContentValues values = new ContentValues();
        values.put("training_workout_id", record.getName());
        values.put("training_workout_plan_index", record.getType());
        values.put("training_time", record.getCreatedAt());
        values.put("training_duration", record.getEndTime());
        values.put("training_cal", record.getCount());
        values.put("training_movement_progress", record.getStatus());
        values.put("training_completed", record.isDone() ? 1 : 0);
        return values;
    }

    /**
     * Rebuilds a DayRecord with count holding calories and elapsed holding duration, the same
     * fields that mergeDailyValues adds.
     */
    private DayRecord toDailyTrainingData(Cursor cursor) {
        long time = cursor.getLong(cursor.getColumnIndex("date"));
        int cal = cursor.getInt(cursor.getColumnIndex("daily_cal"));
        long duration = cursor.getLong(cursor.getColumnIndex("daily_dutation"));
        DayRecord dailyData = new DayRecord(new Date(time));
        dailyData.setCount(cal);
        dailyData.setElapsed(duration);
        return dailyData;
    }

    /**
     * When the day has no stored row, a fresh DayRecord for the same date is used as the base. The
     * date written comes from the new data, which the callers have already normalized to the start
     * of the day.
     */
    private ContentValues mergeDailyValues(DayRecord dbDailyData, DayRecord dailyData) {
        if (dbDailyData == null) {
            dbDailyData = new DayRecord(dailyData.getDate());
        }
        ContentValues values = new ContentValues();
        values.put("date", dailyData.getDate().getTime());
        values.put("daily_cal", dbDailyData.getCount() + dailyData.getCount());
        values.put("daily_dutation", dbDailyData.getElapsed() + dailyData.getElapsed());
        return values;
    }

    /**
     * Reads the date key and the weight from one daily_weight row. The query selects all columns
     * so both names resolve.
     */
    private DateCount toDailyWeight(Cursor cursor) {
        long time = cursor.getLong(cursor.getColumnIndex("date"));
        int weight = cursor.getInt(cursor.getColumnIndex("daily_weight"));
        DateCount dailyWeight = new DateCount(new Date(time), weight);
        return dailyWeight;
    }

    /**
     * Writes the normalized date key and the weight. Together with replaceOrThrow, this is what
     * lets a later weight for the same day take the place of an earlier one.
     */
    private ContentValues dailyWeightToValues(DateCount dailyWeight) {
        ContentValues values = new ContentValues();
        values.put("date", dailyWeight.getDate().getTime());
        values.put("daily_weight", dailyWeight.getCount());
        return values;
    }

    /**
     * Accepts null and swallows anything thrown by close, so it can run in every finally block
     * above without hiding the query's own result.
     */
    public void closeCursor(Cursor c) {
        if(c == null){
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {

        }

    }
}
