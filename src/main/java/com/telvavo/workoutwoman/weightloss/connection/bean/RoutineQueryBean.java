/*
 * Gson target for a reply data object, mapping its workout_list array to a list of Routine
 * objects.
 */
package com.telvavo.workoutwoman.weightloss.connection.bean;

import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoutineQueryBean {

    @SerializedName("workout_list")
    private List<Routine> routineList;

    public List<Routine> getRoutineList() {
        return routineList;
    }
}
