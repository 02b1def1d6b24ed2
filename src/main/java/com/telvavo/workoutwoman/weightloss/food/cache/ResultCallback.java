/*
 * Generic callback that receives a success flag together with the result value.
 */
package com.telvavo.workoutwoman.weightloss.food.cache;

public interface ResultCallback<T> {
    void onResult(boolean success, T result);
}
