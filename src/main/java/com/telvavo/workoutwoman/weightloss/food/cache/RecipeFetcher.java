/*
 * Starts a remote recipe query by creating a request that carries the caller's callback, then
 * executing it.
 */
package com.telvavo.workoutwoman.weightloss.food.cache;

import com.telvavo.workoutwoman.weightloss.connection.RecipeQueryRequest;

public class RecipeFetcher {

    public void fetch(ResultCallback callback) {
        RecipeQueryRequest request = new RecipeQueryRequest(callback);
        request.execute();
    }
}
