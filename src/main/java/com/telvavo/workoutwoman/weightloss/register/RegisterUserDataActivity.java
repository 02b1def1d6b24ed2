package com.telvavo.workoutwoman.weightloss.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.telvavo.workoutwoman.weightloss.BaseActivity2;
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

public class RegisterUserDataActivity extends BaseActivity2 implements KeyboardEventListener {

    /**
     * Steps in order: level, height, then the two weight pages. -1 means no page is shown yet.
     */
    private Fragment[] fragments;
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        setTheme(R.style.Theme_Design_Light);
        overridePendingTransition(0, 0);

        // Stores today's date at the default water hour and minute as the new default, and logs it
        // as HH:mm.
        setDefaultReminder();

        fragments = new Fragment[4];
        fragments[0] = new LevelFragment();
        fragments[1] = new HeightFragment();
        fragments[2] = new WeightFragment(true);
        fragments[3] = new WeightFragment(false);

        showFragment(0);
    }

    private void setDefaultReminder() {
        long sampleTime = ReminderScheduler.getDefaultWaterTime();
        int hourOfDay = CommonUtils.getHourOfDay(sampleTime);
        int minuteOfHour = CommonUtils.getMinuteOfHour(sampleTime);
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minuteOfHour);
        ReminderScheduler.setDefaultWaterTime(calendar.getTimeInMillis());
        String formatTime = CommonUtils.formatDate(calendar.getTimeInMillis(), "HH:mm");
        AnalyticsFacade.logEvent("Reminder_Default_Set", "time", formatTime);
    }

    /**
     * Ignores out-of-range positions and the page already shown. It hides the current page and
     * then shows the target, adding it to the container on its first visit.
     */
    private void showFragment(int position) {
        if (position != currentPage && position >= 0 && position < fragments.length) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment toShow = fragments[position];
            if (toShow == null) {
                return;
            }

            if (currentPage != -1) {
                transaction.hide(fragments[currentPage]);
            }
            currentPage = position;
            if (toShow.isAdded()) {
                transaction.show(toShow);
            } else {
                transaction.add(R.id.fragment_container, toShow);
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
     * Back on the first page, or before any page is shown, leaves the activity; on later pages it
     * steps back one page.
     */
    @Override
    public void onBackPressed() {
        if (currentPage <= 0) {
            super.onBackPressed();
        } else {
            showPreviousPage();
        }
    }

    @Override
    public void onLayoutReady() {
        showNextPage();
    }

    @Override
    public void onLayoutChanged() {
        showPreviousPage();
    }

    /**
     * Marks registration as done before opening the BMI screen and closes this one, so back does
     * not return to the steps.
     */
    @Override
    public void onLayoutDetached() {
        AppPrefs.setNewUserRegistered(true);
        ActivityLauncher.startActivitySafely(RegisterUserDataActivity.this, new Intent(RegisterUserDataActivity.this, RegisterBmiActivity.class));
        finish();
    }

}
