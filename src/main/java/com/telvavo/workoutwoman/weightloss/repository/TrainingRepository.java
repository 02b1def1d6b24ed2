/*
 * Answers plan, routine and workout requests from the local cache first and falls back to the
 * remote source only when the cache has nothing. List loads first call isCacheValid and wipe the
 * whole cache once it reports false; workout loads skip that check. Remote results go to the
 * caller's Callback before they are written into the cache, and only successful fetches are saved.
 * The plain getters and has* checks read only the cache and never start a fetch.
 */
package com.telvavo.workoutwoman.weightloss.repository;

import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import net.vallara.land.utils.Logger;

import java.util.List;

/**
 * 业务数据仓库
 */
public class TrainingRepository {
    private static final String logTag = "d";
    private TrainingCache cache;
    private RemoteSource remote;

    /**
     * The instance is built when Holder is first touched, which is the first getInstance call, and
     * JVM class initialization runs that only once.
     */
    private static class Holder {
        private static TrainingRepository instance = new TrainingRepository();
    }

    public static TrainingRepository getInstance() {
        return Holder.instance;
    }

    /**
     * Private, so getInstance is the only way to reach the repository; cache and remote are fixed
     * for the life of the process.
     */
    private TrainingRepository() {
        cache = new CacheStore();
        remote = new RemoteDataSource();
    }

    // trainingPlan
    public void loadTrainingPlans(Callback<List<TrainingPlan>> callback) {
        // An expired window clears everything the cache holds, not just plans, so the read below
        // comes back empty and forces a remote fetch.
        if (!cache.isCacheValid()) {
            Logger.debug(logTag, "cache is not Vaild !!!");
            cache.clearCache();
        }
        List<TrainingPlan> result = cache.getTrainingPlans();
        // A null or empty cached list counts as a miss; a non-empty one is reported as success
        // with no network call.
        if (result == null || result.isEmpty()) {
            Logger.debug(logTag, "trainingPlanList use remote");
            remote.fetchTrainingPlans(new Callback<List<TrainingPlan>>() {
                @Override
                public void onResult(boolean success, List<TrainingPlan> data) {
                    Logger.debug(logTag, "fetch trainingPlanList from remote finished, success = " + success);
                    // Sorting happens before both the callback and the save. Because the callback
                    // runs before saveTrainingPlans, a getTrainingPlan call made from inside it
                    // may not find the new plans yet; on failure the caller still gets data with
                    // success false and nothing is cached.
                    data = CommonUtils.sortList(data);
                    if (callback != null) {
                        callback.onResult(success, data);
                    }
                    if (success) {
                        cache.saveTrainingPlans(data);
                    }
                }
            });
        } else {
            Logger.debug(logTag, "trainingPlanList use cache");
            if (callback != null) {
                callback.onResult(true, result);
            }
        }
    }

    public TrainingPlan getTrainingPlan(String id) {
        return cache.getTrainingPlan(id);
    }

    // routine
    public void loadRoutines(Callback<List<Routine>> callback) {
        // Same expiry check and cache-then-remote flow as loadTrainingPlans, applied to routines.
        if (!cache.isCacheValid()) {
            Logger.debug(logTag, "cache is not Vaild !!!");
            cache.clearCache();
        }
        List<Routine> result = cache.getRoutines();
        if (result == null || result.isEmpty()) {
            Logger.debug(logTag, "routineList use remote");
            remote.fetchRoutines(new Callback<List<Routine>>() {
                @Override
                public void onResult(boolean success, List<Routine> data) {
                    Logger.debug(logTag, "fetch routineList from remote finished, success = " + success);
                    data = CommonUtils.sortList(data);
                    if (callback != null) {
                        callback.onResult(success, data);
                    }
                    if (success) {
                        cache.saveRoutines(data);
                    }
                }
            });
        } else {
            Logger.debug(logTag, "routineList use cache");
            if (callback != null) {
                callback.onResult(true, result);
            }
        }
    }

    public List<Routine> getRoutineList() {
        return cache.getRoutines();
    }

    public Routine getRoutine(String id) {
        return cache.getRoutine(id);
    }

    // Workout
    public void loadWorkout(String id, Callback<Workout> callback) {
        // No validity check here, so a cached workout is served however old it is; only a null
        // lookup goes remote.
        Workout result = cache.getWorkout(id);
        if (result == null) {
            Logger.debug(logTag, "workout use remote");
            remote.fetchWorkout(id, new Callback<Workout>() {
                @Override
                public void onResult(boolean success, Workout data) {
                    Logger.debug(logTag, "fetch workout from remote finished, success = " + success);
                    // As with the lists, the caller hears back before saveWorkout runs, and a
                    // failed fetch is never cached.
                    if (callback != null) {
                        callback.onResult(success, data);
                    }
                    if (success) {
                        cache.saveWorkout(data);
                    }
                }
            });
        } else {
            Logger.debug(logTag, "workout use cache； result = " + result);
            if (callback != null) {
                callback.onResult(true, result);
            }
        }
    }

    public Workout getWorkout(String id) {
        return cache.getWorkout(id);
    }

    // others
    public List<String> getWorkoutIds() {
        return cache.getWorkoutIds();
    }

    public List<String> getRoutineIds() {
        return cache.getRoutineIds();
    }

    public String getTitleById(String planId) {
        // Looks up through getInstance(), which is this same object. Plan ids are tried before
        // routine ids, and an id found in neither yields an empty string, never null.
        TrainingPlan trainingPlan = TrainingRepository.getInstance().getTrainingPlan(planId);
        if (null != trainingPlan) {
            return trainingPlan.getTitle();
        } else {
            Routine routine = TrainingRepository.getInstance().getRoutine(planId);
            if (null != routine) {
                return routine.getTitle();
            }
        }
        return "";
    }

    public boolean hasRoutine(String id) {
        return getRoutine(id) != null;
    }

    public boolean hasTrainingPlan(String id) {
        return getTrainingPlan(id) != null;
    }

    /**
     * Tests membership in the cached id list instead of loading the workout; a null id or a null
     * list both give false.
     */
    public boolean hasWorkout(String id) {
        if (id == null) {
            return false;
        }
        List<String> trainingIds = cache.getWorkoutIds();
        if (trainingIds != null) {
            return trainingIds.contains(id);
        }
        return false;
    }

    public void clearCache() {
        cache.clearCache();
    }
}
