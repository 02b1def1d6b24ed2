/*
 * Drives the training screens through Robolectric using the TrainingFlow helpers. Judging by the
 * timings asserted, run advances the clock by the given milliseconds, while text and texts read
 * what is on screen. Each test starts a workout or plan day and steps through the get-ready,
 * movement and rest phases while clicking controls. It then checks what TrainingDbManager holds
 * (training records, daily calories, plan index) and which activity was started next. The find
 * helpers walk the view tree for views such as the rest overlay or the calendar's day cells.
 */
package com.telvavo.workoutwoman.weightloss.training;

import static com.telvavo.workoutwoman.weightloss.TrainingFlow.run;
import static com.telvavo.workoutwoman.weightloss.TrainingFlow.text;
import static com.telvavo.workoutwoman.weightloss.TrainingFlow.texts;
import static com.telvavo.workoutwoman.weightloss.TrainingFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.Spanned;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.melrovik.sctools.feedback.SCFeedbackActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.telvavo.workoutwoman.weightloss.CompletedActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.RestActivity;
import com.telvavo.workoutwoman.weightloss.TrainingFlow;
import com.telvavo.workoutwoman.weightloss.calendar.CalendarActivity;
import com.telvavo.workoutwoman.weightloss.calendar.span.DotSpan;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomTimerView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Workouts from "start now" on the workout screen to the end, a rest day and the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrainingTest {

    /**
     * One shared manager; the tests read records, daily calories and plan indexes through it, and
     * the calendar step inserts a record.
     */
    private final TrainingDbManager db = TrainingDbManager.getInstance();

    @Before
    public void setUp() throws Exception {
        TrainingFlow.init();
    }

    @Test
    public void planWorkoutRunsToCompletionAndTheCalendarShowsIt() throws Exception {
        Calendar today = Calendar.getInstance();
        // Read before training, so the later check compares the day's total against this record's
        // count alone, even though other tests here also train today.
        int caloriesBefore = db.getDailyCalories(today.getTime());
        // Plan p1 at day index 0.
        Intent intent = TrainingFlow.startTraining("p1", 0);
        // The device's media reader knows the clips' lengths (the MP4 headers say 2 s and 3 s).
        clipLength("move-2s.mp4", 2000);
        clipLength("move-3s.mp4", 3000);
        // Started only after both clip lengths are registered, since the movement timings below
        // depend on the reported clip durations.
        TrainingActivityB training = TrainingFlow.start(intent);
        // Remembered so that the music toggle below is checked as a flip, whatever the stored
        // preference was.
        boolean music = AppPrefs.isWorkoutMusicEnabled();

        run(1000);
        assertEquals("Get ready", text(training, R.id.tv_counting));
        assertEquals("Jumping Jacks", text(training, R.id.tv_movement_name));
        // At 7.5 s the countdown reads 3; by 12.5 s it is gone, with 18 s of the movement left and
        // 00:12 on the workout clock.
        run(6500);
        assertEquals("3", text(training, R.id.tv_counting));
        run(5000);
        assertEquals(View.GONE, training.findViewById(R.id.tv_counting).getVisibility());
        assertEquals("18 s", text(training, R.id.tv_time_left));
        assertEquals("00:12", text(training, R.id.time_text_view));

        // Pause holds the clock and the movement, resume goes on.
        training.findViewById(R.id.iv_switch).performClick();
        run(5000);
        assertEquals("00:12", text(training, R.id.time_text_view));
        assertEquals("18 s", text(training, R.id.tv_time_left));
        training.findViewById(R.id.iv_switch).performClick();
        run(1000);
        // One running second after resume takes the movement from 18 s to 17 s left.
        assertEquals("17 s", text(training, R.id.tv_time_left));
        training.findViewById(R.id.tool_music).performClick();
        assertEquals(!music, AppPrefs.isWorkoutMusicEnabled());

        // Rest after the movement: +15 s once, then skip.
        run(18000);
        WorkoutRestView rest = find(training.findViewById(R.id.root_view), WorkoutRestView.class);
        assertNotNull(rest);
        // The newline-joined text shows the rest announcing movement 2 of 3, Squats.
        assertTrue(texts(rest), texts(rest).contains("Next 2/3\nSquats\n"));
        // Pause and resume in the rest: the rest goes on where it was and so does the clock.
        run(1500);
        // Captured 1.5 s into the rest, so the pause check compares a value taken mid-rest.
        String restLeft = ((CustomTimerView) rest.findViewById(R.id.timer_view)).getTimeText();
        training.findViewById(R.id.iv_switch).performClick();
        run(2000);
        training.findViewById(R.id.iv_switch).performClick();
        // Two paused seconds leave the rest countdown exactly where it was.
        assertEquals(restLeft, ((CustomTimerView) rest.findViewById(R.id.timer_view)).getTimeText());
        String clock = text(training, R.id.time_text_view);
        run(1000);
        // After resume, the workout clock moves again within one second.
        assertNotEquals(clock, text(training, R.id.time_text_view));
        rest.findViewById(R.id.tv_add_time).performClick();
        run(1000);
        int left = Integer.parseInt(((CustomTimerView) rest.findViewById(R.id.timer_view)).getTimeText());
        // A range rather than one value, so the check holds whichever way the shown seconds round.
        assertTrue("left " + left, left > 40 && left <= 45);
        rest.findViewById(R.id.recover_skip).performClick();
        // Skipping detaches the overlay from the tree and moves on to the second movement.
        assertNull(rest.getParent());
        assertEquals("Squats", text(training, R.id.tv_movement_name));
        // Next and then previous lands back on Squats; the completion intent later reports nothing
        // skipped, so this pair must not count as a skip.
        training.findViewById(R.id.iv_next).performClick();
        assertEquals("Plank", text(training, R.id.tv_movement_name));
        training.findViewById(R.id.iv_previous).performClick();
        assertEquals("Squats", text(training, R.id.tv_movement_name));

        // 8 repetitions of a 3 s clip: 24 s.
        run(10100 + 3500);
        // By now the first 3 s repetition of Squats has passed, so the counter reads 1/8.
        assertEquals("1/8", text(training, R.id.tv_time_left));
        run(20000);
        // About 23.5 s into the 24 s movement (3.5 + 20), no rest has started yet; one more second
        // ends the movement and brings the rest.
        assertNull(find(training.findViewById(R.id.root_view), WorkoutRestView.class));
        run(1000);
        rest = find(training.findViewById(R.id.root_view), WorkoutRestView.class);
        rest.findViewById(R.id.recover_skip).performClick();
        // After the second rest is skipped, this wait lets the last movement run to the end of the
        // workout.
        run(10100 + 15100);

        // Completed: record, day totals and plan day written, then the completed screen.
        assertTrue(training.isFinishing());
        // Reads the intent that the finishing activity launched, without starting it.
        Intent done = shadowOf(training).getNextStartedActivity();
        assertEquals(CompletedActivity.class.getName(), done.getComponent().getClassName());
        // Next was pressed once and previous once: nothing was skipped.
        assertFalse(done.getBooleanExtra("complete_skipped", true));
        Task record = db.getTrainingRecord("p1", 0, 0, System.currentTimeMillis());
        assertTrue(record.isDone());
        // The completed screen receives the same end time and calorie count that were stored, with
        // the float calories cut to an int.
        assertEquals(done.getLongExtra("complete_mins", 0), record.getEndTime());
        assertEquals((int) done.getFloatExtra("complete_cal", 0), record.getCount());
        assertTrue(record.getCount() > 0);
        // Today's total rose by exactly this record's count; for example, 120 before plus 35 here
        // gives 155.
        assertEquals(caloriesBefore + record.getCount(), db.getDailyCalories(today.getTime()));
        // Completing day 0 moves the plan on to index 1.
        assertEquals(1, db.getWorkoutPlanIndex("p1"));
        Activity completed = TrainingFlow.start(done);
        String shown = texts(completed.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Full Body Warm-Up\nDay 1\n"));
        assertTrue(shown, shown.contains(record.getCount() + " kcal"));

        // The calendar (from the Me tab) lists today's training and marks earlier training days.
        Calendar otherDay = (Calendar) today.clone();
        // Uses day 1 of this month, or day 2 when today is the 1st, so the inserted record stays
        // in the shown month but never falls on today.
        otherDay.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        // A completed record for another workout on that day, giving the calendar a second
        // training day to mark.
        db.insertTrainingRecord(new Task("w5", 0, otherDay.getTimeInMillis(), 60000, 5, 2, true));
        CalendarActivity calendar = TrainingFlow.start(new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class));
        RecyclerView list = calendar.findViewById(R.id.layout_training_data_list);
        // The list fills asynchronously, so the test polls until the adapter has rows.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Today's latest training is the last row (other tests here train today too).
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Scrolling binds the last row; the wait ends once its plan name is visible.
        waitFor(() -> texts(calendar.getWindow().getDecorView()).contains("Beginner Fat Burn"));
        assertTrue(texts(calendar.getWindow().getDecorView()).contains(record.getCount() + " kcal"));
        // Only the other day is expected to carry a dot; today's cell is expected without one.
        assertTrue(isMarked(calendar, otherDay));
        assertFalse(isMarked(calendar, today));
    }

    @Test
    public void quittingKeepsTheMovementForTheNextStartAndOtherOpensFeedback() throws Exception {
        // Plan p2; pressing next once moves to the second movement, and quitting from there keeps
        // that position.
        Intent intent = TrainingFlow.startTraining("p2", 0);
        TrainingActivityB training = TrainingFlow.start(intent);
        run(1000);
        training.findViewById(R.id.iv_next).performClick();
        training.onBackPressed();
        assertEquals(View.VISIBLE, training.findViewById(R.id.layout_quit).getVisibility());
        training.findViewById(R.id.keep_training).performClick();
        // Keep training removes the quit panel from the view tree, not just hides it, so the
        // lookup returns null.
        assertNull(training.findViewById(R.id.layout_quit));
        run(2000);
        training.onBackPressed();
        training.findViewById(R.id.give_up).performClick();
        // Give up leads on to the reason panel, and choosing "hard" finishes the activity.
        assertEquals(View.VISIBLE, training.findViewById(R.id.layout_reason).getVisibility());
        training.findViewById(R.id.tv_hard).performClick();
        assertTrue(training.isFinishing());
        Task record = db.getLatestTrainingRecord();
        // The quit leaves an unfinished record with status 1 and leaves the plan at day index 0.
        assertFalse(record.isDone());
        assertEquals(1, record.getStatus());
        assertEquals(0, db.getWorkoutPlanIndex("p2"));

        // The next start of the same day resumes at that movement; "other" asks for feedback.
        TrainingActivityB again = TrainingFlow.start(intent);
        // Restarted with the same intent on the same day, it resumes at Lunges, the movement
        // reached before quitting.
        assertEquals("Lunges", text(again, R.id.tv_movement_name));
        again.onBackPressed();
        again.findViewById(R.id.give_up).performClick();
        again.findViewById(R.id.tv_other).performClick();
        Intent feedback = shadowOf(again).getNextStartedActivity();
        assertEquals(SCFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // "Other" opens feedback and keeps the screen open until the feedback result arrives.
        assertFalse(again.isFinishing());
        shadowOf(again).receiveResult(feedback, Activity.RESULT_OK, null);
        // Receiving the RESULT_OK result finishes the screen.
        assertTrue(again.isFinishing());
    }

    @Test
    public void routineRepetitionsLastRepeatTimesTheClipAndCaloriesAccrue() throws Exception {
        // Workout w6 is run directly in TrainingActivity rather than the B screen.
        TrainingActivity training = TrainingFlow.start(TrainingFlow.startTraining("w6", 0));
        // After 8.3 s the first movement, Squats, is on screen.
        run(8100 + 200);
        assertEquals("Squats", text(training, R.id.tv_movement_name));
        run(3500);
        assertEquals("1/8", text(training, R.id.tv_time_left));
        run(20000);
        assertNull(find(training.findViewById(R.id.root_view), WorkoutRestView.class));
        run(1000);
        assertNotNull(find(training.findViewById(R.id.root_view), WorkoutRestView.class));
        // A pause in the rest stops the clock; resuming starts it again.
        run(3000);
        training.findViewById(R.id.iv_switch).performClick();
        run(2000);
        training.findViewById(R.id.iv_switch).performClick();
        run(2000);
        training.onBackPressed();
        training.findViewById(R.id.give_up).performClick();
        training.findViewById(R.id.tv_easy).performClick();

        // Each 100 ms adds its share of the movement's calories: 3.5 kcal over 24 s.
        Task record = db.getLatestTrainingRecord();
        assertEquals("w6", record.getName());
        // End time counts active time only: 8.3 + 3.5 + 20 + 1 + 3 + 2 gives 37.8 s, with the 2 s
        // pause left out, hence 38000 ms within 500.
        assertEquals(38000, record.getEndTime(), 500);
        // At 3.5 kcal per 24000 ms, an end time of 38000 gives 38000 × 3.5 / 24000 = 5.54, cut to
        // 5.
        assertEquals((int) (record.getEndTime() * 3.5 / 24000), record.getCount());
    }

    @Test
    public void workoutThatCannotLoadClosesAtOnce() throws Exception {
        // The first workout of plan p1, so the second case uses a workout that does load.
        String workoutId = TrainingRepository.getInstance().getTrainingPlan("p1").getWorkoutIdList().get(0).getWorkoutId();
        for (Class<? extends Activity> type : Arrays.asList(TrainingActivity.class, TrainingActivityB.class)) {
            // An unknown workout, then a known workout without a record id.
            for (String[] extras : new String[][]{{"none", "p1"}, {workoutId, ""}}) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                        .putExtra("workout_id", extras[0]).putExtra("id", extras[1]);
                // Only create is called, so each activity must already be finishing by the end of
                // onCreate.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
                assertTrue(controller.get().isFinishing());
                // Destroys the activity before the next case is built.
                controller.destroy();
            }
        }
    }

    @Test
    public void restDayAdvancesThePlanOnce() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestActivity.class);
        // Plan p3 on a rest day, with had_rest false, moves the plan index on to 1.
        intent.putExtra("plan_id", "p3");
        intent.putExtra("had_rest", false);
        TrainingFlow.start(intent);
        assertEquals(1, db.getWorkoutPlanIndex("p3"));

        intent.putExtra("had_rest", true);
        // With had_rest true, the screen only shows the hint; the index stays at 1, so a rest
        // counts once.
        Activity rest = TrainingFlow.start(intent);
        assertEquals("You have had your rest. Get ready for the next workout.", text(rest, R.id.tv_hint));
        assertEquals(1, db.getWorkoutPlanIndex("p3"));
    }

    /**
     * Registers a duration in the metadata retriever shadow for the cache file of a media URL on
     * the test server.
     */
    private static void clipLength(String file, int millis) {
        // Keyed by the file URI of the cache path, so only a retriever given that same URI sees
        // the duration.
        Uri uri = Uri.fromFile(MediaFileUtils.cacheFileFor("http://localhost:8765/media/" + file));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    /**
     * Finds the calendar day cell whose date equals the given day, and reports whether its text
     * carries a DotSpan.
     */
    private static boolean isMarked(Activity calendar, Calendar dayInMonth) {
        // The calendar's day cells (a class private to the library) know their date.
        CheckedTextView day = find(calendar.findViewById(R.id.calendarview), CheckedTextView.class, v -> {
            try {
                // The method is looked up on the runtime class and made accessible, because the
                // cell's class is private to the library.
                Method getDate = v.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                CalendarDay date = (CalendarDay) getDate.invoke(v);
                return date.equals(CalendarDay.from(dayInMonth));
            } catch (ReflectiveOperationException e) {
                // A view without a usable getDate is simply not a match.
                return false;
            }
        });
        // If no cell matches, day is null and this call throws, failing the test.
        CharSequence text = day.getText();
        // Text that is not spanned cannot carry a dot.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), DotSpan.class).length > 0;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The first view of the type anywhere under view, with no further test.
        return find(view, type, v -> true);
    }

    /**
     * Searches depth-first: the view itself is tested before its children, and the first match in
     * child order wins; returns null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
