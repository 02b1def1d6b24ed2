/*
 * Walks a new user through four step fragments in one container: level, height, and two weight
 * steps created with true and with false. Only one step is shown at a time and the others are
 * hidden. Steps are added on first display under the tag "register_step_" plus their index, and
 * the current index is saved so that, after recreation, restored fragments replace the freshly
 * built ones. Keyboard event callbacks and back presses move between steps, and onLayoutDetached
 * marks the user registered and hands off to RegisterBmiActivity. Each creation also stores a
 * default reminder time.
 */
package com.telvavo.workoutwoman.weightloss.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.register.helper.KeyboardEventListener;
import com.telvavo.workoutwoman.weightloss.register.steps.HeightFragment;
import com.telvavo.workoutwoman.weightloss.register.steps.LevelFragment;
import com.telvavo.workoutwoman.weightloss.register.steps.WeightFragment;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.Calendar;

public class RegisterUserDataActivity extends BaseActivity implements KeyboardEventListener {

    private Fragment[] fragments;
    /**
     * −1 means no step has been shown yet.
     */
    private int currentPage = -1;
    private static final String STEP_TAG = "register_step_";
    private static final String STATE_PAGE = "register_current_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout inflates with this theme.
        setTheme(R.style.Theme_Design_Light);

        setContentView(R.layout.activity_register);
        // Zero resources turn off the enter and exit transition.
        overridePendingTransition(0, 0);

        setDefaultReminder();

        fragments = new Fragment[4];
        fragments[0] = new LevelFragment();
        fragments[1] = new HeightFragment();
        fragments[2] = new WeightFragment(true);
        fragments[3] = new WeightFragment(false);

        // After recreation the fragment manager brings back added fragments; finding them by tag
        // keeps the array pointing at those live instances, so hide and show act on what is on
        // screen.
        if (savedInstanceState != null) {
            for (int i = 0; i < fragments.length; i++) {
                Fragment restored = getSupportFragmentManager().findFragmentByTag(STEP_TAG + i);
                if (restored != null) {
                    fragments[i] = restored;
                }
            }
            currentPage = savedInstanceState.getInt(STATE_PAGE, -1);
        }

        // Only a fresh start shows the first step, because on restore the manager already shows
        // the saved one.
        if (currentPage == -1) {
            showFragment(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, currentPage);
    }

    /**
     * Stores the default water time as today at the same hour and minute, then logs it as HH:mm.
     */
    private void setDefaultReminder() {
        long sampleTime = ReminderScheduler.getDefaultWaterTime();
        int hourOfDay = CommonUtils.getHourOfDay(sampleTime);
        int minuteOfHour = CommonUtils.getMinuteOfHour(sampleTime);
        Calendar calendar = Calendar.getInstance();
        // The five-argument set keeps the current seconds and milliseconds.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minuteOfHour);
        ReminderScheduler.setDefaultWaterTime(calendar.getTimeInMillis());
        String formatTime = CommonUtils.formatDate(calendar.getTimeInMillis(), "HH:mm");
        AnalyticsFacade.logEvent("Reminder_Default_Set", "time", formatTime);
    }

    private void showFragment(int position) {
        // Ignores the current page and out-of-range indexes, so going back from step 0 or forward
        // from step 3 does nothing.
        if (position != currentPage && position >= 0 && position < fragments.length) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment toShow = fragments[position];
            if (toShow == null) {
                return;
            }

            // The old step is hidden in the same transaction that shows the new one.
            if (currentPage != -1) {
                transaction.hide(fragments[currentPage]);
            }
            currentPage = position;
            // A step added earlier is shown again with its state intact; otherwise it is added
            // under its tag so a restore can find it.
            if (toShow.isAdded()) {
                transaction.show(toShow);
            } else {
                transaction.add(R.id.fragment_container, toShow, STEP_TAG + position);
            }
            transaction.commit();
        }
    }

    public void showPreviousPage() {
        showFragment(currentPage - 1);
    }

    public void showNextPage() {
        showFragment(currentPage + 1);
    }

    /**
     * On the first step, or before any step, the default back action runs; otherwise it moves one
     * step back.
     */
    @Override
    public void onBackPressed() {
        if (currentPage <= 0) {
            super.onBackPressed();
        } else {
            showPreviousPage();
        }
    }

    /**
     * The keyboard callbacks move the steps: onLayoutReady goes forward and onLayoutChanged goes
     * back.
     */
    @Override
    public void onLayoutReady() {
        showNextPage();
    }

    @Override
    public void onLayoutChanged() {
        showPreviousPage();
    }

    @Override
    public void onLayoutDetached() {
        // The registered flag is saved before launching the BMI screen and finishing this one.
        AppPrefs.setNewUserRegistered(true);
        ActivityLauncher.startActivitySafely(RegisterUserDataActivity.this, new Intent(RegisterUserDataActivity.this, RegisterBmiActivity.class));
        finish();
    }

}
