/*
 * Gson model for one day's recipes: a date string plus the meals read from the JSON field
 * meal_list.
 */
package com.telvavo.workoutwoman.weightloss.food.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DailyRecipe {
    private String date;

    @SerializedName("meal_list")
    private List<Meal> mealList;

    public String getDate() {
        return date;
    }

    public List<Meal> getMealList() {
        return mealList;
    }
}
