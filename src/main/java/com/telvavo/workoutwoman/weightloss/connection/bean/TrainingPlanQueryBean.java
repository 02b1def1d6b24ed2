/*
 * Gson target for the plan list data object, whose plans array becomes this list.
 */
package com.telvavo.workoutwoman.weightloss.connection.bean;

import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;

import java.util.List;

public class TrainingPlanQueryBean {
    private List<TrainingPlan> plans;

    public List<TrainingPlan> getPlans() {
        return plans;
    }
}
