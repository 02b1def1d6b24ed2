/*
 * Covers the way from launch to the tabs through AppDriver. It checks the splash, the register
 * steps in metric and imperial, a rotation during registration, tab switching with its red dots
 * and double back to exit, the tip notification, the start sources, and the registration request
 * made at application start. The register steps are fragments of one activity. shownStep returns
 * the one that is not hidden, after a 200 ms run, and clicks on its views move the flow on. Tests
 * wait with runUntil for the next activity or text, then read views and AppPrefs. tearDown
 * destroys what the driver started.
 */
package com.telvavo.workoutwoman.weightloss.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.AppDriver;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.fragment.DiscoverFragment;
import com.telvavo.workoutwoman.weightloss.fragment.MeFragment;
import com.telvavo.workoutwoman.weightloss.fragment.PlanFragment;
import com.telvavo.workoutwoman.weightloss.fragment.RoutineFragment;
import com.telvavo.workoutwoman.weightloss.food.FoodFragment;
import com.telvavo.workoutwoman.weightloss.register.RegisterBmiActivity;
import com.telvavo.workoutwoman.weightloss.register.RegisterUserDataActivity;
import com.telvavo.workoutwoman.weightloss.reminder.Reminder;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.tips.TipsHelper;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: MyApplication, MainActivity's splash, registration for a new user, the
 * five tabs, start sources, back and the idle shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A new driver for each test method, since JUnit makes a new instance per test.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.destroyAll();
    }

    @Test
    public void newUserRegistersInMetricAndLandsOnPlanTab() {
        // launch starts the app as the launcher does; a new user sees the splash and then
        // RegisterUserDataActivity.
        driver.launch();
        assertNotNull(driver.top().findViewById(R.id.root_view).findViewWithTag("view_tag_splash"));
        driver.runUntil(() -> driver.top() instanceof RegisterUserDataActivity);
        // Choosing the level moves on to the height step.
        shownStep().findViewById(R.id.ll_level_beginner).performClick();
        View page = shownStep();
        // Selects metric before typing, so that et_cm is the field read for the height.
        page.findViewById(R.id.metric_text).performClick();
        ((EditText) page.findViewById(R.id.et_cm)).setText("165");
        page.findViewById(R.id.iv_next).performClick();
        page = shownStep();
        ((EditText) page.findViewById(R.id.et_kg)).setText("70");
        page.findViewById(R.id.iv_next).performClick();
        page = shownStep();
        ((EditText) page.findViewById(R.id.et_kg)).setText("60");
        page.findViewById(R.id.iv_next).performClick();

        driver.runUntil(() -> driver.top() instanceof RegisterBmiActivity);
        Activity bmi = driver.top();
        driver.runUntil(() -> text(bmi, R.id.workouts_name_text).length() > 0);
        assertEquals("Beginner Fat Burn", text(bmi, R.id.workouts_name_text));
        // BMI is 70 / 1.65² = 70 / 2.7225 ≈ 25.71, shown as 25.7; the target is 60 / 2.7225 ≈
        // 22.04, shown as 22.0.
        assertEquals("25.7", text(bmi, R.id.tv_bmi_top));
        assertEquals("22.0", text(bmi, R.id.tv_target_bmi_top));
        // Keeps the reminder time the screen shows, to compare it with the scheduled reminder at
        // the end.
        String reminderTime = text(bmi, R.id.tv_reminder_text);
        driver.run(2000);
        bmi.findViewById(R.id.tv_back_to_home).performClick();
        driver.runUntil(() -> driver.top() instanceof MainActivity);
        driver.run(300);
        assertTrue(currentFragment() instanceof PlanFragment);
        assertTrue(AppPrefs.isNewUserRegistered());
        // Plan p1 now has an enabled reminder whose next trigger, formatted as HH:mm, equals the
        // time the BMI screen showed.
        Reminder reminder = ReminderScheduler.findReminder("p1");
        assertTrue(reminder.isEnabled());
        assertEquals(reminderTime, CommonUtils.formatDate(reminder.nextTriggerMillis(), "HH:mm"));
    }

    /** Imperial units, values out of range refused, back steps one page. */
    @Test
    public void registrationStepsInImperial() {
        // Starts the register activity directly, without launch or splash.
        driver.start(new Intent(driver.app, RegisterUserDataActivity.class));
        shownStep().findViewById(R.id.ll_level_intermediate).performClick();
        View height = shownStep();
        height.findViewById(R.id.imperial_text).performClick();
        ((EditText) height.findViewById(R.id.et_ft)).setText("2");
        ((EditText) height.findViewById(R.id.et_in)).setText("5");
        // 2 ft 5 in is out of range, so the same step stays and shows the wrong-value hint.
        height.findViewById(R.id.iv_next).performClick();
        assertSame(height, shownStep());
        assertEquals(View.VISIBLE, height.findViewById(R.id.tv_wrong_hint).getVisibility());
        ((EditText) height.findViewById(R.id.et_ft)).setText("5");
        // 5 ft 5 in is accepted.
        height.findViewById(R.id.iv_next).performClick();

        View weight = shownStep();
        // The unit chosen on the height step carries over to the weight step.
        assertTrue(weight.findViewById(R.id.imperial_text).isSelected());
        ((EditText) weight.findViewById(R.id.et_lbs)).setText("700");
        // 700 lbs is refused, so the weight step stays.
        weight.findViewById(R.id.iv_next).performClick();
        assertSame(weight, shownStep());
        ((EditText) weight.findViewById(R.id.et_lbs)).setText("150");
        weight.findViewById(R.id.iv_next).performClick();
        View target = shownStep();
        // Back returns to the weight step; its next button then shows the target step again as the
        // same view object, which then takes 130 lbs.
        target.findViewById(R.id.tool_bar_back).performClick();
        assertSame(weight, shownStep());
        weight.findViewById(R.id.iv_next).performClick();
        ((EditText) target.findViewById(R.id.et_lbs)).setText("130");
        target.findViewById(R.id.iv_next).performClick();

        driver.runUntil(() -> driver.top() instanceof RegisterBmiActivity);
        Activity bmi = driver.top();
        driver.runUntil(() -> text(bmi, R.id.workouts_name_text).length() > 0);
        assertEquals("Toned Body", text(bmi, R.id.workouts_name_text));
        // 5 ft 5 in is 65 in × 2.54 = 165.1 cm, stored as 1651, so height is kept in tenths of a
        // centimetre.
        assertEquals(1651, AppPrefs.getHeight());
    }

    /** A rotation on the weight step keeps one step on screen, and it still asks for the current weight. */
    @Test
    public void registrationStepSurvivesRotation() {
        driver.start(new Intent(driver.app, RegisterUserDataActivity.class));
        shownStep().findViewById(R.id.ll_level_beginner).performClick();
        View height = shownStep();
        height.findViewById(R.id.metric_text).performClick();
        ((EditText) height.findViewById(R.id.et_cm)).setText("165");
        height.findViewById(R.id.iv_next).performClick();
        shownStep();
        // recreateTop rebuilds the activity as a configuration change does; restored fragments
        // must still leave exactly one step showing.
        driver.recreateTop();

        View weight = shownStep();
        // Counts the fragments that are not hidden after recreation.
        long shown = ((FragmentActivity) driver.top()).getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> !fragment.isHidden()).count();
        assertEquals(1, shown);
        // The title shows the step still asks for the current weight, not the target.
        assertEquals(driver.app.getString(R.string.register_weight_title), ((TextView) weight.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) weight.findViewById(R.id.et_kg)).setText("70");
        weight.findViewById(R.id.iv_next).performClick();
        View target = shownStep();
        assertEquals(driver.app.getString(R.string.register_ideal_weight_title), ((TextView) target.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void registeredUserGetsTabsRedDotsAndDoubleBack() {
        AppPrefs.setNewUserRegistered(true);
        Activity main = driver.launch();
        // Waits until the splash view has been removed from the root.
        driver.runUntil(() -> main.findViewById(R.id.root_view).findViewWithTag("view_tag_splash") == null);
        assertTrue(currentFragment() instanceof PlanFragment);
        assertTrue(main.findViewById(R.id.main_tap_plan).isSelected());
        View foodDot = main.findViewById(R.id.iv_food_red_point);
        View discoverDot = main.findViewById(R.id.iv_discover_red_point);
        // Both red dots show before their tabs are opened.
        assertEquals(View.VISIBLE, foodDot.getVisibility());
        assertEquals(View.VISIBLE, discoverDot.getVisibility());

        // Visits each tab in turn and ends on plan; tabs[i] must bring fragments[i] into the
        // container and be selected.
        int[] tabs = {R.id.main_tap_routine, R.id.main_tap_food, R.id.main_tap_discover, R.id.main_tap_me, R.id.main_tap_plan};
        Class<?>[] fragments = {RoutineFragment.class, FoodFragment.class, DiscoverFragment.class, MeFragment.class, PlanFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            driver.run(300);
            assertEquals(fragments[i], currentFragment().getClass());
            assertTrue(main.findViewById(tabs[i]).isSelected());
        }
        // Selecting another tab unselects the one before it.
        assertFalse(main.findViewById(R.id.main_tap_me).isSelected());
        assertEquals(View.INVISIBLE, foodDot.getVisibility());
        // Opening food stamps today's date as yyyy-MM-dd and makes its dot INVISIBLE, while the
        // discover dot goes GONE and the discover-clicked flag is set.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), AppPrefs.getFoodLatestTime());
        assertEquals(View.GONE, discoverDot.getVisibility());
        assertTrue(AppPrefs.isDiscoverClicked());

        main.onBackPressed();
        // The first back press shows the tap-twice toast instead of finishing.
        assertEquals(main.getString(R.string.tap_twice_to_exit), ShadowToast.getTextOfLatestToast());
        // Waiting 3100 ms outlasts the window for a second press, so the next back counts as a
        // first press and does not finish; only the press right after it finishes.
        driver.run(3100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A tip notification's intent opens the discover tab after the splash. */
    @Test
    public void tipNotificationOpensDiscoverTab() {
        AppPrefs.setNewUserRegistered(true);
        // pushNextTip posts a notification; the saved intent of its content PendingIntent is what
        // a tap on it would send.
        TipsHelper.pushNextTip(driver.app);
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Activity main = driver.start(intent);
        assertNotNull(main.findViewById(R.id.root_view).findViewWithTag("view_tag_splash"));
        driver.runUntil(() -> main.findViewById(R.id.root_view).findViewWithTag("view_tag_splash") == null);
        assertTrue(currentFragment() instanceof DiscoverFragment);
    }

    /** Which tab each start source opens and whether it shows the splash. */
    @Test
    public void startSourceRouting() {
        AppPrefs.setNewUserRegistered(true);
        // Each row gives the start source, whether the splash shows, and the tab reached: 1 plan,
        // 5 with the routine reminder flag routine, 8 plan, 18 food, and 14, the only one with a
        // splash, routine.
        assertStartsOn(new Intent().putExtra("start_source", 1), false, PlanFragment.class);
        assertStartsOn(new Intent().putExtra("start_source", 5).putExtra("reminder_for_routine", true), false, RoutineFragment.class);
        assertStartsOn(new Intent().putExtra("start_source", 8), false, PlanFragment.class);
        assertStartsOn(new Intent().putExtra("start_source", 18), false, FoodFragment.class);
        assertStartsOn(new Intent().putExtra("start_source", 14), true, RoutineFragment.class);
        // Source 1 again after 14 lands on plan, so the previous start's tab does not carry over.
        assertStartsOn(new Intent().putExtra("start_source", 1), false, PlanFragment.class);
        // Source 16 with SINGLE_TOP and CLEAR_TOP, started after the others, lands on routine.
        driver.start(new Intent(driver.app, MainActivity.class).putExtra("start_source", 16)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        driver.run(300);
        assertTrue(currentFragment() instanceof RoutineFragment);
    }

    /** MyApplication registers the user at the first start and not again at the next one. */
    @Test
    public void userRegisteredOnceAtStart() {
        // Waits for the first start's registration before watching requests.
        driver.runUntil(AppPrefs::isRegistered);
        List<String> requested = new CopyOnWriteArrayList<>();
        // Kept so that the finally block can put the normal selector back for later code.
        ProxySelector system = ProxySelector.getDefault();
        // Sees the address of every connection the app opens from here on.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Records the path of each URI the default selector is asked about; connections
                // that consult ProxySelector.getDefault, as HttpURLConnection does, pass through
                // here.
                requested.add(uri.getPath());
                // NO_PROXY keeps connections going direct.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Runs the application's onCreate a second time, as a next start would, and gives it
            // 2000 ms to make any request.
            driver.app.onCreate();
            driver.run(2000);
        } finally {
            ProxySelector.setDefault(system);
        }
        assertFalse(requested.contains("/api/user/register"));
        assertTrue(AppPrefs.isRegistered());
    }

    /**
     * Starts MainActivity with the given intent and checks that the splash is present exactly when
     * expected. It then waits for the splash to go, runs 300 ms more, and checks the fragment
     * class in the container.
     */
    private void assertStartsOn(Intent intent, boolean splash, Class<?> fragment) {
        Activity main = driver.start(intent.setClass(driver.app, MainActivity.class));
        assertEquals(splash, main.findViewById(R.id.root_view).findViewWithTag("view_tag_splash") != null);
        driver.runUntil(() -> main.findViewById(R.id.root_view).findViewWithTag("view_tag_splash") == null);
        driver.run(300);
        assertEquals(fragment, currentFragment().getClass());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares identity, so it passes only for the same step view object, not an equal one.
     */
    private static void assertSame(View expected, View actual) {
        org.junit.Assert.assertSame(expected, actual);
    }

    /**
     * Runs 200 ms so fragment transactions complete, then returns the view of the first fragment
     * that is not hidden, or throws if every fragment is hidden.
     */
    private View shownStep() {
        driver.run(200);
        for (Fragment fragment : ((FragmentActivity) driver.top()).getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no step shown");
    }

    /**
     * The fragment in the container of the activity on top, or null if the container holds none.
     */
    private Fragment currentFragment() {
        return ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
