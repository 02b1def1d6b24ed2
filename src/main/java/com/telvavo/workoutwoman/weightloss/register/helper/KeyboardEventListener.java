package com.telvavo.workoutwoman.weightloss.register.helper;

/**
 * Callbacks for layout lifecycle events; the registration host activity implements it.
 */
public interface KeyboardEventListener {

  void onLayoutReady();

  void onLayoutChanged();

  void onLayoutDetached();
}
