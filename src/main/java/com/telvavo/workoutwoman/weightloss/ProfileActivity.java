/*
 * Shows the user's profile settings and edits each one in place. refreshViews fills every row from
 * stored preferences and unit values. Each row's click opens a picker whose callback writes the
 * new value straight to storage and updates that row. The name row instead opens NameActivity and
 * shows the name it returns. Changing the food preference also logs an analytics event and starts
 * a UserUpdateTask.
 */
package com.telvavo.workoutwoman.weightloss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.connection.UserUpdateTask;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.view.DateSelectDialog;
import com.telvavo.workoutwoman.weightloss.view.StringPickerDialog;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    private TextView nameText;
    private TextView genderText;
    private TextView birthText;
    private TextView heightText;
    private TextView weightText;
    private TextView idealWeightText;
    private TextView foodPreferenceText;
    /**
     * Filled in refreshViews from the stored birthday. The birth picker both starts from it and
     * edits it, so refreshViews must run in onCreate before any click.
     */
    private Calendar birthCalendar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the one passed when NameActivity is launched from onClick.
                // NameActivity has already saved the name, so only the text changes here.
                case 1:
                    String userName = data.getStringExtra("user_name");
                    if (!TextUtils.isEmpty(userName)) {
                        nameText.setText(userName);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initViews();
        refreshViews();
    }

    private void initViews() {
        nameText = (TextView) findViewById(R.id.profile_name_text);
        genderText = (TextView) findViewById(R.id.profile_gender_text);
        birthText = (TextView) findViewById(R.id.profile_birth_text);
        heightText = (TextView) findViewById(R.id.profile_height_text);
        weightText = (TextView) findViewById(R.id.profile_weight_text);
        idealWeightText = (TextView) findViewById(R.id.profile_ideal_weight_text);
        foodPreferenceText = (TextView) findViewById(R.id.profile_food_preference_text);

        findViewById(R.id.profile_name_layout).setOnClickListener(this);
        findViewById(R.id.profile_gender_layout).setOnClickListener(this);
        findViewById(R.id.profile_birth_layout).setOnClickListener(this);
        findViewById(R.id.profile_height_layout).setOnClickListener(this);
        findViewById(R.id.profile_weight_layout).setOnClickListener(this);
        findViewById(R.id.profile_ideal_weight_layout).setOnClickListener(this);
        findViewById(R.id.food_preference_weight_layout).setOnClickListener(this);
        findViewById(R.id.tool_bar_back).setOnClickListener(this);
    }

    private void refreshViews() {
        nameText.setText(AppPrefs.getUserName());
        // Gender is stored as a boolean, so anything not female is shown as male.
        genderText.setText(getString(AppPrefs.isFemale() ? R.string.register_female : R.string.register_male));
        // The English locale keeps the digits in this pattern Western whatever the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date birth = new Date(AppPrefs.getBirthday());
        birthText.setText(format.format(birth));
        weightText.setText(UnitConverter.loadWeight().formatWithUnit());
        idealWeightText.setText(UnitConverter.loadTargetWeight().formatWithUnit());
        heightText.setText(UnitConverter.loadHeight().format());
        // Only the exact stored value non_vegetarian shows the no-preference label; any other
        // value shows vegetarian. showFoodPreferencePicker uses the same test.
        foodPreferenceText.setText(TextUtils.equals(AppPrefs.getFoodPreference(), "non_vegetarian") ? R.string.food_no_preference : R.string.food_vegetarian);
        birthCalendar = Calendar.getInstance();
        // Only year, month and day are changed later, so the stored birthday keeps the time of day
        // it was loaded with.
        birthCalendar.setTimeInMillis(AppPrefs.getBirthday());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_name_layout:
                // Request code 1 is matched in onActivityResult.
                ActivityLauncher.startActivityForResultSafely(this, new Intent(this, NameActivity.class), 1);
                break;
            case R.id.profile_gender_layout:
                showGenderPicker();
                break;
            case R.id.profile_birth_layout:
                showBirthPicker();
                break;
            case R.id.profile_height_layout:
                showHeightPicker();
                break;
            case R.id.profile_weight_layout:
                showWeightPicker();
                break;
            case R.id.profile_ideal_weight_layout:
                showIdealWeightPicker();
                break;
            case R.id.food_preference_weight_layout:
                showFoodPreferencePicker();
                break;
            case R.id.tool_bar_back:
                finish();
                break;
        }
    }

    private void showBirthPicker() {
        DateSelectDialog dialog = new DateSelectDialog(this, new DateSelectDialog.OnDateSelectedListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                // The pick overwrites birthCalendar itself, so reopening the picker starts from
                // the last chosen date.
                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, monthOfYear);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(birthCalendar.getTime()));
                // Stored on each pick; there is no separate save step on this screen.
                AppPrefs.setBirthday(birthCalendar.getTimeInMillis());
            }
        }, birthCalendar.get(Calendar.YEAR), birthCalendar.get(Calendar.MONTH), birthCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        dialog.setTitle(getString(R.string.profile_birth_date));
    }

    private void showIdealWeightPicker() {
        UnitConverter.showWeightPicker(this, UnitConverter.loadTargetWeight(), getString(R.string.ideal_weight_dialog_title), new UnitConverter.WeightPickListener() {
            @Override
            public void onWeightPicked(UnitConverter.Weight weight) {
                // Saved immediately on pick; the row text is then updated from the same Weight
                // object.
                UnitConverter.saveTargetWeight(weight);
                idealWeightText.setText(weight.formatWithUnit());
            }
        });
    }

    private void showWeightPicker() {
        UnitConverter.showWeightPicker(this, UnitConverter.loadWeight(), getString(R.string.weight_dialog_title), new UnitConverter.WeightPickListener() {
            @Override
            public void onWeightPicked(UnitConverter.Weight weight) {
                UnitConverter.saveWeight(weight);
                weightText.setText(weight.formatWithUnit());
            }
        });
    }

    private void showHeightPicker() {
        UnitConverter.showHeightPicker(this, UnitConverter.loadHeight(), getString(R.string.height_dialog_title), new UnitConverter.HeightPickListener() {
            @Override
            public void onHeightPicked(UnitConverter.Height height) {
                UnitConverter.saveHeight(height);
                heightText.setText(height.format());
            }
        });
    }

    private void showGenderPicker() {
        // Index 0 is female and 1 is male. The callback stores position == 0 as female, and the
        // initial selection below uses the same mapping.
        final String[] genders = new String[]{getString(R.string.register_female), getString(R.string.register_male)};
        StringPickerDialog dialog = new StringPickerDialog(this, new StringPickerDialog.NumberPickedListener() {
            @Override
            public void onNumberPicked(int position) {
                genderText.setText(genders[position]);
                AppPrefs.setFemale(position == 0);
            }
        }, genders);
        // The picker value and title are set after show, so the dialog opens on the stored gender.
        dialog.show();
        if (AppPrefs.isFemale()) {
            dialog.setPickerValue(0);
        } else {
            dialog.setPickerValue(1);
        }
        dialog.setTitle(getString(R.string.profile_gender));
    }

    private void showFoodPreferencePicker() {
        final String[] options = new String[]{getString(R.string.food_no_preference), getString(R.string.food_vegetarian)};
        // Index 1 (vegetarian) unless the stored value is exactly non_vegetarian, matching
        // refreshViews.
        final int currentIndex = !TextUtils.equals(AppPrefs.getFoodPreference(), "non_vegetarian") ? 1 : 0;
        StringPickerDialog dialog = new StringPickerDialog(this, new StringPickerDialog.NumberPickedListener() {
            @Override
            public void onNumberPicked(int position) {
                // Picking the option that was current when the dialog opened returns early. No
                // event is logged, nothing is saved and no update task starts.
                if (position == currentIndex) {
                    return;
                }

                foodPreferenceText.setText(options[position]);
                if (position == 0) {
                    AnalyticsFacade.logEvent("Profile_Vegetable_Set", "type", "No Preference");
                    AppPrefs.setFoodPreference("non_vegetarian");
                } else {
                    AnalyticsFacade.logEvent("Profile_Vegetable_Set", "type", "Vegetarian");
                    AppPrefs.setFoodPreference("vegetarian");
                }
                // In this class, only a food preference change starts a UserUpdateTask.
                UserUpdateTask userUpdateTask = new UserUpdateTask();
                userUpdateTask.execute();
            }
        }, options);
        dialog.show();
        dialog.setPickerValue(currentIndex);
        dialog.setTitle(getString(R.string.food_preference_lower));
    }
}
