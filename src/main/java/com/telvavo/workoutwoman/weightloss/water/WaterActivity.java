/*
 * Shows the daily water screen: a wave filled to the current intake against the goal, the chosen
 * bottle, and buttons to settings, records and bottle choice. onCreate links Step objects into a
 * chain in which each step decides in shouldShow whether to act and calls its onDone callback to
 * hand over to the next, so a splash, a reminder dialog and a one-time tip can run in turn.
 * Tapping the drink button runs a shorter chain that animates the added water and then shows a
 * well-done dialog. WaterPrefs holds all shared state, so every resume rereads it.
 */
package com.telvavo.workoutwoman.weightloss.water;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.ViewFinder;
import com.telvavo.workoutwoman.weightloss.view.SplashView;
import com.telvavo.workoutwoman.weightloss.water.dialog.WaterReminderDialog;
import com.telvavo.workoutwoman.weightloss.water.dialog.WellDoneDialog;

public class WaterActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout rootView;
    private View toolBarBack;
    private View settingView;
    private View redPointView;
    private View drinkRecordView;
    private View changeBottleView;
    private View drinkWaterView;

    private AppCompatImageView bottleImage;
    private TextView bottleSizeText;
    private WaveView waveView;

    private View drinkTipLayout;

    private int startSource = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water);
        // A missing extra yields -1, which marks a plain launch; any other value turns on the
        // splash step and appends the drink chain after the tip.
        startSource = getIntent().getIntExtra("start_source", -1);
        if (startSource == 20) {
            com.tormerio.app.analytics.AnalyticsFacade.logEvent("Push_Water_Open");
        }
        bindViews();
        // Views must be bound before the chain starts, because later steps add to rootView and
        // read drinkWaterView.
        if (savedInstanceState == null) {
            applyStatusBarStyle().start();
        }
    }

    /**
     * Links splash, ad gate, reminder dialog and drink tip in that order and returns the head. The
     * first gate gets NORMAL only for a plain launch (-1) and NO_AD otherwise. For any other
     * source the drink chain follows the tip: source 4 gives its gate NOTIFICATION, 17 gives
     * CABLE_REPORT, and any other value NORMAL, so a launch with 4 runs the splash, possibly the
     * reminder, the tip, then adds one drink.
     */
    private Step applyStatusBarStyle() {
        Step splash   = new SplashStep();
        Step adGate   = new AdGateStep(startSource == -1 ? LaunchSource.NORMAL : LaunchSource.NO_AD);
        Step ad       = new InterstitialStep();
        Step drinkTip = new DrinkTipStep();
        splash.setNext(adGate);
        adGate.setNext(ad);
        ad.setNext(drinkTip);

        if (startSource != -1) {
            LaunchSource source = LaunchSource.NORMAL;
            if (startSource == 4) {
                source = LaunchSource.NOTIFICATION;
            } else if (startSource == 17) {
                source = LaunchSource.CABLE_REPORT;
            }
            drinkTip.setNext(buildAdChain(source));
        }
        return splash;
    }

    /**
     * Returns a three-step chain of wave animation, ad gate in the given mode and well-done
     * dialog; the last step has no next, so the chain stops once the dialog calls onDone.
     */
    private Step buildAdChain(LaunchSource source) {
        Step wave      = new WaveAnimStep();
        Step adGate    = new AdGateStep(source);
        Step adPreload = new AdPreloadStep();
        wave.setNext(adGate);
        adGate.setNext(adPreload);
        return wave;
    }

    /**
     * Rereads bottle, wave and indicator from WaterPrefs on every resume, since the settings and
     * bottle screens started from here can change them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshBottleInfo();
        refreshWave();
        refreshRedPoint();
        waveView.resumeWave();
    }

    /**
     * Pauses the wave while hidden; onResume restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        waveView.pauseWave();
    }


    /**
     * Registers this activity as the single listener for the six tappable views, which onClick
     * tells apart by id.
     */
    private void bindViews() {
        rootView = ViewFinder.findView(this, R.id.root_view);
        toolBarBack = ViewFinder.findView(this, R.id.tool_bar_back);
        settingView = ViewFinder.findView(this, R.id.view_water_setting);
        redPointView = ViewFinder.findView(this, R.id.view_red_point);
        drinkRecordView = ViewFinder.findView(this, R.id.view_drink_record);
        changeBottleView = ViewFinder.findView(this, R.id.view_change_bottle);
        drinkWaterView = ViewFinder.findView(this, R.id.view_drink_water);
        bottleImage = ViewFinder.findView(this, R.id.imageview_bottle_size);
        bottleSizeText = ViewFinder.findView(this, R.id.textview_bottle_size);
        drinkTipLayout = ViewFinder.findView(this, R.id.layout_water_drink_tip);

        toolBarBack.setOnClickListener(this);
        settingView.setOnClickListener(this);
        drinkRecordView.setOnClickListener(this);
        changeBottleView.setOnClickListener(this);
        drinkWaterView.setOnClickListener(this);
        drinkTipLayout.setOnClickListener(this);

        waveView = ViewFinder.findView(this, R.id.view_wave);
    }

    /**
     * Places the tip overlay against the drink button, so it must run after layout, which
     * DrinkTipStep ensures by posting. The tip text's top margin is the button's screen y minus
     * the text's height, putting its bottom at the button's top. The second button is centred on
     * the drink button: with the button at y 1500 and 160 tall and the small button 120 tall, its
     * top margin is 1500 + 80 - 60 = 1520.
     */
    private void showDrinkTip() {
        drinkTipLayout.setVisibility(View.VISIBLE);
        View tip = findViewById(R.id.textview_water_drink_tip);
        FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) tip.getLayoutParams();
        int[] drinkWaterButtonPosition = new int[2];
        drinkWaterView.getLocationOnScreen(drinkWaterButtonPosition);
        tipParams.setMargins(0, drinkWaterButtonPosition[1] - tip.getHeight(), 0, 0);
        tip.setLayoutParams(tipParams);

        View leftButton = findViewById(R.id.button_water_drink_tip);
        FrameLayout.LayoutParams leftButtonParams = (FrameLayout.LayoutParams) leftButton.getLayoutParams();
        leftButtonParams.setMargins(0,
                drinkWaterButtonPosition[1] + drinkWaterView.getHeight() / 2 - leftButton.getHeight() / 2, 0, 0);
        leftButton.setLayoutParams(leftButtonParams);

        AppCompatImageView bottleIcon = findViewById(R.id.imageview_water_drink_tip_bottle_size);
        bottleIcon.setImageResource(WaterPrefs.getBottleIcon());
        TextView bottleInfo = findViewById(R.id.textview_water_drink_tip_bottle_size);
        bottleInfo.setText(String.format(getString(R.string.format_add_capacity),
                WaterPrefs.getBottleCapacity(), WaterPrefs.getUnitName(this)));
    }

    // ==================  刷新指示点
    private void refreshRedPoint() {
        // The dot stays visible until water reminders are turned on.
        redPointView.setVisibility(WaterPrefs.isReminderEnabled() ? View.GONE : View.VISIBLE);
    }

    private void refreshBottleInfo() {
        bottleImage.setImageResource(WaterPrefs.getBottleIcon());
        bottleSizeText.setText(String.format(getString(R.string.format_add_capacity),
                WaterPrefs.getBottleCapacity(), WaterPrefs.getUnitName(this)));
    }

    private void refreshWave() {
        waveView.setGoalWater(WaterPrefs.getGoalWater(), false);
        waveView.setCurrentWater((float) WaterPrefs.getCurrentWater(), false);
        waveView.refreshUnits();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Tapping anywhere on the tip overlay hides it; the drink button logs an event and runs
        // the drink chain.
        switch (v.getId()) {
            case R.id.layout_water_drink_tip:
                drinkTipLayout.setVisibility(View.GONE);
                break;
            case R.id.tool_bar_back:
                finish();
                break;
            case R.id.view_water_setting:
                intent = new Intent(this, WaterSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.view_drink_record:
                intent = new Intent(this, WaterRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.view_change_bottle:
                intent = new Intent(this, WaterBottleActivity.class);
                startActivity(intent);
                break;
            case R.id.view_drink_water:
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Drink_Water");
                startDrinkFlow();
                break;
            default:
                break;
        }
    }

    /**
     * Always uses NORMAL mode, whatever the launch source.
     */
    private void startDrinkFlow() {
        buildAdChain(LaunchSource.NORMAL).start();
    }

    enum LaunchSource {
        NORMAL, NOTIFICATION, CABLE_REPORT, NO_AD
    }

    // A link in a chain: runs perform() when shouldShow() holds, then hands over to the next step.
    private static abstract class Step {
        /**
         * Null ends the chain.
         */
        Step next;

        void setNext(Step next) {
            this.next = next;
        }

        /**
         * A step that skips passes control on at once; a step that acts must call onDone itself,
         * so the chain halts wherever perform never calls it, as when the reminder is declined.
         */
        void start() {
            if (shouldShow()) {
                perform(new Runnable() {
                    @Override
                    public void run() {
                        if (next != null) {
                            next.start();
                        }
                    }
                });
            } else {
                if (next != null) {
                    next.start();
                }
            }
        }

        abstract boolean shouldShow();

        abstract void perform(Runnable onDone);
    }

    private class SplashStep extends Step {

        @Override
        boolean shouldShow() {
            // The splash only appears for launches that carry a start source.
            return startSource != -1;
        }

        @Override
        void perform(final Runnable onDone) {
            // The splash is laid over rootView and removed before the chain continues, so later
            // steps act on the real screen.
            final SplashView splashView = new SplashView(WaterActivity.this);
            splashView.setOnSplashFinishedListener(new SplashView.SplashFinishedListener() {
                @Override
                public void onSplashFinished() {
                    rootView.removeView(splashView);
                    onDone.run();
                }
            });
            rootView.addView(splashView);
        }
    }

    private class AdGateStep extends Step {
        private LaunchSource mode;

        public AdGateStep(LaunchSource mode) {
            this.mode = mode;
        }

        @Override
        boolean shouldShow() {
            // Passes only once the red point is dismissed and the mode is not NO_AD; perform runs
            // onDone at once for every mode, so the chain goes on either way.
            if (!WaterPrefs.isReminderEnabled()) {
                return false;
            }
            return mode != LaunchSource.NO_AD;
        }

        @Override
        void perform(Runnable onDone) {
            switch (mode) {
                default:
                    onDone.run();
                    break;
            }
        }
    }

    private class InterstitialStep extends Step {

        @Override
        boolean shouldShow() {
            // Runs only while the red point is still shown, the opposite of AdGateStep's test, so
            // in one chain at most one of the two acts.
            return !WaterPrefs.isReminderEnabled();
        }

        @Override
        void perform(final Runnable onDone) {
            WaterReminderDialog.showReminder(WaterActivity.this,
                                             new WaterReminderDialog.OnReminderResultListener() {
                @Override
                public void onReminderResult(boolean result) {
                    // A false result closes the screen and ends the chain; true continues it.
                    if (!result) {
                        finish();
                    } else {
                        onDone.run();
                    }
                }
            });
        }
    }

    private class DrinkTipStep extends Step {

        @Override
        boolean shouldShow() {
            // Shows only once: the flag is saved before the tip is drawn.
            return !WaterPrefs.isDrinkTipShown();
        }

        @Override
        void perform(final Runnable onDone) {
            // Posting to the button's queue delays the work until the view has been laid out, so
            // its screen position and height are valid in showDrinkTip.
            drinkWaterView.post(new Runnable() {
                @Override
                public void run() {
                    WaterPrefs.setDrinkTipShown(true);
                    showDrinkTip();
                    onDone.run();
                }
            });
        }
    }

    private class WaveAnimStep extends Step {

        @Override
        boolean shouldShow() {
            return true;
        }

        @Override
        void perform(final Runnable onDone) {
            // Adds the configured drink amount with animation and makes the drink button
            // unclickable for 1000 ms so repeat taps cannot start a second chain meanwhile; the
            // next step starts before the button is enabled again.
            int addWater = WaterPrefs.addWaterRecord();
            waveView.addWater(addWater, true);
            drinkWaterView.setClickable(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                    drinkWaterView.setClickable(true);
                }
            }, 1000);
        }
    }

    private class AdPreloadStep extends Step {

        @Override
        boolean shouldShow() {
            return true;
        }

        @Override
        void perform(Runnable onDone) {
            // The dialog receives onDone, so the chain continues only through the dialog; as the
            // last step its next is null.
            WellDoneDialog.showWellDone(WaterActivity.this, onDone);
        }
    }
}
