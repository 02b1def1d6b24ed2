/*
 * Top-level Gson model of the recipe response: the JSON array named recipe becomes the list of
 * daily recipes.
 */
package com.telvavo.workoutwoman.weightloss.food.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecipeData {
    @SerializedName("recipe")
    private List<DailyRecipe> dailyRecipeList;

    public List<DailyRecipe> getDailyRecipeList() {
        return dailyRecipeList;
    }
}
