/*
 * Wraps the TrainingDataStore as the local cache of plans, routines and workouts, and keeps one
 * shared save time in PreferenceHelper under "last_chche_data_time". The two list saves stamp that
 * time only when the current window has lapsed, and isCacheValid measures against a five-day
 * window from it. Workout saves and all reads go straight to the store and never touch the time.
 */
package com.telvavo.workoutwoman.weightloss.repository;

import com.telvavo.workoutwoman.weightloss.database.TrainingDataStore;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import net.vallara.land.preference.PreferenceHelper;

import java.util.List;

public class CacheStore implements TrainingCache {
    private TrainingDataStore store;

    public CacheStore() {
        store = TrainingDataStore.getInstance();
    }

    @Override
    public void saveTrainingPlans(List<TrainingPlan> list) {
        // Null or empty lists return before the timestamp step, so an empty response never opens a
        // new validity window.
        if (list == null || list.isEmpty()) {
            return;
        }
        // The time is set only once the window has run out, so saves inside a live window do not
        // extend it. Example: stamped at day 0 and saved again at day 3, the cache still lapses at
        // day 5.
        if (!isCacheValid()) {
            setLastCacheTime(System.currentTimeMillis());
        }
        store.saveTrainingPlans(list);
    }

    @Override
    public List<TrainingPlan> getTrainingPlans() {
        return store.getTrainingPlans();
    }

    @Override
    public TrainingPlan getTrainingPlan(String id) {
        return store.loadTrainingPlan(id);
    }

    @Override
    public void saveRoutines(List<Routine> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!isCacheValid()) {
            setLastCacheTime(System.currentTimeMillis());
        }
        store.saveRoutines(list);
    }

    @Override
    public List<Routine> getRoutines() {
        return store.getRoutines();
    }

    @Override
    public Routine getRoutine(String id) {
        return store.loadRoutine(id);
    }

    @Override
    public void saveWorkout(Workout workout) {
        if (workout == null) {
            return;
        }
        store.saveWorkout(workout);
    }

    @Override
    public Workout getWorkout(String id) {
        return store.loadWorkout(id);
    }

    @Override
    public List<String> getWorkoutIds() {
        return store.getTrainingIds();
    }

    @Override
    public List<String> getRoutineIds() {
        return store.getTrainingTitles();
    }

    @Override
    public boolean isCacheValid() {
        long lastTime = getLastCacheTime();
        long now = System.currentTimeMillis();
        // 缓存有效期5天
        if (Math.abs(now - lastTime) < 432000000L) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clearCache() {
        store.clearAll();
    }

    private long getLastCacheTime() {
        return PreferenceHelper.getInstance().getLong("last_chche_data_time", 0L);
    }

    private void setLastCacheTime(long t) {
        PreferenceHelper.getInstance().putLong("last_chche_data_time", t);
    }
}
