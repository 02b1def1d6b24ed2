/*
 * Drives the workout detail screen end to end under Robolectric, using TrainingFlow to load plans
 * and routines, to open the screen with the app's own intent and to step the paused clock. Each
 * test reads the visible texts as one newline-joined string, clicks the screen's controls, and
 * waits for the activity the screen starts, then checks that activity's class and extras. The
 * movement test builds the started intent into a real activity, because the shadow only records a
 * start, and then waits on the video player.
 */
package com.telvavo.workoutwoman.weightloss;

import static com.telvavo.workoutwoman.weightloss.TrainingFlow.run;
import static com.telvavo.workoutwoman.weightloss.TrainingFlow.texts;
import static com.telvavo.workoutwoman.weightloss.TrainingFlow.waitFor;
import static com.telvavo.workoutwoman.weightloss.TrainingFlow.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melrovik.sctools.feedback.SCFeedbackActivity;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Schedule;
import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.training.TrainingActivity;
import com.telvavo.workoutwoman.weightloss.training.TrainingActivityB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Workout screen of a plan day and of a routine, media download, movement detail.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailTest {

    @Before
    public void setUp() throws Exception {
        // Pauses frames and waits until both plan and routine loads have called back, so every
        // test here opens a workout with the data already in TrainingRepository.
        TrainingFlow.init();
    }

    @Test
    public void planDayListsMovementsDownloadsMediaThenOpensTraining() throws Exception {
        // Day index 1 of plan p1; openDetail returns only after the loading layout is gone and 100
        // ms of frames have run.
        WorkoutDetailOldActivity detail = TrainingFlow.openDetail("p1", 1);
        String shown = texts(detail.getWindow().getDecorView());
        // texts joins each shown non-empty TextView with a newline in tree order, so this checks
        // that these four texts sit in adjacent views, in this order.
        assertTrue(shown, shown.contains("Cardio Kick\nGet your heart rate up\n2 min\n11 kcal"));
        assertTrue(shown, shown.contains("3 exercises\n"));
        assertTrue(shown, shown.contains("Jumping Jacks\n20 s\n"));

        detail.findViewById(R.id.start_now_layout).performClick();
        // Checked right after the click, before any looper step, so the download layout shows at
        // once.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_download_Layout).getVisibility());
        Intent training = waitForStarted(detail);
        ProgressBar progress = detail.findViewById(R.id.progress_bar);
        // A maximum above 1000 with progress equal to it shows the bar was filled to the end, not
        // merely started.
        assertTrue(progress.getMax() > 1000);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals("Downloading 100%", TrainingFlow.text(detail, R.id.download_hint));
        assertTrue(MediaFileUtils.cacheFileFor("http://localhost:8765/media/guide.mp3").exists());

        // A plan in English opens the training screen with voice cues.
        assertEquals(TrainingActivityB.class.getName(), training.getComponent().getClassName());
        assertEquals("w2", training.getStringExtra("workout_id"));
        assertEquals(1, training.getIntExtra("day_index", -1));
        // The started intent carries the workout id under workout_id and the plan id under id.
        assertEquals("p1", training.getStringExtra("id"));
    }

    @Test
    public void routineOpensTrainingAndAReminderOpensThePlansCurrentDay() throws Exception {
        // Day index -1 with a routine id opens the routine itself.
        WorkoutDetailOldActivity detail = TrainingFlow.openDetail("w6", -1);
        String shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Leg Day\n"));
        assertTrue(shown, shown.contains("Squats\nx8\n"));
        detail.findViewById(R.id.start_now_layout).performClick();
        Intent training = waitForStarted(detail);
        assertEquals(TrainingActivity.class.getName(), training.getComponent().getClassName());
        assertEquals("w6", training.getStringExtra("workout_id"));

        // Day -1 (reminders) is the plan's current day, clamped to the plan's last day.
        TrainingDbManager.getInstance().replaceWorkoutPlan(new Schedule("p2", 9));
        // Same -1 index, now for a plan, after replaceWorkoutPlan has stored a p2 schedule.
        detail = TrainingFlow.openDetail("p2", -1);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Core Crusher\n"));
    }

    @Test
    public void movementDetailPlaysItsVideoAndOpensFeedback() throws Exception {
        WorkoutDetailOldActivity detail = TrainingFlow.openDetail("w5", 0);
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        // Clicks the row at adapter position 3; the detail screen answers by starting the movement
        // screen, which TrainingFlow.start then builds from that intent.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        MovementDetailActivity movement = TrainingFlow.start(waitForStarted(detail));
        String shown = texts(movement.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Jumping Jacks\nJump, spreading arms and legs wide.\nReturn to standing"));

        // The video is downloaded first, then played: its length comes from the clip's header.
        PlayerView player = movement.findViewById(R.id.player_view);
        // Polled rather than idled once, because the clip is downloaded before the player exists
        // and reports a duration.
        waitFor(() -> player.getPlayer() != null && player.getPlayer().getDuration() > 0);
        assertEquals(2000, player.getPlayer().getDuration());
        assertEquals(View.GONE, movement.findViewById(R.id.load_layout).getVisibility());

        movement.findViewById(R.id.feed_back).performClick();
        assertEquals(SCFeedbackActivity.class.getName(), waitForStarted(movement).getComponent().getClassName());
        // Lets the frames still pending after the feedback start run before the test ends.
        run(100);
    }
}
