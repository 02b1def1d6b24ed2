/*
 * Hosts the app's five bottom tabs, each backed by a newly created fragment. At launch it reads
 * the "start_source" intent extra to decide whether to show a splash view, which tab opens first
 * and which analytics events to log. The splash is added on top of rootView. When it finishes, a
 * registered user gets the initial tab while the splash fades out; an unregistered user is sent to
 * registration and this activity finishes. A SessionObserver finishes all activities five minutes
 * after a session ends, unless a new session starts first. Back must be pressed twice within three
 * seconds to leave. Red dots on the food and discover tabs track unseen content through AppPrefs.
 */
package com.telvavo.workoutwoman.weightloss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.fragment.DiscoverFragment;
import com.telvavo.workoutwoman.weightloss.fragment.MeFragment;
import com.telvavo.workoutwoman.weightloss.fragment.PlanFragment;
import com.telvavo.workoutwoman.weightloss.fragment.RoutineFragment;
import com.telvavo.workoutwoman.weightloss.food.FoodFragment;
import com.telvavo.workoutwoman.weightloss.notification.NotificationHelper;
import com.telvavo.workoutwoman.weightloss.register.RegisterUserDataActivity;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.ToastUtils;
import com.telvavo.workoutwoman.weightloss.view.RatingDialog;
import com.telvavo.workoutwoman.weightloss.view.SplashView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.analytics.AnalyticsFacade;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.session.SessionObserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * -1 means no tab has been selected yet, so on its first call selectTab has no previous tab
     * view to deselect.
     */
    private int currentTab = -1;

    /**
     * The order of this array defines the tab indices used by selectTab, onNewIntent and
     * checkStartSource: 0 plan, 1 routine, 2 food, 3 discover, 4 me.
     */
    private int[] tabIds = {
            R.id.main_tap_plan,
            R.id.main_tap_routine,
            R.id.main_tap_food,
            R.id.main_tap_discover,
            R.id.main_tap_me
    };
    private View[] tabViews;
    Fragment currentFragment;
    private SessionObserver session;
    /**
     * The session listener clears every callback on this handler when a session starts, so any
     * other delayed work posted here would be dropped too.
     */
    private Handler mainHandler = new Handler();
    private Handler delayHandler = new Handler();
    private Handler exitHandler = new Handler();

    private AppCompatImageView foodRedPoint;
    private AppCompatImageView discoverRedPoint;
    /**
     * Produces a day-level stamp in the default time zone, so two stamps match only on the same
     * calendar day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * checkStartSource clears this for sources that should go straight to a tab.
     */
    private boolean showSplash = true;
    /**
     * Set for push sources 6 and 7 so that the next splash shows its encouragement text once.
     */
    private boolean splashPending = false;
    private boolean exitPending;

    private ViewGroup rootView;
    private int initialTab = 0;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_main);
        initViews();
        initSession();
        checkStartSource();
        if (showSplash) {
            showSplash();
        } else {
            selectTab(initialTab);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only sources 13 to 17 and 21 change anything here; any other value keeps the current
        // tab. For example, source 15 switches to tab 1, or does nothing if tab 1 is already
        // showing, because selectTab returns early.
        int source = intent.getIntExtra("start_source", 0);
        switch (source) {
            case 13:
                selectTab(0);
                break;
            case 14:
                selectTab(1);
                break;
            case 15:
                selectTab(1);
                break;
            case 16:
                selectTab(1);
                break;
            case 17:
                selectTab(0);
                break;
            case 21:
                selectTab(4);
                // Source 21 also opens the rating dialog over the me tab.
                RatingDialog.showRating(this, true, "workout");
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommonUtils.updateBadgeCount(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSession();
        // Drops the pending session-end shutdown, the exit-flag reset and any other delayed posts,
        // so none of them runs after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        exitHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // The splash is found by the tag set in showSplash, and while it is attached back presses
        // are swallowed.
        if (rootView.findViewWithTag("view_tag_splash") != null) {
            // On splash view
            return;
        }
        // The first press arms the flag and a 3000 ms reset. A second press before the reset
        // cancels it and lets the default back handling close the activity.
        if (!exitPending) {
            exitPending = true;
            ToastUtils.showToast(getString(R.string.tap_twice_to_exit));
            exitHandler.postDelayed(resetExitFlag, 3000);
        } else {
            exitHandler.removeCallbacksAndMessages(null);
            super.onBackPressed();
        }
    }

    private Runnable resetExitFlag = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        tabViews = new View[tabIds.length];
        for (int i = 0; i < tabIds.length; i++) {
            tabViews[i] = findViewById(tabIds[i]);
            tabViews[i].setOnClickListener(this);
        }
        initFoodRedPoint();
        initDiscoverRedPoint();
    }

    private void initFoodRedPoint() {
        foodRedPoint = (AppCompatImageView) findViewById(R.id.iv_food_red_point);
        // The dot shows whenever the stored value differs from today's yyyy-MM-dd string. A stamp
        // written on an earlier day no longer matches, so the dot returns each new day until the
        // food tab is opened.
        if (!TextUtils.equals(AppPrefs.getFoodLatestTime(), dateFormat.format(new Date()))) {
            foodRedPoint.setVisibility(View.VISIBLE);
        }
    }

    private void initDiscoverRedPoint() {
        discoverRedPoint = (AppCompatImageView) findViewById(R.id.iv_discover_red_point);
        if (!AppPrefs.isDiscoverClicked()) {
            discoverRedPoint.setVisibility(View.VISIBLE);
        }
    }

    private void initSession() {
        // A session start cancels any pending shutdown and cancels notifications. A session end
        // queues finishing every tracked activity after 5 * 60 * 1000 = 300000 ms.
        session = new SessionObserver(this, new SessionObserver.SessionListener() {
            @Override
            public void onSessionStart(int reason) {
                // Clearing mainHandler removes the shutdown posted by onSessionEnd, so a session
                // that starts again within five minutes keeps the activities alive.
                mainHandler.removeCallbacksAndMessages(null);
                NotificationHelper.cancelAllSafely();
            }

            @Override
            public void onSessionEnd(int reason) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityLifecycleTracker.getInstance().finishAllActivities();
                    }
                }, 5 * 60 * 1000);
            }
        });
        session.register(mainHandler);
    }

    private void stopSession() {
        session.unregister();
    }

    private void checkStartSource() {
        Intent intent = getIntent();
        // A missing extra reads as 0, which reaches the default branch and is logged as a launch
        // from the icon.
        int source = intent.getIntExtra("start_source", 0);
        Logger.debug("MainActivity", hashCode() + "   checkStartSource : start main with " + source);
        switch (source) {
            // Sources 1, 4 and 17 skip the splash, and because initialTab stays 0 they open the
            // plan tab.
            case 1: {
                showSplash = false;
            }
            break;
            case 4: {
                showSplash = false;
            }
            break;
            case 5:
            // For sources 5 and 8 the reminder_for_routine flag picks tab 1 instead of 0; the
            // splash is skipped either way.
            case 8: {
                if (intent.getBooleanExtra("reminder_for_routine", false)) {
                    initialTab = 1;
                }
                showSplash = false;
            }
            break;
            // Sources 6 and 7 keep the splash but mark its encouragement text as pending, and they
            // log the push open.
            case 6:
            case 7:
                logPushOpen(source);
                splashPending = true;
                break;
            case 17: {
                showSplash = false;
            }
            break;
            // Sources 14 to 16 keep the splash and land on tab 1 once it finishes.
            case 14:
            case 15:
            case 16: {
                initialTab = 1;
            }
            break;
            case 18: {
                initialTab = 2;
                showSplash = false;
            }
            break;
            // Source 13 has its own empty case, so it shows the splash and tab 0 without logging
            // an icon launch.
            case 13:
                break;
            // Source 12 keeps the splash, lands on tab 3 and logs the tip push with its title.
            case 12:
                initialTab = 3;
                logPushOpen(source);
                break;
            default:
                AnalyticsFacade.logEvent("Open_From_Icon");
                break;
        }
    }

    private void showSplash() {
        final SplashView splashView = new SplashView(this);
        splashView.setTag("view_tag_splash");
        // The pending flag is consumed here, so only this splash shows the encouragement text.
        if (splashPending) {
            splashView.updateEncourageText();
            splashPending = false;
        }
        splashView.setOnSplashFinishedListener(new SplashView.SplashFinishedListener() {
            @Override
            public void onSplashFinished() {
                // Counted for every finished splash, whether or not the user has registered.
                AppPrefs.incrementSplashShowTimes();
                if (AppPrefs.isNewUserRegistered()) {
                    selectTab(initialTab);
                    fadeOutAndRemove(splashView);
                } else {
                    // gotoRegister finishes this activity, so on this path the splash is never
                    // removed and no tab is selected.
                    gotoRegister();
                }
            }
        });
        rootView.addView(splashView);
    }

    private void fadeOutAndRemove(final View view) {
        // A 100 ms fade from opaque to transparent. The view is removed only when the animation
        // ends, so the splash stays on top until it is invisible.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", 1f, 0f);
        alpha.setDuration(100);
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootView.removeView(view);
                // The rating dialog is considered only once the splash is gone, so it cannot
                // appear behind it.
                if (showRatingIfNeeded()) {
                    return;
                }
            }
        });
        alpha.start();
    }

    // Shows the rating dialog on the second day after install
    private boolean showRatingIfNeeded() {
        // Counts whole days since the day-start time that CommonUtils returns for the install
        // time, using integer division by 86400000 ms. For example, 60 hours later gives 60 / 24 =
        // 2 and the dialog is offered; 47 hours gives 1 and 72 hours gives 3, so the window runs
        // from 48 up to but not including 72 hours.
        long duration = (System.currentTimeMillis() - CommonUtils.getDayStartMillis(AppPrefs.getInstallTime())) / (1000 * 60 * 60 * 24);
        if (duration == 2) {
            return RatingDialog.showRating(this, true, "app_open");
        }
        return false;
    }

    private void gotoRegister() {
        ActivityLauncher.startActivitySafely(this, new Intent(this, RegisterUserDataActivity.class));
        finish();
    }

    private void selectTab(int newTab) {
        // Tapping the tab already shown does nothing, so its fragment is not rebuilt and keeps its
        // state.
        if (newTab == currentTab) return;
        switch (newTab) {
            case 0:
                currentFragment = new PlanFragment();
                break;
            case 1:
                currentFragment = new RoutineFragment();
                break;
            case 2:
                currentFragment = new FoodFragment();
                break;
            case 3:
                currentFragment = new DiscoverFragment();
                break;
            case 4:
                currentFragment = new MeFragment();
                break;
            default:
                currentFragment = new PlanFragment();
                break;
        }

        if (currentTab != -1) {
            tabViews[currentTab].setSelected(false);
        }
        currentTab = newTab;
        tabViews[currentTab].setSelected(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace drops whatever fragment the container held, so each switch builds that tab's
        // screen from scratch.
        transaction.replace(R.id.fragment_container, currentFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_tap_plan:
                selectTab(0);
                AnalyticsFacade.logEvent("Home_Plan");
                break;
            case R.id.main_tap_routine:
                selectTab(1);
                AnalyticsFacade.logEvent("Home_Routine");
                break;
            case R.id.main_tap_food:
                // Food and discover taps clear their red dots before switching tabs.
                markFoodSeen();
                selectTab(2);
                AnalyticsFacade.logEvent("Home_Food");
                break;
            case R.id.main_tap_discover:
                markDiscoverSeen();
                selectTab(3);
                AnalyticsFacade.logEvent("Home_Discover");
                break;
            case R.id.main_tap_me:
                selectTab(4);
                AnalyticsFacade.logEvent("Home_Me");
                break;
        }
    }

    private void markDiscoverSeen() {
        // The discover dot is cleared for good through a persisted flag, unlike the food dot,
        // which returns each day.
        if (!AppPrefs.isDiscoverClicked()) {
            AppPrefs.setDiscoverClicked(true);
            discoverRedPoint.setVisibility(View.GONE);
        }
    }

    private void markFoodSeen() {
        // The dot's visibility serves as the unseen signal. Stamping today's date keeps the dot
        // hidden for the rest of the day, including after a relaunch.
        if (foodRedPoint.getVisibility() == View.VISIBLE) {
            foodRedPoint.setVisibility(View.INVISIBLE);
            AppPrefs.setFoodLatestTime(dateFormat.format(new Date()));
        }
    }

    private void logPushOpen(int source) {
        // Each push source logs three events: a named event, a generic "Push" event with its
        // category, and the same named event to Firebase Analytics. Source 12 also attaches the
        // tip title.
        switch (source) {
            case 6:
                AnalyticsFacade.logEvent("Push_App_Open");
                AnalyticsFacade.logEvent("Push", "App", "Open", null, null, null, null);
                FirebaseAnalytics.getInstance(this).logEvent("Push_App_Open", null);
                break;
            case 7:
                AnalyticsFacade.logEvent("Push_Supplement_Open");
                AnalyticsFacade.logEvent("Push", "Supplement", "Open", null, null, null, null);
                FirebaseAnalytics.getInstance(this).logEvent("Push_Supplement_Open", null);
                break;
            case 12:
                String tipTitle = getIntent().getStringExtra("intent_key_tip_title");
                AnalyticsFacade.logEvent("Push_Tips_Open", "title", tipTitle);
                AnalyticsFacade.logEvent("Push", "Tips", "Open", null, null, null, null);

                Bundle bundle = new Bundle();
                bundle.putString("title", tipTitle);
                FirebaseAnalytics.getInstance(this).logEvent("Push_Tips_Open", bundle);
                break;
        }
    }
}
