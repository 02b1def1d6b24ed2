/*
 * Stores user profile, feature flags, timestamps and counters as key-value preferences through the
 * PreferenceHelper singleton. Each getter and setter pair shares one private key constant, and
 * each getter passes its own default to the helper, so a value never written reads as that default
 * without being stored. The two public defaults are computed once when the class is initialized,
 * which reads a string resource through AppContextHolder, so that holder must have a context
 * before the class is first touched.
 */
package com.telvavo.workoutwoman.weightloss.support;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.preference.PreferenceHelper;

public class AppPrefs {
    /**
     * These strings are the stored names; changing one makes existing values unreachable and their
     * getters fall back to defaults.
     */
    private static final String KEY_USER_INFO_IS_IMPERIAL = "user_info_isImperial";
    private static final String KEY_USER_INFO_USER_NAME = "user_info_userName";
    private static final String KEY_USER_INFO_IS_FEMALE = "user_info_isFemale";
    private static final String KEY_USER_INFO_BIRTHDAY = "user_info_birthday";
    private static final String KEY_USER_INFO_HEIGHT = "user_info_height";
    private static final String KEY_USER_INFO_IDEALWEIGHT = "user_info_idealWeight";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_NEW_USER_REGISTERED = "new_user_registered";

    private static final String KEY_WORKOUT_MUSIC_ENABLE = "workout_music_enable";
    private static final String KEY_DISCOVER_CLICKED = "discover_clicked";
    private static final String KEY_RATING_CLICKED = "rating_clicked";
    private static final String KEY_RATING_SHOW_TIME = "rating_show_time";
    private static final String KEY_RATING_COUNT = "rating_count";

    /**
     * Its stored name carries a different prefix from the other keys; it must stay as written to
     * keep the saved install time.
     */
    private static final String PREF_KEY_INSTALL_TIME = "pref_key_install_time";
    private static final String KEY_OPEN_APP_TIME = "open_app_time";

    private static final String KEY_LAST_CLICK_START_NOW_TIME = "last_click_start_now_time";
    private static final String KEY_CLICK_START_NOW_CONTINUOUSLY_DAY_NUMBER = "click_start_now_continuously_day_number";

    private static final String KEY_TRAIN_DAYS = "train_days";
    private static final String KEY_LAST_TRAIN_DATE = "last_train_date";

    /**
     * Read from the string resource once at class initialization, so it reflects the configuration
     * in effect at that moment and does not follow a later language change in the same process.
     */
    public static final String DEFAULT_USER_NAME = AppContextHolder.getInstance().getContext().getString(R.string.default_user_name);
    /**
     * Computed once at class initialization, so the default birthday stays fixed at the moment the
     * class loaded for the rest of the process.
     */
    public static final long DEFAULT_BIRTHDAY = CommonUtils.getEighteenYearsAgoMillis();

    private static final String KEY_HOME_AD_JSON_URL = "home_ad_json_url";

    private static final String KEY_FOOD_JOINED = "food_join_food";
    private static final String KEY_FOOD_LATEST_TIME = "food_latest_time";
    private static final String KEY_FOOD_PREFERENCE = "food_preference";

    private static final String KEY_REGISTER_LEVEL = "register_level";


    // 上次进入的计划页面索引
    private static final String KEY_LAST_PLAN_INDEX = "last_plan_index";

    // 当前Splash展示的次数
    private static final String KEY_SPLASH_SHOW_TIMES = "splsash_show_times";

    // 是否是英制单位
    public static boolean isImperial() {
        // Defaults to true, so a user who never chose units is treated as imperial.
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        return preferenceHelper.getBoolean(KEY_USER_INFO_IS_IMPERIAL, true);
    }

    // 设置是否是英制单位
    public static void setImperial(boolean isImperial) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_USER_INFO_IS_IMPERIAL, isImperial);
    }

    // 用户名字
    public static String getUserName() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Falls back to DEFAULT_USER_NAME when nothing was saved.
        return preferenceHelper.getString(KEY_USER_INFO_USER_NAME, DEFAULT_USER_NAME);
    }

    // 设置用户名字
    public static void setUserName(String userName) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // The name is stored as given, with no trimming or empty check.
        preferenceHelper.putString(KEY_USER_INFO_USER_NAME, userName);
    }


    // true 女性, false男性
    public static boolean isFemale() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Defaults to true (female) when no choice was saved.
        return preferenceHelper.getBoolean(KEY_USER_INFO_IS_FEMALE, true);
    }

    // 设置性别， true 女性, false男性
    public static void setFemale(boolean isFemale) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_USER_INFO_IS_FEMALE, isFemale);
    }



    // 用户生日信息，毫秒
    public static long getBirthday() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Defaults to DEFAULT_BIRTHDAY, the value CommonUtils.getEighteenYearsAgoMillis returned
        // at class load.
        return preferenceHelper.getLong(KEY_USER_INFO_BIRTHDAY, DEFAULT_BIRTHDAY);
    }

    // 设置用户生日信息，毫秒
    public static void setBirthday(long birthdayMillis) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putLong(KEY_USER_INFO_BIRTHDAY, birthdayMillis);
    }


    // 用户身高
    public static int getHeight() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Returns 1650 when unset, on the same scale as the int setHeight stores; no unit
        // conversion happens here.
        return preferenceHelper.getInt(KEY_USER_INFO_HEIGHT, 1650);
    }

    // 设置用户身高
    public static void setHeight(int height_100) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Stored unchanged; the imperial flag does not affect it.
        preferenceHelper.putInt(KEY_USER_INFO_HEIGHT, height_100);
    }


    // 用户理想体重
    public static int getIdealWeight() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Returns 61235 when unset, on the same scale as the int setIdealWeight stores.
        return preferenceHelper.getInt(KEY_USER_INFO_IDEALWEIGHT, 61235);
    }

    // 设置用户理想体重
    public static void setIdealWeight(int idealWeight_100) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putInt(KEY_USER_INFO_IDEALWEIGHT, idealWeight_100);
    }



    // 是否已经注册
    public static boolean isRegistered() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // False until setRegistered(true) has been called.
        return preferenceHelper.getBoolean(KEY_REGISTERED, false);
    }
    // 记录是否已经注册
    public static void setRegistered(boolean isRegister) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_REGISTERED, isRegister);
    }

    // 是否是新注册的用户
    public static boolean isNewUserRegistered() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // False by default and kept under its own key, independent of isRegistered.
        return preferenceHelper.getBoolean(KEY_NEW_USER_REGISTERED, false);
    }

    public static void setNewUserRegistered(boolean isNewUserRegistered) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_NEW_USER_REGISTERED, isNewUserRegistered);
    }

    // 是否启用workout 音乐播放
    public static boolean isWorkoutMusicEnabled() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Music is on unless it was explicitly turned off.
        return preferenceHelper.getBoolean(KEY_WORKOUT_MUSIC_ENABLE, true);
    }

    // 设置是否启用workout 音乐播放
    public static void setWorkoutMusicEnabled(boolean enable) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_WORKOUT_MUSIC_ENABLE, enable);
    }


    // Discover 是否点击过
    public static boolean isDiscoverClicked() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // False until a click has been recorded.
        return preferenceHelper.getBoolean(KEY_DISCOVER_CLICKED, false);
    }

    // Discover 是否点击过
    public static void setDiscoverClicked(boolean clicked) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_DISCOVER_CLICKED, clicked);
    }


    // Rating 是否点击过
    public static boolean isRatingClicked() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // False until setRatingClicked(true) is called.
        return preferenceHelper.getBoolean(KEY_RATING_CLICKED, false);
    }

    // Rating 是否点击过
    public static void setRatingClicked(boolean clicked) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_RATING_CLICKED, clicked);
    }

    // Rating 最后一次展示的时间
    public static long getRatingShowTime() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Returns 0 when no show time was ever saved.
        return preferenceHelper.getLong(KEY_RATING_SHOW_TIME, 0);
    }

    // Rating 的显示时间
    public static void setRatingShowTime(long showTime) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putLong(KEY_RATING_SHOW_TIME, showTime);
    }


    // Rating 展示的次数
    public static int getRatingCount() {
        // 0 before the dialog was first shown.
        return PreferenceHelper.getInstance().getInt(KEY_RATING_COUNT, 0);
    }

    public static void incrementRatingCount() {
        PreferenceHelper.getInstance().putInt(KEY_RATING_COUNT, getRatingCount() + 1);
    }

    // 设置用户安装app的时间
    public static void setInstallTime(long time) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // The value is whatever millisecond time the caller passes; nothing here reads the clock.
        preferenceHelper.putLong(PREF_KEY_INSTALL_TIME, time);
    }

    // 获取用户安装app的时间
    public static long getInstallTime() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // 0 means no install time has been saved.
        return preferenceHelper.getLong(PREF_KEY_INSTALL_TIME, 0L);
    }

    // 设置打开app的时间
    public static void setOpenAppTime(long time) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putLong(KEY_OPEN_APP_TIME, time);
    }

    // 获取app的打开时间
    public static long getOpenAppTime() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // 0 when no open time has been saved.
        return preferenceHelper.getLong(KEY_OPEN_APP_TIME, 0L);
    }

    // 设置用户最后一次点击 Start Now的时间
    public static void setLastClickStartNowTime(long lastTime) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putLong(KEY_LAST_CLICK_START_NOW_TIME, lastTime);
    }

    // 获取用户最后一次点击 Start Now的时间
    public static long getLastClickStartNowTime() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // The default is computed on each call as now minus 86400 * 1000 ms, one day; example: an
        // unset value read at 10:00 returns 10:00 of the previous day, so an unset last click
        // always looks exactly one day old.
        return preferenceHelper.getLong(KEY_LAST_CLICK_START_NOW_TIME, System.currentTimeMillis() - 86400 * 1000);
    }

    // 设置用户连续点击 Start Now的天数
    public static void setClickStartNowContinuousDays(int days) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putInt(KEY_CLICK_START_NOW_CONTINUOUSLY_DAY_NUMBER, days);
    }
    // 获取用户连续点击 Start Now的天数
    public static int getClickStartNowContinuousDays() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Starts at 0; the count is only what callers last saved, nothing here advances or resets
        // it.
        return preferenceHelper.getInt(KEY_CLICK_START_NOW_CONTINUOUSLY_DAY_NUMBER, 0);
    }

    // 连续训练的天数
    public static int getTrainDays() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // 0 until a streak has been saved.
        return preferenceHelper.getInt(KEY_TRAIN_DAYS, 0);
    }

    public static void setTrainDays(int days) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putInt(KEY_TRAIN_DAYS, days);
    }

    // 最后一次训练的时间，毫秒
    public static long getLastTrainDate() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // 0 means no training has been recorded.
        return preferenceHelper.getLong(KEY_LAST_TRAIN_DATE, 0L);
    }

    public static void setLastTrainDate(long time) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putLong(KEY_LAST_TRAIN_DATE, time);
    }

    public static String getHomeAdJsonUrl() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // An empty string marks that no URL has been saved.
        return preferenceHelper.getString(KEY_HOME_AD_JSON_URL, "");
    }

    public static void setHomeAdJsonUrl(String homeAdJsonUrl) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putString(KEY_HOME_AD_JSON_URL, homeAdJsonUrl);
    }

    public static boolean hasJoinedFood() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // False by default; AlarmScheduler checks it before scheduling or cancelling recipe
        // alarms.
        return preferenceHelper.getBoolean(KEY_FOOD_JOINED, false);
    }

    public static void setJoinedFood(boolean join) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putBoolean(KEY_FOOD_JOINED, join);
    }

    public static String getFoodLatestTime() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Kept as a string, empty when unset; its format is whatever the caller saved.
        return preferenceHelper.getString(KEY_FOOD_LATEST_TIME, "");
    }

    public static void setFoodLatestTime(String latestTime) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putString(KEY_FOOD_LATEST_TIME, latestTime);
    }

    public static String getFoodPreference() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // Defaults to "non_vegetarian" when no preference was saved.
        return preferenceHelper.getString(KEY_FOOD_PREFERENCE, "non_vegetarian");
    }

    public static void setFoodPreference(String preference) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putString(KEY_FOOD_PREFERENCE, preference);
    }

    public static int getRegisterLevel() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // 0 when no level has been saved.
        return preferenceHelper.getInt(KEY_REGISTER_LEVEL, 0);
    }

    public static void setRegisterLevel(int level) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putInt(KEY_REGISTER_LEVEL, level);
    }

    public static int getLastPlanIndex() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        // 0 when no index has been saved.
        return preferenceHelper.getInt(KEY_LAST_PLAN_INDEX, 0);
    }

    public static void setLastPlanIndex(int index) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        preferenceHelper.putInt(KEY_LAST_PLAN_INDEX, index);
    }

    public static int getSplashShowTimes() {
        // Returns 0 before the first increment.
        int times = PreferenceHelper.getInstance().getInt(KEY_SPLASH_SHOW_TIMES, 0);
        return times;
    }

    public static void incrementSplashShowTimes() {
        // Reads the current count and writes it back plus one, in two separate preference calls;
        // example: a stored 2 becomes 3, and an unset count becomes 1.
        PreferenceHelper.getInstance().putInt(KEY_SPLASH_SHOW_TIMES, getSplashShowTimes() + 1);
    }
}
