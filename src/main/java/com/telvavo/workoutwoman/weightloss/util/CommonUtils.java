package com.telvavo.workoutwoman.weightloss.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.telvavo.workoutwoman.weightloss.WorkoutDetailOldActivity;

import net.vallara.land.config.ConfigManager;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.preference.PreferenceHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by the app: SDK checks, sizes, keyboard, locale, ids, day and week
 * bounds, formatting, widget tinting and the workout screen intent. Days and weeks follow the
 * device's default time zone; a week runs Sunday to Saturday, as the charts draw it.
 */
public class CommonUtils {

    public static final boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    // The app's accent, the colour its notifications use too.
    private static final int ACCENT_COLOR = 0xFFEE4A5D;

    private static final String KEY_DEVICE_UUID = "device_uuid";

    // ---- sizes ----

    /**
     * Uses the system density, so it also works in static initializers before any context exists.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the system navigation bar, 0 where the platform defines none.
     */
    public static int getBottomBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    // ---- keyboard ----

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- locale ----

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String getLanguageCode(Context context) {
        return getLocale(context).getLanguage();
    }

    /**
     * English in the United States or Canada, where imperial units are the default.
     */
    public static boolean isNorthAmericanEnglish() {
        Locale locale = Locale.getDefault();
        return TextUtils.equals("en", locale.getLanguage())
                && (TextUtils.equals("US", locale.getCountry()) || TextUtils.equals("CA", locale.getCountry()));
    }

    // ---- ids and app info ----

    /**
     * A random UUID made on first use and kept in preferences, so it stays the same for the
     * install.
     */
    public static synchronized String getDeviceUuid() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        String uuid = preferenceHelper.getString(KEY_DEVICE_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            preferenceHelper.putString(KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    /**
     * The device id sent at registration (the Android id); empty when the system has none.
     */
    public static String getEmptyString(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The API server's base URL, from the same config entry the requests use; empty when unset.
     */
    public static String getNetworkDomainInfo() {
        return ConfigManager.getInstance().getStringWithDefault("", "Application", "Connection", "Domain");
    }

    /**
     * When the package was first installed, 0 if the package manager cannot tell.
     */
    public static long getFirstInstallTime() {
        Context context = AppContextHolder.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * How many times the rating dialog may be offered after training.
     */
    public static int getMaxRatingCount() {
        return ConfigManager.getInstance().getInt(3, "Application", "Alert", "Rating", "MaxShowCount");
    }

    // ---- days and weeks ----

    public static long getDayStartMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The last millisecond of the day, so ranges can take it inclusively.
     */
    public static long getEndOfDayMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStartMillis(time));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    public static long getTodayStartMillis() {
        return getDayStartMillis(System.currentTimeMillis());
    }

    public static Date getDayStartDate(Date date) {
        return new Date(getDayStartMillis(date.getTime()));
    }

    /**
     * Sunday 00:00 of the current week.
     */
    public static Date getWeekStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTodayStartMillis());
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        return calendar.getTime();
    }

    /**
     * The last millisecond of Saturday of the current week.
     */
    public static Date getWeekEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getWeekStart());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        return new Date(getEndOfDayMillis(calendar.getTimeInMillis()));
    }

    public static int getHourOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinuteOfHour(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Today at the given hour and minute, seconds cleared; it may lie in the past.
     */
    public static Date dateAtTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Whether the time falls on today's date.
     */
    public static boolean isSameDay(long time) {
        return getDayStartMillis(time) == getTodayStartMillis();
    }

    /**
     * Whether the time falls on yesterday's date.
     */
    public static boolean isYesterday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTodayStartMillis());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return getDayStartMillis(time) == calendar.getTimeInMillis();
    }

    /**
     * Now minus 18 years, the default birthday.
     */
    public static long getEighteenYearsAgoMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);
        return calendar.getTimeInMillis();
    }

    /**
     * The default time zone's current offset from UTC in whole hours.
     */
    public static int getTimeZoneOffsetHours() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    // ---- formatting ----

    /**
     * Null when the text does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Formats in UTC, so a duration in milliseconds shows as a clock, e.g. 90000 with "mm:ss"
     * gives "01:30".
     */
    public static String formatDateUtc(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * A duration in milliseconds as "MM:SS", or "H:MM:SS" from one hour.
     */
    public static String formatElapsedTime(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /**
     * A duration in milliseconds as minutes and seconds, "MM:SS", minutes not wrapped at an hour.
     */
    public static String formatElapsedTimeSeconds(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Groups thousands and keeps at most one decimal, e.g. 2000 gives "2,000" and 67.6 "67.6".
     */
    public static String formatThousands(double value) {
        return new DecimalFormat("#,##0.#").format(value);
    }

    /**
     * BMI from grams and millimetres, rounded to one decimal; e.g. 60000 g at 1650 mm gives 22.0.
     */
    public static float calculateBmi(float weightGrams, float heightMm) {
        float heightM = heightMm / 1000;
        float bmi = (weightGrams / 1000) / (heightM * heightM);
        return Math.round(bmi * 10) / 10f;
    }

    // ---- files and lists ----

    /**
     * Copies src over dst; false if either side fails.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dstPath);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts in place by the items' natural order and returns the same list; null stays null.
     */
    public static <T extends Comparable> List<T> sortList(List<T> list) {
        if (list != null) {
            Collections.sort(list);
        }
        return list;
    }

    public static boolean isValidIndex(List<?> list, int index) {
        return list != null && index >= 0 && index < list.size();
    }

    public static <T> T getOrNull(List<T> list, int index) {
        return isValidIndex(list, index) ? list.get(index) : null;
    }

    // ---- widget tinting ----

    /**
     * Colours the picker's selection dividers with a colour resource.
     */
    public static void setPickerDividerColor(NumberPicker picker, int colorRes) {
        setDividerColor(picker, ContextCompat.getColor(picker.getContext(), colorRes));
    }

    public static void tintNumberPicker(NumberPicker picker) {
        setDividerColor(picker, ACCENT_COLOR);
    }

    /**
     * Tints the pickers inside a spinner-mode time picker.
     */
    public static void tintTimePicker(TimePicker timePicker) {
        tintPickersIn(timePicker);
    }

    private static void tintPickersIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof NumberPicker) {
                tintNumberPicker((NumberPicker) child);
            } else if (child instanceof ViewGroup) {
                tintPickersIn((ViewGroup) child);
            }
        }
    }

    // NumberPicker has no public setter for its divider, so the drawable field is replaced.
    private static void setDividerColor(NumberPicker picker, int color) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void tintSwitch(SwitchCompat switchView) {
        int[][] states = {{android.R.attr.state_checked}, {}};
        switchView.setThumbTintList(new ColorStateList(states, new int[]{ACCENT_COLOR, 0xFFECECEC}));
        switchView.setTrackTintList(new ColorStateList(states, new int[]{ACCENT_COLOR & 0x4DFFFFFF, 0x4D000000}));
    }

    // ---- notifications and device state ----

    /**
     * Sets the launcher icon's badge number, 0 clears it; launchers that take the badge broadcast
     * show it.
     */
    public static void updateBadgeCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static boolean isScreenOn2(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public static boolean isKeyguardLocked2(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    // ---- workout screen ----

    public static Intent createWorkoutIntent(Context context, String id) {
        return createWorkoutIntent(context, id, 0, -1);
    }

    public static Intent createWorkoutIntent(Context context, String id, int dayIndex) {
        return createWorkoutIntent(context, id, 0, dayIndex);
    }

    /**
     * The workout screen for a plan or routine id. startSource tells the screen where it was
     * opened from (10 user reminder, 11 wake-up reminder, 0 in-app); a dayIndex of -1 asks for the
     * plan's current day.
     */
    public static Intent createWorkoutIntent(Context context, String id, int startSource, int dayIndex) {
        Intent intent = new Intent(context, WorkoutDetailOldActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("start_source", startSource);
        intent.putExtra("day_index", dayIndex);
        return intent;
    }
}
