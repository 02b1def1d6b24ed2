/*
 * Shows the profile tab: user name, gender image, weight and age, this week's workout count,
 * calories and duration, and charts of daily calories, weight history against a target, and BMI.
 * onCreateView binds the views and fills in the profile and weekly figures once. onStart then runs
 * loadData before updateCharts, because updateCharts reads the weight, height and entry fields
 * that loadData fills. Tapping the profile, settings or weight-edit areas starts activities for
 * result, and onActivityResult repeats the profile, load and chart steps when they return. The
 * weekly figures are filled in only when the view is created.
 */
package com.telvavo.workoutwoman.weightloss.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.ProfileActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.ReportEditActivity;
import com.telvavo.workoutwoman.weightloss.SettingsActivity;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.calendar.CalendarActivity;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.DateCount;
import com.telvavo.workoutwoman.weightloss.model.DayRecord;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomBMITable;
import com.telvavo.workoutwoman.weightloss.view.CustomCalTable;
import com.telvavo.workoutwoman.weightloss.view.CustomWeightTable;
import com.telvavo.workoutwoman.weightloss.view.ObservableScrollView;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeFragment extends Fragment {

    // Ad
    private FrameLayout adContainer;
    private TextView userName;
    private AppCompatImageView genderImage;
    private TextView userBodyInfo;
    private TextView workoutsWeekText;
    private TextView calWeekText;
    private TextView timeWeekText;
    private CustomCalTable calTable;
    private CustomWeightTable weightTable;
    private CustomBMITable bmiTable;
    private TextView calTableData;
    private TextView weightTableTitle;
    private TextView weightTableData;
    private TextView weightTableIdealData;
    private TextView bmiTableData;
    /**
     * Target weight from loadTargetWeight. Its unit flag decides whether loadData converts the
     * weight history to pounds, and its value is passed to the weight chart alongside the history.
     */
    private UnitConverter.Weight weightInfo;
    /**
     * Current user weight. Its own unit flag, not the target's, picks the BMI branch in
     * updateCharts.
     */
    private UnitConverter.Weight personInfo;
    private UnitConverter.Height heightInfo;
    /**
     * Calories for the current day, filled by loadData and shown by setCalories.
     */
    private int todayCalories;
    /**
     * Day timestamp in milliseconds paired with that day's count. The list is cleared and refilled
     * on each loadData, so repeated calls do not duplicate points.
     */
    private List<Pair<Long, Integer>> calorieEntries = new ArrayList<>();
    /**
     * Day timestamp paired with that day's weight, in pounds when the target weight is imperial.
     */
    private List<Pair<Long, Float>> weightEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_me, container, false);
        bindViews(mView);
        refreshProfile();
        refreshWeekStats();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadData must run before updateCharts: on the first start the weight and height fields
        // stay null until loadData sets them.
        loadData();
        updateCharts();
    }

    private void bindViews(final View rootView) {
        adContainer = rootView.findViewById(R.id.ad_container);
        userName = rootView.findViewById(R.id.user_name);
        genderImage = rootView.findViewById(R.id.gender_img);
        userBodyInfo = rootView.findViewById(R.id.user_body_info);

        final View topDivider = rootView.findViewById(R.id.top_divider);
        final View toolBarTitle = rootView.findViewById(R.id.tool_bar_title);
        // The toolbar title starts hidden and appears only once the content has scrolled.
        toolBarTitle.setVisibility(View.INVISIBLE);
        ObservableScrollView scrollView = rootView.findViewById(R.id.sv_content);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollChanged2(ObservableScrollView scrollView, int i, int i1, int i2, int i3) {
                // The second offset argument is compared against zero. Any positive value shows
                // the title and divider; at zero the title becomes INVISIBLE and keeps its space,
                // while the divider becomes GONE.
                if (i1 > 0) {
                    toolBarTitle.setVisibility(View.VISIBLE);
                    topDivider.setVisibility(View.VISIBLE);
                } else {
                    toolBarTitle.setVisibility(View.INVISIBLE);
                    topDivider.setVisibility(View.GONE);
                }
            }
        });

        final View userNameLayout = rootView.findViewById(R.id.me_user_name_layout);
        userNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.logEvent("Me_Profile");
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // Request code 2 marks the profile screen, and onActivityResult refreshes on its
                // return whatever the result code.
                ActivityLauncher.startFragmentForResultSafely(MeFragment.this, intent, 2);
            }
        });

        final View weekLayout = rootView.findViewById(R.id.weekly_layout);
        weekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.logEvent("Me_Summary_Click");
                ActivityLauncher.startActivitySafely(getContext(), new Intent(getContext(), CalendarActivity.class));
            }
        });

        workoutsWeekText = rootView.findViewById(R.id.workouts_week_text);
        calWeekText = rootView.findViewById(R.id.cal_week_text);
        timeWeekText = rootView.findViewById(R.id.time_week_text);

        final View settingLayout = rootView.findViewById(R.id.setting_image_view);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.logEvent("Me_Settings");
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Request code 3 marks settings, which is also refreshed on return with any result
                // code.
                ActivityLauncher.startFragmentForResultSafely(MeFragment.this, intent, 3);
            }
        });

        calTableData = rootView.findViewById(R.id.cal_table_data);
        calTable = rootView.findViewById(R.id.cal_table);
        calTable.setOnClickItemListener(new CustomCalTable.OnBarClickListener() {
            // Time of the last tapped bar, starting at zero milliseconds. It is held per listener
            // so that only a change of day is logged.
            private long selectedDate = 0;

            @Override
            public void onBarClick(long timeMills, int index) {
                // Comparing yyyy-MM-dd strings makes two taps at different times on the same day
                // count as one selection. For example, tapping the same bar twice logs the event
                // once.
                if (!TextUtils.equals(CommonUtils.formatDate(selectedDate, "yyyy-MM-dd"),
                        CommonUtils.formatDate(timeMills, "yyyy-MM-dd"))) {
                    AnalyticsFacade.logEvent("Me_Calorie");
                    this.selectedDate = timeMills;
                }
            }
        });

        final View weightEditView = rootView.findViewById(R.id.weight_table_edit);
        weightEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.logEvent("Me_Edit_Weight");
                Intent intent = new Intent(getContext(), ReportEditActivity.class);
                // Request code 1 marks the weight editor, and only a RESULT_OK return triggers a
                // refresh.
                ActivityLauncher.startFragmentForResultSafely(MeFragment.this, intent, 1);
            }
        });
        weightTableTitle = rootView.findViewById(R.id.weight_table_title);
        weightTableData = rootView.findViewById(R.id.weight_table_data);
        weightTableIdealData = rootView.findViewById(R.id.weight_table_ideal_data);
        weightTable = rootView.findViewById(R.id.weight_table);

        bmiTableData = rootView.findViewById(R.id.bmi_table_data);
        bmiTable = rootView.findViewById(R.id.bmi_table);
    }

    private void refreshProfile() {
        userName.setText(AppPrefs.getUserName());

        boolean isFemale = AppPrefs.isFemale();
        genderImage.setImageResource(isFemale ? R.drawable.me_female : R.drawable.me_male);

        long birthday = AppPrefs.getBirthday();
        int age = getAge(birthday);
        // The weight comes from loadWeight, with the unit name chosen by the imperial preference,
        // followed by the computed age in whole years.
        userBodyInfo.setText(getString(R.string.me_weight_age, UnitConverter.loadWeight().format(),
                UnitConverter.Weight.unitName(AppPrefs.isImperial()), age));
    }

    /**
     * 根据年，月，日的信息计算年龄
     *
     * @param birthday
     * @return age
     */
    public int getAge(long birthday) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int yearNow = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based for both dates, which does not matter because only the two
        // values are compared.
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

        Calendar birth = Calendar.getInstance();
        birth.setTime(new Date(birthday));
        int yearBirth = birth.get(Calendar.YEAR);
        int monthBirth = birth.get(Calendar.MONTH);
        int dayOfMonthBirth = birth.get(Calendar.DAY_OF_MONTH);
        int age = yearNow - yearBirth;   //计算整岁数
        // The adjustment runs only when the year difference is positive, so a birth year equal to
        // or after the current year returns zero or a negative value unchanged. Example: year
        // difference 30, birth month index 5 day 15, today month index 5 day 10; same month,
        // earlier day, so the result is 29.
        if (age > 0) {
            if (monthNow < monthBirth) {     // 当前日期在生日之前，年龄减一
                age--;
            } else if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) { // 如果生日在当前月份的未来，年龄减一
                    age--;
                }
            }
        }
        return age;
    }

    private void refreshWeekStats() {
        // Counts the records between getWeekStart and getWeekEnd. The calorie and duration figures
        // come from the database's own current-period queries.
        workoutsWeekText.setText(String.valueOf(TrainingDbManager.getInstance().
                getAllTrainingRecords(CommonUtils.getWeekStart(), CommonUtils.getWeekEnd()).size()));

        calWeekText.setText(String.valueOf(TrainingDbManager.getInstance().getCurrentPeriodCalories()));

        timeWeekText.setText(CommonUtils.formatElapsedTime(TrainingDbManager.getInstance().getCurrentPeriodDuration()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the ad slot's children as the fragment is destroyed; adContainer is set only in
        // bindViews.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Weight edits refresh only when saved with RESULT_OK, while profile and settings returns
        // always refresh. Week statistics are not recomputed on any of these paths.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                refreshProfile();
                loadData();
                updateCharts();
            }
        } else if (requestCode == 2 || requestCode == 3) {
            refreshProfile();
            loadData();
            updateCharts();
        }
    }

    private void loadData() {
        Date today = new Date();
        // Calories
        todayCalories = TrainingDbManager.getInstance().getDailyCalories(today);
        // Weights
        weightInfo = UnitConverter.loadTargetWeight(); // Target weight
        personInfo = UnitConverter.loadWeight(); // User weight
        heightInfo = UnitConverter.loadHeight();
        // The unit flag comes from the target weight, so history is converted to pounds only when
        // the target is imperial.
        boolean isImperial = weightInfo.isImperial();

        List<DayRecord> calories = TrainingDbManager.getInstance().getAllDailyTrainingData();
        List<DateCount> weights = TrainingDbManager.getInstance().getAllDailyWeights();
        // Clearing before refilling keeps the lists in step with the database instead of
        // accumulating across starts.
        calorieEntries.clear();
        weightEntries.clear();

        for (DayRecord dayRecord : calories) {
            long timeMillis = dayRecord.getDate().getTime();
            calorieEntries.add(new Pair<>(timeMillis, dayRecord.getCount()));
        }

        for (DateCount dateCount : weights) {
            long timeMillis = dateCount.getDate().getTime();
            // In imperial mode each stored count goes through gramToLb; otherwise it is used as
            // stored.
            weightEntries.add(new Pair<>(timeMillis, isImperial ? UnitConverter.gramToLb(dateCount.getCount()) : dateCount.getCount()));
        }
    }

    private void updateCharts() {
        calTable.setData(calorieEntries);

        float value = weightInfo.getValue();
        // The chart receives the target value together with the history points, followed by the
        // target's unit label.
        weightTable.setData(value, weightEntries);
        weightTable.setTagUnitText(weightInfo.getUnitText());

        // Cal data
        setCalories(todayCalories);
        // Weight data
        updateWeightTexts();
        // Bmi data
        if (personInfo.isImperial()) {
            // Imperial branch: pounds become grams and inches become millimetres. The inches are
            // cast to int before conversion, so 65.9 is treated as 65.
            float bodyWeightLb = personInfo.getValue();
            float bodyWeight = UnitConverter.lbToGram(bodyWeightLb);
            float inches = heightInfo.getValue();
            float mm = UnitConverter.inchToMm((int) inches);
            float bmi = calcBmi(bodyWeight, mm);
            setBmi(bmi);
        } else {
            // The metric branch passes the stored weight and height values straight to calcBmi.
            float bodyWeight = personInfo.getValue();
            float bodyHeight = heightInfo.getValue();
            float bmi = calcBmi(bodyWeight, bodyHeight);
            setBmi(bmi);
        }
    }

    private void updateWeightTexts() {
        weightTableTitle.setText(R.string.weight_table_title);
        // The formatted current weight is inserted into the template and then found again with
        // indexOf. If the same text appears earlier in the template, that first match is the one
        // styled.
        String weightData = getString(R.string.weight_table_weight, personInfo.format(), personInfo.getUnitText());
        SpannableString weightSpannable = new SpannableString(weightData);
        int start = weightData.indexOf(personInfo.format());
        int end = start + personInfo.format().length();
        // Bold, 18 dip and blue cover exactly the number. INCLUSIVE_EXCLUSIVE lets text inserted
        // at the start join the span but not text inserted at the end.
        weightSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        weightSpannable.setSpan(new AbsoluteSizeSpan(18, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        weightSpannable.setSpan(new ForegroundColorSpan(0xFF3E8CFA),
                start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        weightTableData.setText(weightSpannable);

        // The target weight gets the same styling in green.
        String weightIdeal = getString(R.string.weight_table_ideal_weight, weightInfo.format(), weightInfo.getUnitText());
        SpannableString weightIdealSpannable = new SpannableString(weightIdeal);
        int startIdeal = weightIdeal.indexOf(weightInfo.format());
        int endIdeal = startIdeal + weightInfo.format().length();
        weightIdealSpannable.setSpan(new StyleSpan(Typeface.BOLD), startIdeal, endIdeal, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        weightIdealSpannable.setSpan(new AbsoluteSizeSpan(18, true), startIdeal, endIdeal, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        weightIdealSpannable.setSpan(new ForegroundColorSpan(0xFF3ABE7E),
                startIdeal, endIdeal, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        weightTableIdealData.setText(weightIdealSpannable);
    }

    private void setCalories(int calories) {
        String calorie = getString(R.string.cal_table_data, calories);
        SpannableString calSpan = new SpannableString(calorie);
        // Styles from the last space to the end, so the final word and the space before it are
        // bold, 18 dip and red. The formatted text must contain a space, or the start index
        // becomes -1.
        calSpan.setSpan(new StyleSpan(Typeface.BOLD), calorie.lastIndexOf(' '), calorie.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        calSpan.setSpan(new AbsoluteSizeSpan(18, true), calorie.lastIndexOf(' '), calorie.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        calSpan.setSpan(new ForegroundColorSpan(0xFFEE4A5D),
                calorie.lastIndexOf(' '), calorie.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        calTableData.setText(calSpan);
    }

    private void setBmi(float bmi) {
        // Scales to tenths and rounds, so bands compare at one decimal: up to 18.5 underweight, up
        // to 25.0 normal, up to 30.0 overweight, above that obese. Example: 24.96 becomes 249.6,
        // rounds to 250, so normal; 25.06 rounds to 251, so overweight.
        float round = Math.round(bmi * 10);
        CharSequence format;
        if (round <= 185) {
            format = getString(R.string.bmi_table_data, bmi, getString(R.string.bmi_table_underweight));
        } else if (round <= 250) {
            format = getString(R.string.bmi_table_data, bmi, getString(R.string.bmi_table_normal));
        } else if (round <= 300) {
            format = getString(R.string.bmi_table_data, bmi, getString(R.string.bmi_table_overweight));
        } else {
            format = getString(R.string.bmi_table_data, bmi, getString(R.string.bmi_table_obese));
        }
        SpannableString bmiSplan = new SpannableString(format);
        // Styling runs from the first space to the end at 16 dip, in the colour CustomBMITable
        // picks for this BMI. The text must contain a space.
        bmiSplan.setSpan(new StyleSpan(Typeface.BOLD), format.toString().indexOf(' '), format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bmiSplan.setSpan(new AbsoluteSizeSpan(16, true), format.toString().indexOf(' '), format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bmiSplan.setSpan(new ForegroundColorSpan(CustomBMITable.colorForBmi(bmi)),
                format.toString().indexOf(' '), format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bmiTableData.setText(bmiSplan);
        // The BMI chart receives the unrounded value.
        bmiTable.setUserBMI(bmi);
    }

    private float calcBmi(float weightInKg, float heightInCm) {
        // Each argument is divided by 1000 before the weight-over-height-squared formula, which
        // fits the grams and millimetres of the imperial branch. Example: 60000 and 1650 give 60 /
        // (1.65 × 1.65) ≈ 22.0.
        float heightInM = heightInCm / 1000;
        return (weightInKg / 1000) / (heightInM * heightInM);
    }
}
