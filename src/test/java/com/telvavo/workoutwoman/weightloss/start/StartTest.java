package com.telvavo.workoutwoman.weightloss.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.AppDriver;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.fragment.PlanFragment;
import com.telvavo.workoutwoman.weightloss.register.RegisterBmiActivity;
import com.telvavo.workoutwoman.weightloss.register.RegisterUserDataActivity;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: MyApplication, MainActivity's splash and registration for a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void newUserRegistersAndLandsOnPlanTab() {
        driver.launch();
        driver.runUntil(() -> driver.top() instanceof RegisterUserDataActivity);
        View page = shownStep();
        page.findViewById(R.id.ll_level_beginner).performClick();
        driver.run(200);

        page = shownStep();
        page.findViewById(R.id.metric_text).performClick();
        ((EditText) page.findViewById(R.id.et_cm)).setText("165");
        page.findViewById(R.id.iv_next).performClick();
        driver.run(200);

        page = shownStep();
        page.findViewById(R.id.metric_text).performClick();
        ((EditText) page.findViewById(R.id.et_kg)).setText("70");
        page.findViewById(R.id.iv_next).performClick();
        driver.run(200);

        page = shownStep();
        ((EditText) page.findViewById(R.id.et_kg)).setText("60");
        page.findViewById(R.id.iv_next).performClick();
        driver.runUntil(() -> driver.top() instanceof RegisterBmiActivity);
        Activity bmi = driver.top();
        driver.runUntil(() -> ((TextView) bmi.findViewById(R.id.workouts_name_text)).length() > 0);
        assertEquals("Beginner Fat Burn", ((TextView) bmi.findViewById(R.id.workouts_name_text)).getText().toString());
        assertEquals("25.7", ((TextView) bmi.findViewById(R.id.tv_bmi_top)).getText().toString());
        bmi.findViewById(R.id.tv_back_to_home).performClick();
        driver.runUntil(() -> driver.top() instanceof MainActivity);
        driver.run(500);
        assertTrue(AppPrefs.isNewUserRegistered());
        assertTrue(currentFragment() instanceof PlanFragment);
    }

    private View shownStep() {
        for (Fragment fragment : ((FragmentActivity) driver.top()).getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no step shown");
    }

    private Fragment currentFragment() {
        return ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
