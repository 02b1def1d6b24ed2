/*
 * Shows a full-screen charging report. On creation it asks ChargingReportLauncher.pickScene for a
 * scene number from 0 to 4, and that one number drives the analytics type label, the title,
 * subtitle, random tip and background, and the screens the OK button opens. The battery percentage
 * is read once at start and shown beside two looping Lottie animations. A menu reveals a turn-off
 * link, and its dialog can switch the report off through ChargingUtils. Show, close, OK and
 * turn-off events are all logged to AnalyticsFacade with the same type, time and scene fields.
 */
package com.telvavo.workoutwoman.weightloss.charging;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.common.ActiveCounter;
import com.telvavo.workoutwoman.weightloss.water.WaterActivity;
import com.tormerio.app.analytics.AnalyticsFacade;

import net.vallara.land.context.AppContextHolder;

import java.util.Calendar;

/**
 * A single click listener, onClick, serves every tappable view and routes by view id.
 */
public class CableReportNoAdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This is the analytics label for sceneType, set by the switch in initData, and it stays null
     * if the scene falls outside 0 to 4.
     */
    private String reportType;
    /**
     * The hour and minute when the screen was created, formatted once and reused for every
     * analytics event.
     */
    private String reportTime;
    /**
     * Taken from the sceneForFlurry launch extra and only passed on to analytics. It is null when
     * the extra is absent.
     */
    private String sceneName;

    /**
     * These are tip pools, one per scene, loaded from string arrays; showContent picks one entry
     * at random.
     */
    private String[] morningTips;
    private String[] workoutTips;
    private String[] bedTips;
    private String[] drinkTips;
    private String[] officeYogaTips;

    private LottieAnimationView batteryAnimation;
    private LottieAnimationView waveAnimation;
    private TextView turnOffText;
    private TextView progressText;
    private TextView titleText;
    private TextView subtitleText;
    private TextView tipsText;
    private AppCompatImageView backgroundImage;

    /**
     * The scene number from pickScene; initData, showContent and openMainAndFinish all switch on
     * it.
     */
    private int sceneType;

    /**
     * Non-null only while the turn-off dialog built by showCloseDialog exists; its buttons reset
     * it to null.
     */
    private Dialog closeDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_cable_report_no_ad);
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Passing 0, 0 suppresses the opening transition animation.
        overridePendingTransition (0, 0);
        // initData must run first, because showContent inside initViews reads sceneType and the
        // tip arrays it fills.
        initData ();
        initViews ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
        AnalyticsFacade.logEvent ("CableReportNoAD_Show", "type", reportType, "time", reportTime, "scene", sceneName);
    }

    @Override
    public void finish () {
        super.finish ();
        // Called right after super.finish, so the exit uses the no-change animation instead of the
        // default.
        overridePendingTransition (R.anim.anim_no_change, R.anim.anim_no_change);
        // Cancels the two infinitely repeating Lottie animations started in showBatteryProgress.
        stopAnimations ();
    }

    /**
     * ChargingReportLauncher counted this screen as active when it launched it; the count is
     * released here so the next plug-in can show a report again.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy ();
        ActiveCounter.decrement ();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
        // The back-press close is logged only when no turn-off dialog is showing.
        if (closeDialog == null || !closeDialog.isShowing ()) {
            AnalyticsFacade.logEvent ("CableReportNoAD_Close", "type", reportType, "time", reportTime, "scene", sceneName, "close", "Back");
        }
    }

    private void initData () {
        // pickScene reads the clock, so the scene reflects the weekday and time at the moment the
        // screen is created.
        sceneType = ChargingReportLauncher.pickScene ();
        switch (sceneType) {
            case 0:
                reportType = "Morning";
                break;
            case 1:
                reportType = "Office";
                break;
            case 2:
                reportType = "Drink";
                break;
            case 3:
                reportType = "Bed";
                break;
            case 4:
                reportType = "Exercise";
                break;
        }
        Calendar calendar = Calendar.getInstance ();
        // reportTime is built from the 24-hour hour and the minute through the charging_semicolon
        // format string.
        reportTime = getString (R.string.charging_semicolon, calendar.get (Calendar.HOUR_OF_DAY), calendar.get (Calendar.MINUTE));
        sceneName = getIntent ().getStringExtra ("sceneForFlurry");
        morningTips = getResources ().getStringArray (R.array.charging_morning_array);
        bedTips = getResources ().getStringArray (R.array.charging_bed_array);
        officeYogaTips = getResources ().getStringArray (R.array.charging_office_yoga_array);
        workoutTips = getResources ().getStringArray (R.array.charging_tips_workout_array);
        drinkTips = getResources ().getStringArray (R.array.charging_drink_array);
    }

    private void initViews () {
        batteryAnimation = findViewById (R.id.lav_battery);
        waveAnimation = findViewById (R.id.lav_wave);
        turnOffText = findViewById (R.id.tv_turn_off);
        progressText = findViewById (R.id.tv_progress);
        titleText = findViewById (R.id.tv_title);
        subtitleText = findViewById (R.id.tv_subtitle);
        tipsText = findViewById (R.id.tv_tips);
        backgroundImage = findViewById (R.id.iv_bg);

        findViewById (R.id.layout_root).setOnClickListener (this);
        turnOffText.setOnClickListener (this);
        findViewById (R.id.iv_close).setOnClickListener (this);
        findViewById (R.id.iv_menu).setOnClickListener (this);
        findViewById (R.id.tv_ok).setOnClickListener (this);

        // The battery level is read once here and is not refreshed while the screen stays open.
        showBatteryProgress ();
        showContent ();
    }

    private void showBatteryProgress () {
        int batteryLevel = getBatteryLevel ();
        progressText.setText (getString (R.string.percent_int, batteryLevel));

        batteryAnimation.setAnimation ("lottie/charging/charging_battery.json");
        // INFINITE repeat keeps both animations looping until stopAnimations cancels them in
        // finish.
        batteryAnimation.setRepeatCount (ValueAnimator.INFINITE);
        batteryAnimation.playAnimation ();
        waveAnimation.setAnimation ("lottie/charging/charging_wave.json");
        waveAnimation.setRepeatCount (ValueAnimator.INFINITE);
        waveAnimation.playAnimation ();
    }

    private void showContent () {
        // Scene 1 (office) and scene 2 (drink) have their own titles, and drink also has its own
        // subtitle. The others share the default title and subtitle and differ only in tip pool
        // and background. Any other value leaves the views as the layout inflated them.
        switch (sceneType) {
            case 0:
                titleText.setText (R.string.charging_title);
                tipsText.setText (morningTips[pickRandomIndex (morningTips)]);
                subtitleText.setText (R.string.charging_subtitle);
                backgroundImage.setImageResource (R.drawable.charging_morning);
                break;
            case 3:
                titleText.setText (R.string.charging_title);
                tipsText.setText (bedTips[pickRandomIndex (bedTips)]);
                subtitleText.setText (R.string.charging_subtitle);
                backgroundImage.setImageResource (R.drawable.charging_bed);
                break;
            case 1:
                titleText.setText (R.string.charging_title_yoga);
                tipsText.setText (officeYogaTips[pickRandomIndex (officeYogaTips)]);
                subtitleText.setText (R.string.charging_subtitle);
                backgroundImage.setImageResource (R.drawable.charging_office_yoga);
                break;
            case 2:
                titleText.setText (R.string.charging_title_drink);
                tipsText.setText (drinkTips[pickRandomIndex (drinkTips)]);
                subtitleText.setText (R.string.charging_subtitle_drink);
                backgroundImage.setImageResource (R.drawable.charging_drink);
                break;
            case 4:
                titleText.setText (R.string.charging_title);
                tipsText.setText (workoutTips[pickRandomIndex (workoutTips)]);
                subtitleText.setText (R.string.charging_subtitle);
                backgroundImage.setImageResource (R.drawable.charging_tips);
                break;
            default:
                break;
        }
    }

    private int pickRandomIndex (String[] strings) {
        // Math.random lies in [0, 1), so the result ranges from 0 to length - 1. For a length of
        // 5, 0.99 gives 4.95, which truncates to 4.
        return (int) (Math.random () * strings.length);
    }

    @Override
    public void onClick (View v) {
        // The menu button reveals the turn-off link, and a tap anywhere on the root hides it
        // again. The turn-off link opens the confirmation dialog, and OK leaves for the main
        // screen.
        switch (v.getId ()) {
            case R.id.iv_close:
                AnalyticsFacade.logEvent ("CableReportNoAD_Close", "type", reportType, "time", reportTime, "scene", sceneName, "close", "Close");
                finish ();
                break;
            case R.id.iv_menu:
                turnOffText.setVisibility (View.VISIBLE);
                break;
            case R.id.layout_root:
                if (turnOffText.getVisibility () == View.VISIBLE) {
                    turnOffText.setVisibility (View.GONE);
                }
                break;
            case R.id.tv_turn_off:
                showCloseDialog ();
                break;
            case R.id.tv_ok:
                openMainAndFinish ();
                break;
            default:
                break;
        }
    }

    private void openMainAndFinish () {
        AnalyticsFacade.logEvent ("CableReportNoAD_OK", "type", reportType, "time", reportTime, "scene", sceneName);
        Intent mainIntent = new Intent (CableReportNoAdActivity.this, MainActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity is brought forward and anything
        // above it is removed instead of stacking a new copy. NEW_TASK places it in its own task
        // rather than this screen's.
        mainIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each scene tags the main screen with its own start_source code. Only the drink scene
        // also opens WaterActivity.
        switch (sceneType) {
            case 3:
                mainIntent.putExtra ("start_source", 16);
                startActivity (mainIntent);
                break;
            case 0:
                mainIntent.putExtra ("start_source", 14);
                startActivity (mainIntent);
                break;
            case 1:
                mainIntent.putExtra ("start_source", 15);
                startActivity (mainIntent);
                break;
            case 4:
                mainIntent.putExtra ("start_source", 13);
                startActivity (mainIntent);
                break;
            case 2:
                mainIntent.putExtra ("start_source", 17);
                Intent waterIntent = new Intent (CableReportNoAdActivity.this, WaterActivity.class);
                waterIntent.putExtra ("start_source", 17);
                // startActivities stacks WaterActivity above MainActivity, so leaving the water
                // screen returns to the main screen.
                startActivities (new Intent[] {mainIntent, waterIntent});
                break;
            default:
                break;
        }
        // Reached for every scene, including one outside 0 to 4 that starts nothing.
        finish ();
    }

    private void stopAnimations () {
        batteryAnimation.cancelAnimation ();
        waveAnimation.cancelAnimation ();
    }

    private void showCloseDialog () {
        // The dialog's title and message get whole-string colour spans, and its buttons are
        // coloured after it is shown.
        AlertDialog.Builder closeDialogBuilder = new AlertDialog.Builder (CableReportNoAdActivity.this, R.style.CloseDialogTheme);

        String title = getString (R.string.acb_charging_report_close_dialog_title);
        SpannableString titleHighlightSpan = new SpannableString (title);
        titleHighlightSpan.setSpan (new ForegroundColorSpan (0xdf000000), 0, title.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeDialogBuilder.setTitle (titleHighlightSpan);

        String message = getString (R.string.acb_charging_report_close_dialog_content);
        SpannableString messageHighlightSpan = new SpannableString (message);
        messageHighlightSpan.setSpan (new ForegroundColorSpan (0x8a000000), 0, message.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeDialogBuilder.setMessage (messageHighlightSpan);

        closeDialogBuilder.setPositiveButton (getString (R.string.acb_charging_report_close_dialog_positive_action), new DialogInterface.OnClickListener () {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                // The positive button only dismisses the dialog, and the report stays open.
                if (closeDialog == null) {
                    return;
                }
                closeDialog.dismiss ();
                closeDialog = null;
            }
        });

        closeDialogBuilder.setNegativeButton (getString (R.string.acb_charging_report_close_dialog_negative_action), new DialogInterface.OnClickListener () {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                AnalyticsFacade.logEvent ("CableReportNoAD_Enable_Close", "type", reportType, "time", reportTime, "scene", sceneName);
                // Reporting is turned off before the null check, so the setting changes even if
                // the dialog reference is already cleared. Only a live dialog goes on to dismiss
                // and close the screen.
                ChargingUtils.setEnabled (false);
                if (closeDialog == null) {
                    return;
                }
                closeDialog.dismiss ();
                closeDialog = null;
                finish ();
            }
        });

        closeDialog = closeDialogBuilder.create ();
        // An AlertDialog's buttons exist only once it is shown, so their text colours are set in
        // the show listener.
        closeDialog.setOnShowListener (new DialogInterface.OnShowListener () {
            @Override
            public void onShow (DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button dismissButton = alertDialog.getButton (AlertDialog.BUTTON_NEGATIVE);
                dismissButton.setTextColor (ContextCompat.getColor (AppContextHolder.getInstance ().getAppContext (), R.color.charging_screen_alert_negative_action));
                Button positiveButton = alertDialog.getButton (AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor (ContextCompat.getColor (AppContextHolder.getInstance ().getAppContext (), R.color.charging_screen_alert_positive_action));
            }
        });
        // Assigned before show, so the button handlers and onBackPressed can check this reference.
        closeDialog.show ();
    }

    private int getBatteryLevel () {
        // It stays -1 only if neither branch assigns it.
        int batteryLevel = -1;
        // From Lollipop on, BatteryManager reports the charge directly as a percentage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) getSystemService (BATTERY_SERVICE);
            batteryLevel = batteryManager.getIntProperty (BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without listening for updates.
            Intent intent = new ContextWrapper (getApplicationContext ()).
                    registerReceiver (null, new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
            // Scales the raw level to a percentage. A level of 45 on a scale of 100 gives 4500 /
            // 100 = 45, and a level of 3 on a scale of 5 gives 300 / 5 = 60.
            batteryLevel = (intent.getIntExtra (BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra (BatteryManager.EXTRA_SCALE, -1);
        }

        return batteryLevel;
    }
}
