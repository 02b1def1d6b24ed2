/*
 * Offers three level rows as a registration step; a tap logs which row was chosen, then
 * selectLevel stores its index and hands control back to the host.
 */
package com.telvavo.workoutwoman.weightloss.register.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.tormerio.app.analytics.AnalyticsFacade;

public class LevelFragment extends RegisterStepFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_level, container, false);
        v.findViewById(R.id.ll_level_beginner).setOnClickListener(this);
        v.findViewById(R.id.ll_level_intermediate).setOnClickListener(this);
        v.findViewById(R.id.ll_level_advanced).setOnClickListener(this);
        AnalyticsFacade.logEvent("Splash_Level_Show");

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_level_beginner:
                AnalyticsFacade.logEvent("Splash_Level_Click", "level", "beginner");
                selectLevel(0);
                break;
            case R.id.ll_level_intermediate:
                AnalyticsFacade.logEvent("Splash_Level_Click", "level", "intermediate");

                selectLevel(1);
                break;
            case R.id.ll_level_advanced:
                AnalyticsFacade.logEvent("Splash_Level_Click", "level", "advanced");

                selectLevel(2);
                break;
        }
    }

    /**
     * The index, 0 for beginner, 1 for intermediate and 2 for advanced, is saved both as the
     * registration level and as the last plan index, and the host is told the step is done only
     * after both are written.
     */
    private void selectLevel(int level) {
        AppPrefs.setRegisterLevel(level);
        AppPrefs.setLastPlanIndex(level);
        callback.onLayoutReady();
    }
}
