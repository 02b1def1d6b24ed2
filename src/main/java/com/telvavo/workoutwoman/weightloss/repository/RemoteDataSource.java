/*
 * Implements RemoteSource by building one query task per request and calling execute() on it. Each
 * task receives the caller's Callback, so results come back through that callback rather than as a
 * return value, and none of these methods returns data itself. The Workout fetch also hands the
 * requested id to its task.
 */
package com.telvavo.workoutwoman.weightloss.repository;

import com.telvavo.workoutwoman.weightloss.connection.RoutineQueryRequest;
import com.telvavo.workoutwoman.weightloss.connection.TrainingPlanQueryTask;
import com.telvavo.workoutwoman.weightloss.connection.WorkoutQueryTask;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;

import java.util.List;

public class RemoteDataSource implements RemoteSource {

    @Override
    public void fetchTrainingPlans(Callback<List<TrainingPlan>> callback) {

        TrainingPlanQueryTask task = new TrainingPlanQueryTask(callback);
        task.execute();
    }

    @Override
    public void fetchRoutines(Callback<List<Routine>> callback) {

        RoutineQueryRequest queryTask = new RoutineQueryRequest(callback);
        queryTask.execute();
    }

    @Override
    public void fetchWorkout(String id, Callback<Workout> callback) {
        WorkoutQueryTask queryTask = new WorkoutQueryTask(id, callback);
        queryTask.execute();
    }
}
