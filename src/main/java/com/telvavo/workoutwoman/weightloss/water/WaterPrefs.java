/*
 * Keeps the water-tracking settings and the day's intake in PreferenceHelper, converting between
 * millilitres and ounces at the edge. Goal and current intake are stored in millilitres in both
 * units. Each getter and setter checks getUnitType and converts with ozToMl or mlToOz, so callers
 * read and write in the user's chosen unit. The current intake is saved with a timestamp and reads
 * as 0 once CommonUtils.isSameDay rejects that timestamp. Reminder settings are minutes since
 * midnight that getNextReminderMillis turns into today's epoch times, and addWaterRecord ties the
 * selected bottle, the drink database and the running total together.
 */
package com.telvavo.workoutwoman.weightloss.water;

import android.content.Context;
import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.database.DrinkingRecordDbManager;
import com.telvavo.workoutwoman.weightloss.model.WaterEntry;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.Calendar;
import java.util.Locale;

import net.vallara.land.preference.PreferenceHelper;

public class WaterPrefs {

    /**
     * Drawables for the six bottle sizes, in the same order as OUNCE_CAPACITIES and
     * BOTTLE_CAPACITIES_ML, so one saved index picks both the icon and the amount.
     */
    public static final int[] BOTTLE_ICONS =
            {R.drawable.icon_bottle_50ml,
            R.drawable.icon_bottle_100ml,
            R.drawable.icon_bottle_150ml,
            R.drawable.icon_bottle_200ml,
            R.drawable.icon_bottle_300ml,
            R.drawable.icon_bottle_500ml};

    /**
     * Upper limit on an amount in the current unit; WaveView.setCurrentWater caps its value at
     * this.
     */
    public static float getMaxWaterAmount() {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            // 99999 ml expressed in ounces
            return 3381.6577f;
        } else {
            return 99999.f;
        }
    }

    /**
     * Stores an index into the bottle arrays rather than a capacity, so it keeps its meaning
     * across a unit change: index 2 is 150 ml or 6 oz.
     */
    private static final String PREF_KEY_SELECTED_BOTTLE_CAPACITY_INDEX = "pref_key_selected_bottle_capacity_index";

    private static final String PREF_KEY_DRINKING_GOAL_WATER = "pref_key_drinking_goal_water";
    /**
     * Always millilitres, and read back only together with the timestamp saved under the key
     * below.
     */
    private static final String PREF_KEY_DRINKING_CURRENT_WATER = "pref_key_drinking_current_water";
    private static final String PREF_KEY_LAST_UPDATE_DRINKING_CURRENT_WATER_TIME = "pref_key_last_update_drinking_current_water_time";

    private static final String PREF_KEY_WATER_ENABLE_REMINDER = "pref_key_water_enable_reminder";

    private static final String PREF_KEY_WATER_REMINDER_STARTTIME = "pref_key_water_reminder_starttime";
    private static final String PREF_KEY_WATER_REMINDER_ENDTIME = "pref_key_water_reminder_endtime";
    private static final String PREF_KEY_WATER_REMINDER_INTERVALTIME = "pref_key_water_reminder_intervaltime";

    private static final String PREF_KEY_WATER_IS_DRINK_TIP_SHOW = "water_is_drink_tip_show";

    private static final String PREF_KEY_WATER_UNIT = "pref_key_water_unit";

    /**
     * Values saved under PREF_KEY_WATER_UNIT and compared by every unit-dependent method here.
     */
    public static final int UNIT_TYPE_ML = 1;
    public static final int UNIT_TYPE_OUNCE = 0;


    /**
     * Reminder times are minutes since midnight: 480 is 08:00 and 1320 is 22:00. The interval is
     * in minutes.
     */
    public static final int WATER_REMINDER_DEFAULT_START_TIME = 60 * 8;
    public static final int WATER_REMINDER_DEFAULT_END_TIME = 60 * 22;
    public static final int WATER_REMINDER_DEFAULT_INTERVAL_TIME = 60;

    public static final int[] OUNCE_CAPACITIES =
            {2, 4, 6, 8, 10, 15};

    public static final int[] BOTTLE_CAPACITIES_ML =
            {50, 100, 150, 200, 300, 500};

    public static void setBottleCapacityIndex(int index) {

        // Indexes past the end are pulled back, so 9 becomes 5, the 500 ml / 15 oz bottle.
        if (index > BOTTLE_ICONS.length - 1) {
            index = BOTTLE_ICONS.length - 1;
        }
        PreferenceHelper.getInstance().putInt(PREF_KEY_SELECTED_BOTTLE_CAPACITY_INDEX, index);
    }

    public static int getBottleCapacityIndex() {
        // The default of 1 selects 100 ml, or 4 oz in ounce mode.
        return PreferenceHelper.getInstance().getInt(PREF_KEY_SELECTED_BOTTLE_CAPACITY_INDEX, 1);
    }

    public static int getBottleCapacity() {
        // The unit is read on every call, so switching units changes the returned amount without
        // rewriting the saved index.
        int[] capacities = getUnitType() == UNIT_TYPE_OUNCE ? OUNCE_CAPACITIES : BOTTLE_CAPACITIES_ML;
        int i =  getBottleCapacityIndex();
        int c = capacities[i];

        return c;
    }

    public static int getBottleIcon() {
        return BOTTLE_ICONS[getBottleCapacityIndex()];
    }

    public static void setGoalWater(int value) {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            // Converts to millilitres, and the int division by 50 drops the remainder, so the
            // result is rounded down to a multiple of 50 ml. For 85 oz: 85 × 29.571 = 2513.5,
            // which rounds to 2514, then 2514 / 50 = 50, giving 2500 ml.
            value = Math.round(Math.round(ozToMl(value)) / 50) * 50;
        }
        PreferenceHelper.getInstance().putInt(PREF_KEY_DRINKING_GOAL_WATER, value);
    }

    public static int getGoalWater() {
        // The 2500 ml default reads back as round(84.54) = 85 in ounce mode, matching
        // getDefaultGoal.
        int v = PreferenceHelper.getInstance().getInt(PREF_KEY_DRINKING_GOAL_WATER, 2500);
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            return Math.round(mlToOz(v));
        } else {
            return v;
        }
    }

    public static void setCurrentWater(int value) {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            // Saved in millilitres, so a later read in ounces rounds again; 4 oz is stored as 118
            // ml.
            value = Math.round(ozToMl(value));
        }
        PreferenceHelper.getInstance().putInt(PREF_KEY_DRINKING_CURRENT_WATER, value);
        // getCurrentWater accepts the stored total only through this timestamp; without it the
        // total could read as 0.
        saveLastUpdateTime(System.currentTimeMillis());
    }

    public static int getCurrentWater() {
        // A total whose timestamp isSameDay rejects yields 0, so the daily count restarts without
        // the stored value being cleared.
        if (CommonUtils.isSameDay(getLastUpdateTime())) {
            int v = PreferenceHelper.getInstance().getInt(PREF_KEY_DRINKING_CURRENT_WATER, 0);
            if (getUnitType() == UNIT_TYPE_OUNCE) {
                return Math.round(mlToOz(v));
            } else {
                return v;
            }
        } else {
            return 0;
        }
    }

    private static long getLastUpdateTime() {
        return PreferenceHelper.getInstance().getLong(PREF_KEY_LAST_UPDATE_DRINKING_CURRENT_WATER_TIME, 0L);
    }

    private static void saveLastUpdateTime(long timeMs) {
        PreferenceHelper.getInstance().putLong(PREF_KEY_LAST_UPDATE_DRINKING_CURRENT_WATER_TIME, timeMs);
    }

    private static boolean isWaterReminderEnabled() {
        return PreferenceHelper.getInstance().getBoolean(PREF_KEY_WATER_ENABLE_REMINDER, false);
    }

    private static void saveWaterReminderEnabled(boolean enabled) {
        PreferenceHelper.getInstance().putBoolean(PREF_KEY_WATER_ENABLE_REMINDER, enabled);
    }

    /**
     * Schedules or cancels the system alarm, then saves the flag, then calls
     * ReminderScheduler.refreshDefaultReminders. Anything that reads isReminderEnabled from there
     * sees the new value.
     */
    public static void setReminderEnabled(boolean enabled) {
        if (enabled) {
            AlarmScheduler.scheduleWaterNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        } else {
            AlarmScheduler.cancelWaterNotification(net.vallara.land.context.AppContextHolder.getInstance().getContext());
        }
        saveWaterReminderEnabled(enabled);
        ReminderScheduler.refreshDefaultReminders();
    }

    public static boolean isReminderEnabled() {
        return isWaterReminderEnabled();
    }

    public static void setReminderStartTime(int value) {
        PreferenceHelper.getInstance().putInt(PREF_KEY_WATER_REMINDER_STARTTIME, value);
    }

    public static int getReminderStartTime() {
        int v = PreferenceHelper.getInstance().getInt(PREF_KEY_WATER_REMINDER_STARTTIME, WaterPrefs.WATER_REMINDER_DEFAULT_START_TIME);
        return v;
    }

    /**
     * Today's date with the start time's hour and minute, and seconds and milliseconds zeroed; 510
     * gives 08:30:00.000 today.
     */
    public static long getReminderStartMillis() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int r = getReminderStartTime();
        cal.set(year, month, day, r / 60, r % 60, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static void setReminderEndTime(int value) {
        PreferenceHelper.getInstance().putInt(PREF_KEY_WATER_REMINDER_ENDTIME, value);
    }

    public static int getReminderEndTime() {
        int v = PreferenceHelper.getInstance().getInt(PREF_KEY_WATER_REMINDER_ENDTIME, WaterPrefs.WATER_REMINDER_DEFAULT_END_TIME);
        return v;
    }

    /**
     * Built the same way as getReminderStartMillis, so both bounds fall on today's date.
     */
    public static long getReminderEndMillis() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int r = getReminderEndTime();
        cal.set(year, month, day, r / 60, r % 60, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static void setReminderInterval(int value) {
        PreferenceHelper.getInstance().putInt(PREF_KEY_WATER_REMINDER_INTERVALTIME, value);
    }

    public static int getReminderInterval() {
        int v = PreferenceHelper.getInstance().getInt(PREF_KEY_WATER_REMINDER_INTERVALTIME, WaterPrefs.WATER_REMINDER_DEFAULT_INTERVAL_TIME);
        return v;
    }

    public static long getReminderIntervalMillis() {
        // 60 minutes gives 3,600,000 ms.
        return getReminderInterval() * 60 * 1000;
    }

    /**
     * Picks the next slot on the grid start, start + interval, start + 2 × interval… inside
     * today's window, or tomorrow's start when no slot is left.
     */
    public static long getNextReminderMillis() {
        long currentTm = Calendar.getInstance().getTimeInMillis();

        long start = getReminderStartMillis();
        long end = getReminderEndMillis();
        long interval = getReminderIntervalMillis();

        if (currentTm < start) {
            return start;
        }

        if (currentTm > end) {
            // Past the end, tomorrow's start is taken as today's start plus 24 hours.
            return start + 24 * 3600 * 1000;
        }

        // Rounds the elapsed time up to whole intervals. With start 08:00, a 60-minute interval
        // and the time 09:20, 80 / 60 = 1.33 rounds up to 2, giving 10:00. At exactly 09:00 the
        // result is 09:00 itself.
        long nextReminder = start + interval * ((int) Math.ceil((double) (currentTm - start) / interval));
        // A slot after the end moves to tomorrow. With end 21:45, a 22:00 slot becomes 08:00
        // tomorrow; a slot equal to the end is still returned.
        if (nextReminder > end) {
            return start + 24 * 3600 * 1000;
        }
        return nextReminder;
    }

    public static void setDrinkTipShown(boolean value) {
        PreferenceHelper.getInstance().putBoolean(PREF_KEY_WATER_IS_DRINK_TIP_SHOW, value);
    }

    public static boolean isDrinkTipShown() {
        return PreferenceHelper.getInstance().getBoolean(PREF_KEY_WATER_IS_DRINK_TIP_SHOW, false);
    }

    public static String getUnitName(Context context) {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            return context.getString(R.string.water_unit_ounce);
        } else {
            return context.getString(R.string.water_unit_ml);
        }
    }

    /**
     * The default depends on the device locale: country US defaults to ounces (0) and every other
     * country to millilitres (1). A saved choice overrides either.
     */
    public static int getUnitType() {

        int defaultValue = 1;
        Locale locale = CommonUtils.getLocale(net.vallara.land.context.AppContextHolder.getInstance().getContext());

        if (TextUtils.equals(locale.getCountry(), "US")) {
            defaultValue = 0;
        }

        return PreferenceHelper.getInstance().getInt(PREF_KEY_WATER_UNIT, defaultValue);
    }

    public static void setUnitType(int type) {
        PreferenceHelper.getInstance().putInt(PREF_KEY_WATER_UNIT, type);
    }

    /**
     * The per-unit bounds and defaults below are fixed numbers for each unit, not conversions of
     * one another; 30 oz is about 887 ml against the 1000 ml minimum.
     */
    public static int getMinGoal() {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            return 30;
        } else {
            return 1000;
        }
    }

    public static int getMaxGoal() {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            return 200;
        } else {
            return 6000;
        }
    }

    public static int getMinDrinkAmount() {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            return 1;
        } else {
            return 50;
        }
    }

    public static int getDefaultGoal() {
        if (getUnitType() == UNIT_TYPE_OUNCE) {
            return 85;
        } else {
            return 2500;
        }
    }

    /**
     * Logs one bottle and adds it to today's total, returning the bottle size in the current unit.
     */
    public static int addWaterRecord() {
        int capacity = getBottleCapacity();
        // The database entry is always in millilitres; a 4 oz bottle is logged as round(118.28) =
        // 118 ml.
        WaterEntry entry = new WaterEntry(System.currentTimeMillis(), getUnitType() == UNIT_TYPE_OUNCE ? Math.round(ozToMl(capacity)) : capacity);
        DrinkingRecordDbManager.getInstance().addDrinkingRecord(entry);
        // Added in the current unit. setCurrentWater converts it back to millilitres and refreshes
        // the timestamp, so on a new day the count starts from this bottle alone.
        setCurrentWater(getCurrentWater() + capacity);

        return capacity;
    }

    /**
     * 29.571 ml per fluid ounce, shared by every conversion here; getMaxWaterAmount's ounce limit
     * is 99999 divided by it.
     */
    public static float ozToMl(float oz) {
        return oz * 29.571f;
    }

    public static float mlToOz(float ml) {
        return ml / 29.571f;
    }
}
