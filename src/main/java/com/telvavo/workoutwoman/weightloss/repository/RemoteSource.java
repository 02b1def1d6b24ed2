/*
 * Package-private contract for fetching plans, routines and a single workout from the network,
 * with every result delivered through a Callback instead of a return value.
 */
package com.telvavo.workoutwoman.weightloss.repository;

import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;

import java.util.List;

interface RemoteSource {
    void fetchTrainingPlans(Callback<List<TrainingPlan>> c);

    void fetchRoutines(Callback<List<Routine>> c);

    void fetchWorkout(String id, Callback<Workout> c);
}
