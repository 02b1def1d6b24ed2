/*
 * Edits a weight report, made of a date, a current weight and an ideal weight, all held in fields
 * until save. On save, a past date writes the current weight as that day's record in the training
 * database. Today or a later date saves it as the stored current weight instead. The ideal weight
 * is stored in either case, and open and close transitions are turned off.
 */
package com.telvavo.workoutwoman.weightloss;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.DateSelectDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportEditActivity extends BaseActivity implements View.OnClickListener {
    private TextView dateText;
    private TextView currentWeightText;
    private TextView idealWeightText;

    /**
     * Holds the moment the activity was created. The date picker changes only year, month and day,
     * so that time of day stays.
     */
    private Calendar reportCalendar = Calendar.getInstance();
    /**
     * Both weights are loaded at construction. Picks replace these objects, and nothing is written
     * until save.
     */
    private UnitConverter.Weight currentWeight = UnitConverter.loadWeight();
    private UnitConverter.Weight idealWeight = UnitConverter.loadTargetWeight();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the override in finish, so the screen appears and leaves without a
        // transition.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_report_edit);
        initViews();
        updateDateText();
        updateCurrentWeightText();
        updateIdealWeightText();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void initViews() {
        findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reports RESULT_CANCELED and discards any picks.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        dateText = (TextView) findViewById(R.id.report_edit_date);
        currentWeightText = (TextView) findViewById(R.id.report_edit_current_weight);
        idealWeightText = (TextView) findViewById(R.id.report_edit_ideal_weight);
        dateText.setOnClickListener(this);
        currentWeightText.setOnClickListener(this);
        idealWeightText.setOnClickListener(this);
        findViewById(R.id.report_edit_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.report_edit_date:
                showDatePicker();
                break;
            case R.id.report_edit_current_weight:
                showCurrentWeightPicker();
                break;
            case R.id.report_edit_ideal_weight:
                showIdealWeightPicker();
                break;
            case R.id.report_edit_save:
                // The report counts as past only if its instant is before the start of today.
                // Because the time of day comes from creation, picking today's date takes the else
                // branch.
                if (reportCalendar.getTimeInMillis() < CommonUtils.getTodayStartMillis()) {
                    float value = currentWeight.getValue();
                    if (currentWeight.isImperial()) {
                        // Imperial values go through lbToGram; metric values are passed as held.
                        // The int cast then truncates, e.g. 62.7 becomes 62.
                        value = UnitConverter.lbToGram(value);
                    }
                    Date reportDate = reportCalendar.getTime();
                    TrainingDbManager.getInstance().replaceDailyWeight(reportDate, (int) value);
                } else {
                    UnitConverter.saveWeight(currentWeight);
                }
                // Stored for both past and current dates before reporting RESULT_OK.
                UnitConverter.saveTargetWeight(idealWeight);
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void showDatePicker() {
        DateSelectDialog dialog = new DateSelectDialog(this,
                new DateSelectDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                        reportCalendar.set(Calendar.YEAR, year);
                        reportCalendar.set(Calendar.MONTH, monthOfYear);
                        reportCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateDateText();
                    }
                }, reportCalendar.get(Calendar.YEAR), reportCalendar.get(Calendar.MONTH), reportCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        dialog.setTitle(getString(R.string.report_edit_date));
    }

    private void showIdealWeightPicker() {
        UnitConverter.showWeightPicker(this, idealWeight, new UnitConverter.WeightPickListener() {
            @Override
            public void onWeightPicked(UnitConverter.Weight weight) {
                idealWeight = weight;
                updateIdealWeightText();
            }
        });
    }

    private void showCurrentWeightPicker() {
        UnitConverter.showWeightPicker(this, currentWeight, new UnitConverter.WeightPickListener() {
            @Override
            public void onWeightPicked(UnitConverter.Weight weight) {
                currentWeight = weight;
                updateCurrentWeightText();
            }
        });
    }

    private void updateDateText() {
        // No locale is given, so the device's default locale formats this date.
        dateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(reportCalendar.getTime()));
    }

    private void updateCurrentWeightText() {
        currentWeightText.setText(currentWeight.formatWithUnit());
    }

    private void updateIdealWeightText() {
        idealWeightText.setText(idealWeight.formatWithUnit());
    }
}
