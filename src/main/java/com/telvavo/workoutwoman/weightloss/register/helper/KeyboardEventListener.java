package com.telvavo.workoutwoman.weightloss.register.helper;

/**
 * Callbacks for layout lifecycle events; no implementor or caller appears alongside it.
 */
public interface KeyboardEventListener {

  void onLayoutReady();

  void onLayoutChanged();

  void onLayoutDetached();
}
