/*
 * Gson target for the workout details data object, holding its single workout.
 */
package com.telvavo.workoutwoman.weightloss.connection.bean;

import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;

public class WorkoutQueryBean {
    private Workout workout;

    public Workout getWorkout() {
        return workout;
    }
}
