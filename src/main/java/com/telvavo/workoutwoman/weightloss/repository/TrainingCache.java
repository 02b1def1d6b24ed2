/*
 * Package-private contract for the local store that TrainingRepository reads first: list and by-id
 * getters and setters for plans, routines and workouts, id lists, a validity check that decides
 * when the repository wipes everything, and clearCache.
 */
package com.telvavo.workoutwoman.weightloss.repository;

import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;

import java.util.List;

interface TrainingCache {
    List<TrainingPlan> getTrainingPlans();

    void saveTrainingPlans(List<TrainingPlan> list);

    TrainingPlan getTrainingPlan(String id);

    List<Routine> getRoutines();

    void saveRoutines(List<Routine> list);

    Routine getRoutine(String id);

    Workout getWorkout(String id);

    void saveWorkout(Workout workout);

    List<String> getWorkoutIds();

    List<String> getRoutineIds();

    boolean isCacheValid();

    void clearCache();
}
