package com.telvavo.workoutwoman.weightloss;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The device's part for the training screens (app under MyApplication, data from stubs/server):
 * frames only come with the clock (else idling the looper would run every animation, a whole
 * workout, at once), activities the app starts are started, and the clock is moved on.
 */
public class TrainingFlow {

    public static void init() throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        // What the plan and routine tabs load before they open a workout.
        AtomicInteger loaded = new AtomicInteger();
        TrainingRepository.getInstance().loadTrainingPlans((success, data) -> loaded.incrementAndGet());
        TrainingRepository.getInstance().loadRoutines((success, data) -> loaded.incrementAndGet());
        waitFor(() -> loaded.get() == 2);
    }

    /**
     * Runs the main looper in small clock steps, giving the app's threads real time, until the
     * condition holds (at most 30 s).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Moves the clock on frame by frame (16 ms), as a device's display would.
     */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
        }
    }

    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        @SuppressWarnings("unchecked") T activity = (T) controller.get();
        return activity;
    }

    public static Intent waitForStarted(Activity from) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * The workout screen of a plan day or a routine, opened with the app's own intent, loaded.
     */
    public static WorkoutDetailOldActivity openDetail(String id, int dayIndex) throws Exception {
        WorkoutDetailOldActivity detail = start(CommonUtils.createWorkoutIntent(RuntimeEnvironment.getApplication(), id, dayIndex));
        waitFor(() -> detail.findViewById(R.id.load_layout).getVisibility() == View.GONE);
        run(100);
        return detail;
    }

    /**
     * "Start now" on the workout screen: downloads the media, then the screen opens training.
     */
    public static Intent startTraining(String id, int dayIndex) throws Exception {
        WorkoutDetailOldActivity detail = openDetail(id, dayIndex);
        detail.findViewById(R.id.start_now_layout).performClick();
        Intent training = waitForStarted(detail);
        assertNotNull(training);
        return training;
    }

    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
