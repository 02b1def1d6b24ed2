/*
 * Single-method result hook; success tells whether data came through.
 */
package com.telvavo.workoutwoman.weightloss.repository;

public interface Callback<T> {

    void onResult(boolean success, T data);
}
