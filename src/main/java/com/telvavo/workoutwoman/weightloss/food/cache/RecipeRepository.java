/*
 * Single app-wide entry point for recipe data that prefers the cached copy and falls back to the
 * network. loadRecipes first clears the cache when isCacheValid says it is stale. It then either
 * answers from the cache at once or fetches remotely. A remote result goes to the caller first and
 * is saved into the cache only when the fetch succeeded.
 */
package com.telvavo.workoutwoman.weightloss.food.cache;

import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;

import net.vallara.land.utils.Logger;

public class RecipeRepository {

    private static final String TAG = "d";

    private RecipeCache      cache;
    private RecipeFetcher    fetcher;
    private RecipeRepository() {
        cache = new RecipeCache();
        fetcher = new RecipeFetcher();
    }

    public static RecipeRepository getInstance() {
        // The holder class is initialised on the first call, so the JVM creates the single
        // instance lazily.
        return InstanceHolder.INSTANCE;
    }


    public void loadRecipes(final ResultCallback callback) {
        if (!cache.isCacheValid()) {
            Logger.debug(TAG, "cache is not Vaild !!!");
            cache.clear();
        }
        RecipeData recipeData = cache.load();
        if (recipeData == null || recipeData.getDailyRecipeList().isEmpty()) {
            Logger.debug(TAG, "recipeData use remote");
            fetcher.fetch(new ResultCallback<RecipeData>() {
                @Override
                public void onResult(boolean success, RecipeData recipeData) {
                    Logger.debug(TAG, "fetch recipeData from remote finished, success = " + success);
                    if (callback != null) {
                        callback.onResult(success, recipeData);
                    }
                    if (success) {
                        // Saving happens after the callback, so the caller gets the data before it
                        // is stored; save ignores empty lists.
                        cache.save(recipeData);
                    }
                }
            });
        } else {
            Logger.debug(TAG, "recipeData use cache");
            if (callback != null) {
                callback.onResult(true, recipeData);
            }
        }
    }

    private static class InstanceHolder {

        private static RecipeRepository INSTANCE = new RecipeRepository();
    }
}
