/*
 * Stores recipe data as Gson JSON in shared preferences, along with the time it was written, so
 * the data can be reused later on the same day. save writes both values. load parses the stored
 * JSON back. isCacheValid checks the stored time with CommonUtils.isSameDay. clear blanks the JSON
 * but leaves the stored time in place.
 */
package com.telvavo.workoutwoman.weightloss.food.cache;

import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.vallara.land.preference.PreferenceHelper;

import java.lang.reflect.Type;

public class RecipeCache {

    public void save(RecipeData recipeData) {
        // A null or empty list is never stored, so any earlier cache and its time stay as they
        // were.
        if (recipeData != null && recipeData.getDailyRecipeList() != null
                && recipeData.getDailyRecipeList().size() > 0) {
            String recipeDataJson = new Gson().toJson(recipeData);
            writeCacheJson(recipeDataJson);
            writeCacheTime(System.currentTimeMillis());
        }
    }

    public RecipeData load() {
        String jsonData = readCacheJson();
        Type type = new TypeToken<RecipeData>(){}.getType();
        // After clear the stored string is empty, and Gson returns null for it rather than an
        // object.
        return new Gson().fromJson(jsonData, type);
    }

    public boolean isCacheValid() {
        return CommonUtils.isSameDay(readCacheTime());
    }

    public void clear() {
        writeCacheJson("");
    }


    private long readCacheTime() {
        // Defaults to 0 when no time has been saved yet.
        return PreferenceHelper.getInstance().getLong("last_cache_recipe_data_time", 0);
    }

    private void writeCacheTime(long time) {
        PreferenceHelper.getInstance().putLong("last_cache_recipe_data_time", time);
    }

    private String readCacheJson() {
        return PreferenceHelper.getInstance().getString("recipe_data_cache", "");
    }

    private void writeCacheJson(String recipeDataJson) {
        PreferenceHelper.getInstance().putString("recipe_data_cache", recipeDataJson);
    }
}
