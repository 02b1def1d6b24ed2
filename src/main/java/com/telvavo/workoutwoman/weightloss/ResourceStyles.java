package com.telvavo.workoutwoman.weightloss;

/**
 * Styleable attribute arrays of the app's custom views, read by index in their constructors.
 */
public final class ResourceStyles {

    public static final class Styleable {
        /** Read by CircleProgressBar. */
        public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
    }

    public static final class CircleProgressBarStyleable {
        /** Read by IncreaseAnimTextView. */
        public static final int[] IncreaseAnimTextView = R.styleable.IncreaseAnimTextView;
        /** Read by WaveView. */
        public static final int[] WaveView = R.styleable.WaveView;
    }
}
