/*
 * Starts MainActivity through AppDriver as the end of registration does, with start source 1, and
 * waits for the plan pager's current page. Tests seed the plan's progress in TrainingDbManager
 * before the start. They then click a day, the banner image or the restart item and check which
 * activity comes on top with which extras, or what the database holds afterwards. Other tests
 * check that the pager index is read from and written back to AppPrefs, and that the routine tab's
 * list opens a workout detail. The user is marked registered before each test, and everything the
 * driver started is destroyed after it.
 */
package com.telvavo.workoutwoman.weightloss.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.AppDriver;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.RestActivity;
import com.telvavo.workoutwoman.weightloss.WorkoutDetailOldActivity;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plan tab (plans from the server, days, rest day, restart, the page kept) and the routine tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanRoutineTest {
    /**
     * A new driver for each test method, since JUnit makes a new instance per test.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Set by openPlanTab and read by the tests after it; null until then.
     */
    private Activity main;

    @Before
    public void setUp() {
        // Every test here needs the tabs, which a registered user reaches without registration.
        AppPrefs.setNewUserRegistered(true);
    }

    @After
    public void tearDown() {
        // Destroys what the driver started so that nothing keeps running into the next test.
        driver.destroyAll();
    }

    @Test
    public void planDayOpensWorkoutDetail() {
        long now = System.currentTimeMillis();
        // Plan p1 at progress index 0, so the banner reads 0/7 and day 0 is the one that opens.
        TrainingDbManager.getInstance().updateWorkoutPlan("p1", now, now, 0);
        View banner = openPlanTab();
        assertEquals("Beginner Fat Burn", ((TextView) banner.findViewById(R.id.workouts_name_text)).getText().toString());
        assertEquals("0/7", ((TextView) banner.findViewById(R.id.workouts_progress_text)).getText().toString());
        // The click goes to the day's inner layout, not to the item view.
        day(banner, 0).findViewById(R.id.plan_list_day_layout).performClick();
        driver.runUntil(() -> driver.top() instanceof WorkoutDetailOldActivity);
        // The extras name plan p1 and day index 0; the default of -1 makes a missing extra fail.
        assertEquals("p1", driver.top().getIntent().getStringExtra("id"));
        assertEquals(0, driver.top().getIntent().getIntExtra("day_index", -1));
    }

    @Test
    public void restDayOpensRestActivity() {
        long now = System.currentTimeMillis();
        // With progress at 2, the banner image click opens RestActivity instead of a workout.
        TrainingDbManager.getInstance().updateWorkoutPlan("p1", now, now, 2);
        View banner = openPlanTab();
        banner.findViewById(R.id.workouts_bg_image).performClick();
        driver.runUntil(() -> driver.top() instanceof RestActivity);
        assertEquals("p1", driver.top().getIntent().getStringExtra("plan_id"));
        // The default of true makes a missing had_rest extra fail the assert.
        assertFalse(driver.top().getIntent().getBooleanExtra("had_rest", true));
    }

    @Test
    public void restartResetsFinishedPlan() {
        long now = System.currentTimeMillis();
        // Progress 7 of 7 marks the plan finished; position 7 is the item after day indexes 0 to
        // 6, and clicking it restarts the plan.
        TrainingDbManager.getInstance().updateWorkoutPlan("p1", now, now, 7);
        View banner = openPlanTab();
        assertEquals("7/7", ((TextView) banner.findViewById(R.id.workouts_progress_text)).getText().toString());
        day(banner, 7).performClick();
        // 300 ms lets the reset reach both the database and the banner text.
        driver.run(300);
        assertEquals(0, TrainingDbManager.getInstance().getWorkoutPlanIndex("p1"));
        assertEquals("0/7", ((TextView) banner.findViewById(R.id.workouts_progress_text)).getText().toString());
    }

    @Test
    public void planPageIsRestored() {
        // The saved index 2 is the page shown at start, and moving the pager writes the new index
        // back to AppPrefs.
        AppPrefs.setLastPlanIndex(2);
        openPlanTab();
        ViewPager pager = main.findViewById(R.id.plan_list_viewpager);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, AppPrefs.getLastPlanIndex());
    }

    @Test
    public void routineTabListsRoutinesAndOpensOne() {
        openPlanTab();
        main.findViewById(R.id.main_tap_routine).performClick();
        // Waits until the routine list exists and has laid out at least one row.
        driver.runUntil(() -> main.findViewById(R.id.routine_list) != null
                && ((RecyclerView) main.findViewById(R.id.routine_list)).getChildCount() > 0);
        View first = ((RecyclerView) main.findViewById(R.id.routine_list)).getChildAt(0);
        assertEquals("Morning Wake-Up", ((TextView) first.findViewById(R.id.item_routine_list_title_text)).getText().toString());
        first.findViewById(R.id.routine_item_layout).performClick();
        driver.runUntil(() -> driver.top() instanceof WorkoutDetailOldActivity);
        assertEquals("w5", driver.top().getIntent().getStringExtra("id"));
    }

    /** MainActivity as the registration's end starts it (no splash); returns the plan page shown. */
    private View openPlanTab() {
        main = driver.start(new Intent(driver.app, MainActivity.class).putExtra("start_source", 1));
        ViewPager pager = main.findViewById(R.id.plan_list_viewpager);
        // Pages are found by a tag equal to their position, so the wait ends once the current page
        // is attached.
        driver.runUntil(() -> pager.getAdapter() != null && pager.findViewWithTag(pager.getCurrentItem()) != null);
        // 300 ms more lets the page bind its texts before they are read.
        driver.run(300);
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    private View day(View banner, int position) {
        RecyclerView days = banner.findViewById(R.id.plan_list);
        // Scrolling first lays out the holder at position; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        days.scrollToPosition(position);
        // 100 ms for the layout pass after the scroll.
        driver.run(100);
        return days.findViewHolderForAdapterPosition(position).itemView;
    }
}
