package com.telvavo.workoutwoman.weightloss.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;

import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;
import com.telvavo.workoutwoman.weightloss.food.cache.RecipeCache;
import com.telvavo.workoutwoman.weightloss.food.cache.RecipeRepository;
import com.telvavo.workoutwoman.weightloss.food.cache.ResultCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Drives the screens the way the device would: MainActivity as the registration flow opens it
 * (start_source 1), activities the app starts are started in turn, and a finished activity's
 * result is handed back to the one that started it.
 */
class Screens {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    Screens() {
        // Frames come only as the clock is moved on, so idling ends even while an animation
        // repeats (the rating stars pulse until rated).
        ShadowChoreographer.setPaused(true);
    }

    MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start_source", 1);
        stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle();
        return (MainActivity) top();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts the activity the top one asked for, and returns it. */
    Activity followStarted() throws Exception {
        Intent next = shadowOf(top()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, next).setup());
        idle();
        return top();
    }

    /** Destroys the finished top activity and hands its result to the activity below. */
    void returnFromTop() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        assertTrue("top activity did not finish", done.get().isFinishing());
        Activity caller = top();
        done.pause().stop().destroy();
        int code = shadowOf(done.get()).getResultCode();
        shadowOf(caller).receiveResult(done.getIntent(), code, shadowOf(done.get()).getResultIntent());
        idle();
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static void tap(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the latest dialog's wheels (id, value pairs) and presses its OK button. */
    static void pick(int... idValues) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < idValues.length; i += 2) {
            ((NumberPicker) dialog.findViewById(idValues[i])).setValue(idValues[i + 1]);
        }
        assertTrue(dialog.findViewById(R.id.ok_btn).performClick());
        idle();
    }

    /** Runs the main looper a short while. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Moves the clock on frame by frame, so animations play. */
    static void runFor(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Runs the main looper until the condition holds (server answers land there), at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Today's third meal as the server serves it now (the recipe cache cleared first). */
    static String todaysLunch() {
        new RecipeCache().clear();
        AtomicReference<RecipeData> data = new AtomicReference<>();
        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData result) {
                data.set(result);
            }
        });
        try {
            waitFor(() -> data.get() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return data.get().getDailyRecipeList().get(0).getMealList().get(2).getTitle();
    }
}
