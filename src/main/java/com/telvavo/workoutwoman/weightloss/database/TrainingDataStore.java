/*
 * Stores training plans, routines and workouts as Gson JSON strings in the SQLite tables
 * training_data and workout_data, tagged with the device's current language code. A lazily created
 * singleton opens one writable database in its constructor and shares it across every call. Reads
 * go through queryBeans or queryStrings, which log and swallow exceptions and return whatever list
 * was gathered. Writes build ContentValues in a create*Values method and pass them to replaceRow,
 * one transaction per row. Plans (type 1) and routines (type 2) share training_data and are told
 * apart by the type column and ordered by _index.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TrainingDataStore {
    private static final String TAG = "j";

    /**
     * Opened once in the constructor and kept for the life of the process; no method here closes
     * it.
     */
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * One Gson instance serializes beans into the content column on save and parses them back on
     * read.
     */
    private Gson gson = new Gson();

    /**
     * Holder idiom: the JVM initializes this class, and so builds the store, only on the first
     * getInstance call, and class initialization is thread-safe.
     */
    private static class InstanceHolder {
        private static TrainingDataStore instance = new TrainingDataStore();
    }

    public static TrainingDataStore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Requires AppContextHolder to already hold a context when getInstance is first called;
     * getWritableDatabase may create or upgrade the database at that point.
     */
    private TrainingDataStore() {
        dbHelper = new TrainingInfoOpenHelper(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Distinct plans for the current language with type 1, sorted by _index; the argument order
     * (language, then type) must match the placeholders in LANGUAGE_TYPE_WHERE, and an empty list
     * means no rows or a failed query.
     */
    public List<TrainingPlan> getTrainingPlans() {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        return queryBeans(true, "training_data", new String[]{"content"},
                DbConstants.LANGUAGE_TYPE_WHERE, new String[]{languageCode, String.valueOf(1)}, null, null, "_index", null, TrainingPlan.class);
    }

    /**
     * Limit "1" keeps only the lowest _index match; returns null when nothing matched or the row
     * could not be parsed.
     */
    public TrainingPlan loadTrainingPlan(String id) {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        List<TrainingPlan> trainingPlanList = queryBeans(true, "training_data", new String[]{"content"},
                DbConstants.ID_LANGUAGE_TYPE_WHERE, new String[]{id, languageCode, String.valueOf(1)}, null, null, "_index", String.valueOf(1), TrainingPlan.class);
        if (trainingPlanList.isEmpty()) {
            return null;
        } else {
            return trainingPlanList.get(0);
        }
    }

    /**
     * Same as getTrainingPlans but with type 2, so only routines are returned.
     */
    public List<Routine> getRoutines() {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        return queryBeans(true, "training_data", new String[]{"content"},
                DbConstants.LANGUAGE_TYPE_WHERE, new String[]{languageCode, String.valueOf(2)}, null, null, "_index", null, Routine.class);
    }

    public Routine loadRoutine(String id) {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        List<Routine> routineList = queryBeans(true, "training_data", new String[]{"content"},
                DbConstants.ID_LANGUAGE_TYPE_WHERE, new String[]{id, languageCode, String.valueOf(2)}, null, null, "_index", String.valueOf(1), Routine.class);
        if (routineList.isEmpty()) {
            return null;
        } else {
            return routineList.get(0);
        }
    }

    /**
     * Filters on language only, so ids of both plans and routines come back; distinct collapses
     * repeated ids and null ids are dropped by queryStrings.
     */
    public List<String> getTrainingIds() {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        return queryStrings(true, "training_data", "id",
                DbConstants.LANGUAGE_WHERE, new String[]{languageCode}, null, null, "_index", null);
    }

    /**
     * Same filter as getTrainingIds, so titles of plans and routines are mixed in _index order.
     */
    public List<String> getTrainingTitles() {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        return queryStrings(true, "training_data", "title",
                DbConstants.LANGUAGE_WHERE, new String[]{languageCode}, null, null, "_index", null);
    }

    /**
     * workout_data has no type or _index here, so with several matches the row returned under
     * limit 1 is whichever SQLite yields first.
     */
    public Workout loadWorkout(String id) {
        String languageCode = CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        List<Workout> workoutList = queryBeans(true, "workout_data", new String[]{"content"},
                DbConstants.ID_LANGUAGE_WHERE, new String[]{id, languageCode}, null, null, null, String.valueOf(1), Workout.class);
        if (workoutList.isEmpty()) {
            return null;
        } else {
            return workoutList.get(0);
        }
    }

    /**
     * Each plan is written in its own transaction, so a failure on one plan does not roll back the
     * others.
     */
    public void saveTrainingPlans(List<TrainingPlan> trainingPlans) {
        for (TrainingPlan plan : trainingPlans) {
            saveTrainingPlan(plan);
        }
    }

    /**
     * A null ContentValues means Gson serialization failed, and the plan is skipped without an
     * error reaching the caller.
     */
    public void saveTrainingPlan(TrainingPlan plan) {
        ContentValues cv = createTrainingPlanValues(plan);
        if (cv != null) {
            replaceRow("training_data", cv);
        }
    }

    public void saveRoutines(List<Routine> routines) {
        for (Routine routine : routines) {
            saveRoutine(routine);
        }
    }

    public void saveRoutine(Routine routine) {
        ContentValues cv = createRoutineValues(routine);
        if (cv != null) {
            replaceRow("training_data", cv);
        }
    }

    public void saveWorkout(Workout workout) {
        ContentValues cv = createWorkoutValues(workout);
        if (cv != null) {
            replaceRow("workout_data", cv);
        }
    }

    /**
     * The two deletes run in separate transactions, so clearing is not atomic across both tables.
     */
    public void clearAll() {
        clearWorkoutData();
        clearTrainingData();
    }

    private void clearTrainingData() {
        deleteTable("training_data");
    }

    private void clearWorkoutData() {
        deleteTable("workout_data");
    }

    /**
     * A null where clause makes delete remove every row of the table.
     */
    private void deleteTable(String tableName) {
        database.beginTransaction();
        database.delete(tableName, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Each row's content column is parsed into clazz; rows that parse to null are skipped, and any
     * exception stops the loop and returns the beans collected so far.
     */
    private <T> List<T> queryBeans(boolean distinct, String table, String[] columns,
                            String selection, String[] selectionArgs, String groupBy,
                            String having, String orderBy, String limit, Class<T> clazz) {
        List<T> beanList = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // The null check covers a query that returned no cursor, leaving the list empty.
            while (cursor != null && cursor.moveToNext()) {
                T bean = parseBean(cursor, clazz);
                if (bean != null) {
                    beanList.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, "query: Exception = " + e.getMessage());
        } finally {
            // Runs on success and on exception so the cursor is always released.
            closeCursor(cursor);
        }
        return beanList;
    }

    /**
     * Reads a single named column as strings; the column passed to query is the same one looked up
     * by getColumnIndex, so the index is valid.
     */
    private List<String> queryStrings(boolean distinct, String table, String columnName, String selection,
                               String[] selectionArgs, String groupBy,
                               String having, String orderBy, String limit) {
        List<String> stringList = new ArrayList<String>();
        Cursor cursor = null;

        try {
            cursor = database.query(distinct, table, new String[]{columnName}, selection, selectionArgs, groupBy, having, orderBy, limit);
            while (cursor != null && cursor.moveToNext()) {
                String content = cursor.getString(cursor.getColumnIndex(columnName));
                if (content != null) {
                    stringList.add(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, "queryString: Exception = " + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return stringList;
    }

    /**
     * replaceOrThrow throws instead of returning -1, which skips setTransactionSuccessful;
     * endTransaction then rolls back, and the error is only logged.
     */
    private void replaceRow(String table, ContentValues cv) {
        database.beginTransaction();
        try {
            database.replaceOrThrow(table, null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, hashCode() + "   replace: Exception = " + e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Relies on the query having selected "content"; otherwise getColumnIndex returns -1,
     * getString throws outside this try, and the exception ends the loop in queryBeans.
     */
    private <T> T parseBean(Cursor cursor, Class<T> clazz) {
        T bean = null;
        String json = cursor.getString(cursor.getColumnIndex("content"));
        try {
            bean = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, hashCode() + "   createBean : gson fromJson error, e = " + e.toString());
        }
        return bean;
    }

    /**
     * The language stored is the one current at save time, so a plan saved under one language is
     * only found by reads made under that same language; type 1 matches the value getTrainingPlans
     * filters on.
     */
    private ContentValues createTrainingPlanValues(TrainingPlan plan) {
        String json = null;
        try {
            json = gson.toJson(plan);
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, hashCode() + "   createTrainingPlanContentValues : gson toJson error, e = " + e.toString());
        }
        if (json == null) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("id", plan.getId());
        cv.put("language", CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext()));
        cv.put("title", plan.getTitle());
        cv.put("type", 1);
        cv.put("content", json);
        cv.put("_index", plan.getIndex());
        return cv;
    }

    /**
     * Routines use getOrder for _index and type 2, matching the filter in getRoutines and
     * loadRoutine.
     */
    private ContentValues createRoutineValues(Routine routine) {
        String json = null;
        try {
            json = gson.toJson(routine);
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, hashCode() + "   createTrainingPlanContentValues : gson toJson error, e = " + e.toString());
        }
        if (json == null) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("id", routine.getId());
        cv.put("language", CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext()));
        cv.put("title", routine.getTitle());
        cv.put("type", 2);
        cv.put("content", json);
        cv.put("_index", routine.getOrder());
        return cv;
    }

    /**
     * No type or _index column is written, matching loadWorkout, which filters on id and language
     * only.
     */
    private ContentValues createWorkoutValues(Workout workout) {
        String json = null;
        try {
            json = gson.toJson(workout);
        } catch (Exception e) {
            e.printStackTrace();
            net.vallara.land.utils.Logger.debug(TAG, hashCode() + "   createWorkoutContentValues : gson toJson error, e = " + e.toString());
        }
        if (json == null) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("id", workout.getId());
        cv.put("language", CommonUtils.getLanguageCode(net.vallara.land.context.AppContextHolder.getInstance().getContext()));
        cv.put("title", workout.getTitle());
        cv.put("content", json);
        return cv;
    }

    /**
     * Any Throwable from close is ignored so cleanup in a finally block cannot throw.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e1) {
            }
        }
    }
}
