/*
 * Checks the Me tab and the profile, name and weight report screens, using values written directly
 * into AppPrefs and the training database singleton. Heights are stored in millimetres and weights
 * in grams, and tests switch AppPrefs.setImperial to check that the same stored values are picked
 * and shown in metric or imperial form. Screens opens each activity from the intent the one before
 * it started, pick sets number-picker wheels and presses OK, and returnFromTop hands a finished
 * screen's result back, so the screens are driven in the order a user would use them. Because the
 * database outlives a test, assertions read counts from the database or look up a single day with
 * weightOn.
 */
package com.telvavo.workoutwoman.weightloss.screens;

import static com.telvavo.workoutwoman.weightloss.screens.Screens.click;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.pick;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.EditText;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.NameActivity;
import com.telvavo.workoutwoman.weightloss.ProfileActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.ReportEditActivity;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.DateCount;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The Me tab and the screens it opens: profile, name and the weight report editor.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    private final Screens screens = new Screens();

    private Activity openMeTab() {
        // MainActivity is opened as the registration flow opens it, then switched to the Me tab.
        MainActivity main = screens.startMain();
        click(main, R.id.main_tap_me);
        return main;
    }

    @Test
    public void meTabShowsNameWeekAndCharts() throws Exception {
        AppPrefs.setImperial(false);
        AppPrefs.setUserName("Anna");
        // 1650 mm is 1.65 m and 55000 g is 55.0 kg.
        AppPrefs.setHeight(1650);
        AppPrefs.setIdealWeight(55000);
        TrainingDbManager db = TrainingDbManager.getInstance();
        // The older 62 kg entry is three days back, so today's 60 kg is the current weight.
        db.replaceDailyWeight(new Date(System.currentTimeMillis() - 3 * 86400000L), 62000);
        db.replaceDailyWeight(new Date(), 60000);
        db.insertTrainingRecord(new Task("plan_1", 0, System.currentTimeMillis(), 600000, 120, 10, true));
        db.replaceDailyCaloriesAndDuration(new Date(), 120, 600000);

        Activity main = openMeTab();
        assertEquals("Anna", text(main, R.id.user_name));
        assertEquals("60.0 kg, 18 years old", text(main, R.id.user_body_info));
        assertEquals("1", text(main, R.id.workouts_week_text));
        assertEquals("120", text(main, R.id.cal_week_text));
        assertEquals("Calories burned today: 120", text(main, R.id.cal_table_data));
        assertEquals("Current: 60.0 kg", text(main, R.id.weight_table_data));
        assertEquals("Target: 55.0 kg", text(main, R.id.weight_table_ideal_data));
        // 60 / 1.65² = 60 / 2.7225 ≈ 22.04, shown to one decimal as 22.0.
        assertEquals("BMI 22.0 Normal", text(main, R.id.bmi_table_data));
        // The chart entry maps are private fields, so they are read through reflection.
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(main.findViewById(R.id.cal_table), "dayEntries")).size());
        // The database singleton outlives a test, so other tests' weights may be there too.
        Map<?, ?> weights = ReflectionHelpers.getField(main.findViewById(R.id.weight_table), "entries");
        assertEquals(db.getAllDailyWeights().size(), weights.size());
        // The chart keeps the unrounded BMI of about 22.04, which is checked within 0.01.
        assertEquals(22.04f, (float) ReflectionHelpers.getField(main.findViewById(R.id.bmi_table), "userBmi"), 0.01f);
    }

    /** The week's workout count keeps a day's unfinished session beside a finished one of the same workout. */
    @Test
    public void workoutCountKeepsUnfinishedSessionBesideFinishedOne() {
        TrainingDbManager db = TrainingDbManager.getInstance();
        Calendar morning = Calendar.getInstance();
        // Four hundred days back at ten o'clock keeps this day apart from the records other tests
        // write near today.
        morning.add(Calendar.DAY_OF_YEAR, -400);
        morning.set(Calendar.HOUR_OF_DAY, 10);
        Date day = morning.getTime();
        db.insertTrainingRecord(new Task("plan_2", 0, day.getTime(), 600000, 120, 10, true));
        // An hour later on the same day and for the same plan, but with the last argument false;
        // both records are expected to be returned for that day.
        db.insertTrainingRecord(new Task("plan_2", 0, day.getTime() + 3600000, 60000, 10, 1, false));
        assertEquals(2, db.getAllTrainingRecords(day, day).size());
    }

    @Test
    public void profileEditsAreStoredAndShown() throws Exception {
        AppPrefs.setImperial(false);
        AppPrefs.setFemale(true);
        AppPrefs.setFoodPreference("non_vegetarian");
        Activity main = openMeTab();
        click(main, R.id.me_user_name_layout);
        Activity profile = screens.followStarted();
        assertTrue(profile instanceof ProfileActivity);

        // Name through NameActivity, handed back as the result.
        click(profile, R.id.profile_name_layout);
        Activity name = screens.followStarted();
        ((EditText) name.findViewById(R.id.name_name_et)).setText("Maria");
        // name_done stores the name and finishes NameActivity, and returnFromTop then delivers its
        // result to the profile screen.
        click(name, R.id.name_done);
        screens.returnFromTop();
        assertEquals("Maria", text(profile, R.id.profile_name_text));
        assertEquals("Maria", AppPrefs.getUserName());

        click(profile, R.id.profile_gender_layout);
        // Setting the gender wheel to 1 and pressing OK makes the stored gender male.
        pick(R.id.number_picker_dialog, 1);
        assertFalse(AppPrefs.isFemale());
        assertEquals("Male", text(profile, R.id.profile_gender_text));

        click(profile, R.id.profile_birth_layout);
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_select_picker)).updateDate(1990, 4, 17);
        // With no id and value pairs, pick only presses OK and keeps the date set above.
        pick();
        assertEquals("1990-05-17", text(profile, R.id.profile_birth_text));
        assertEquals("1990-05-17", CommonUtils.formatDate(AppPrefs.getBirthday(), "yyyy-MM-dd"));

        // Metric: whole centimetres, kilograms and tenths.
        click(profile, R.id.profile_height_layout);
        // 170 cm is stored as 1700 mm.
        pick(R.id.number_picker_dialog, 170);
        assertEquals(1700, AppPrefs.getHeight());
        assertEquals("170 cm", text(profile, R.id.profile_height_text));
        click(profile, R.id.profile_weight_layout);
        // The first wheel holds whole kilograms and the second tenths: 58.5 kg, stored as today's
        // daily weight of 58500 g in the database and not in AppPrefs.
        pick(R.id.height_picker_first, 58, R.id.height_picker_second, 5);
        assertEquals(58500, TrainingDbManager.getInstance().getLatestDailyWeight());
        assertEquals("58.5 kg", text(profile, R.id.profile_weight_text));

        // Imperial: feet and inches, pounds and tenths, stored as millimetres and grams.
        AppPrefs.setImperial(true);
        click(profile, R.id.profile_height_layout);
        // 5 ft 6 in = 66 in × 25.4 = 1676.4 mm, stored as 1676.
        pick(R.id.height_picker_first, 5, R.id.height_picker_second, 6);
        assertEquals(1676, AppPrefs.getHeight());
        assertEquals("5 ft 6 in", text(profile, R.id.profile_height_text));
        click(profile, R.id.profile_ideal_weight_layout);
        pick(R.id.height_picker_first, 120, R.id.height_picker_second, 5);
        // 120.5 lb × 453.59237 ≈ 54658.1 g, stored as 54658.
        assertEquals(54658, AppPrefs.getIdealWeight());
        assertEquals("120.5 lbs", text(profile, R.id.profile_ideal_weight_text));
        // Opened again, the picker starts at the stored weight, so OK keeps it.
        click(profile, R.id.profile_ideal_weight_layout);
        // The wheels start at 54658 g converted back to 120.5 lb, so pressing OK alone keeps the
        // value unchanged.
        pick();
        assertEquals("120.5 lbs", text(profile, R.id.profile_ideal_weight_text));

        // The food preference goes to the server, which then serves that diet's recipes.
        click(profile, R.id.food_preference_weight_layout);
        pick(R.id.number_picker_dialog, 1);
        assertEquals("vegetarian", AppPrefs.getFoodPreference());
        assertEquals("Vegetarian", text(profile, R.id.profile_food_preference_text));
        // The preference reaches the server asynchronously, so this refetches with a cleared
        // recipe cache until today's lunch is one of the vegetarian dishes.
        Screens.waitFor(() -> Arrays.asList("Chickpea Salad", "Lentil Soup").contains(Screens.todaysLunch()));

        // Back on the Me tab the profile is shown as stored.
        click(profile, R.id.tool_bar_back);
        screens.returnFromTop();
        assertEquals("Maria", text(main, R.id.user_name));
        // Imperial is still on, so the Me tab shows the target in pounds.
        assertEquals("Target: 120.5 lbs", text(main, R.id.weight_table_ideal_data));
    }

    @Test
    public void nameActivityRefusesEmptyName() throws Exception {
        AppPrefs.setUserName("Anna");
        Activity main = openMeTab();
        click(main, R.id.me_user_name_layout);
        click(screens.followStarted(), R.id.profile_name_layout);
        Activity name = screens.followStarted();
        assertTrue(name instanceof NameActivity);
        ((EditText) name.findViewById(R.id.name_name_et)).setText("");
        click(name, R.id.name_done);
        // With an empty name, done does not finish the screen and the stored name stays as it was.
        assertFalse(name.isFinishing());
        assertEquals("Anna", AppPrefs.getUserName());
    }

    @Test
    public void reportEditSavesPastAndTodaysWeightAndTarget() throws Exception {
        AppPrefs.setImperial(false);
        Activity main = openMeTab();
        click(main, R.id.weight_table_edit);
        Activity edit = screens.followStarted();
        assertTrue(edit instanceof ReportEditActivity);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -5);
        click(edit, R.id.report_edit_date);
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_select_picker))
                .updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        // Confirms the date five days back before the weights are picked.
        pick();
        click(edit, R.id.report_edit_current_weight);
        pick(R.id.height_picker_first, 64, R.id.height_picker_second, 2);
        click(edit, R.id.report_edit_ideal_weight);
        pick(R.id.height_picker_first, 57, R.id.height_picker_second, 0);
        click(edit, R.id.report_edit_save);
        screens.returnFromTop();
        // 64 + 0.2 kg is stored as 64200 g on the chosen past day, not on today.
        assertEquals(64200, weightOn(past.getTime()));
        assertEquals(57000, AppPrefs.getIdealWeight());
        assertEquals("Target: 57.0 kg", text(main, R.id.weight_table_ideal_data));

        // Today's weight: the date left as it is.
        click(main, R.id.weight_table_edit);
        edit = screens.followStarted();
        click(edit, R.id.report_edit_current_weight);
        pick(R.id.height_picker_first, 63, R.id.height_picker_second, 1);
        click(edit, R.id.report_edit_save);
        screens.returnFromTop();
        // The second save kept today's date, so the past day still holds 64200 g and today gets
        // 63100 g.
        assertEquals(64200, weightOn(past.getTime()));
        assertEquals(63100, weightOn(new Date()));
        assertEquals("Current: 63.1 kg", text(main, R.id.weight_table_data));
    }

    @Test
    public void bmiBandsRoundToOneDecimal() throws Exception {
        AppPrefs.setImperial(false);
        AppPrefs.setHeight(1650);
        Activity main = openMeTab();
        // At 1.65 m these weights give BMIs of about 18.54, 24.99, 30.05 and 30.12, each close to
        // a band edge, shown to one decimal as 18.5, 25.0, 30.0 and 30.1.
        int[] grams = {50475, 68030, 81800, 82000};
        String[] shown = {"BMI 18.5 Underweight", "BMI 25.0 Normal", "BMI 30.0 Overweight", "BMI 30.1 Obese"};
        for (int i = 0; i < grams.length; i++) {
            TrainingDbManager.getInstance().replaceDailyWeight(new Date(), grams[i]);
            // Coming back to the app reloads the charts.
            screens.stack.get(0).pause().stop().restart().start().resume();
            assertEquals(shown[i], text(main, R.id.bmi_table_data));
        }
        // Imperial: pounds and whole inches are converted back before the same formula.
        AppPrefs.setImperial(true);
        TrainingDbManager.getInstance().replaceDailyWeight(new Date(), 60000);
        screens.stack.get(0).pause().stop().restart().start().resume();
        // 60000 g is about 132.3 lb and 1650 mm is 65 in, which is 1651 mm; converted back, 60 /
        // 1.651² ≈ 22.01, shown as 22.0.
        assertEquals("BMI 22.0 Normal", text(main, R.id.bmi_table_data));
    }

    @Test
    public void unitConversionBothWays() {
        // 65 in × 25.4 = 1651 mm, and 1651 mm converts back to 65 in.
        assertEquals(1651, UnitConverter.inchToMm(65));
        assertEquals(65, UnitConverter.mmToInch(1651));
        // 150 lb × 453.592 ≈ 68038.9 g, rounded to 68039.
        assertEquals(68039, UnitConverter.lbToGram(150));
        assertEquals(150f, UnitConverter.gramToLb(68039), 0.01f);
        // Stored metric, read back in the unit chosen.
        UnitConverter.saveHeight(66, true);
        AppPrefs.setImperial(false);
        assertEquals("167 cm", UnitConverter.loadHeight().format());
        AppPrefs.setImperial(true);
        assertEquals("5 ft 6 in", UnitConverter.loadHeight().format());
        // 132.3 lb × 453.592 ≈ 60010 g, shown as 60.0 kg.
        UnitConverter.saveTargetWeight(132.3f, true);
        AppPrefs.setImperial(false);
        assertEquals("60.0 kg", UnitConverter.loadTargetWeight().formatWithUnit());
    }

    /**
     * Finds the stored weight whose date equals the start of the given day, or returns -1 when
     * that day has none, which then fails the caller's equality check.
     */
    private static int weightOn(Date day) {
        for (DateCount weight : TrainingDbManager.getInstance().getAllDailyWeights()) {
            if (weight.getDate().getTime() == CommonUtils.getDayStartMillis(day.getTime())) {
                return weight.getCount();
            }
        }
        return -1;
    }
}
