/*
 * Shows training plans as swipeable banner pages, each with workout, rest-day and plan-complete
 * actions, plus an animated ad button. onCreateView binds the views and starts an asynchronous
 * plan load from TrainingRepository. On success the pager is rebuilt and moved to the page saved
 * in AppPrefs; on failure an error view offers a retry through the same load. A
 * "to_workout_detail" event sets needsRefresh, which onResume consumes to refresh the current
 * page. The ad animation is read from a file in app storage or a bundled asset, and a new file is
 * downloaded whenever the configured URL differs from the stored one.
 */
package com.telvavo.workoutwoman.weightloss.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.telvavo.workoutwoman.weightloss.CongratulationsActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.RestActivity;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.connection.FileDownloader;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.BitmapUtils;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.FileUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomLoadLayout;
import com.telvavo.workoutwoman.weightloss.view.WorkoutsBannerView;
import com.tormerio.app.analytics.AnalyticsFacade;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.notification.EventCenter;
import net.vallara.land.notification.EventObserver;
import net.vallara.land.utils.EventParams;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.UniformApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class PlanFragment extends Fragment implements View.OnClickListener, EventObserver {
    private static final String TAG = "c";

    private ViewPager planPager;
    private PlanPagerAdapter pagerAdapter;
    private LottieAnimationView adAnimation;
    /**
     * Filled by the repository callback. The adapter and the page listener index into it, so it
     * must be set before setupPager.
     */
    private List<TrainingPlan> plans;

    private CustomLoadLayout loadLayout;

    /**
     * Captured in onCreate and used for the screen width and for building banner views.
     */
    private Context context;
    /**
     * Last selected page, used to tell the swipe direction in onPageSelected.
     */
    private int currentPage = 0;

    /**
     * Set by the event observer and cleared in onResume when acted on.
     */
    private boolean needsRefresh;
    private String adJsonUrl = "default";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        // Registered here and removed in onDestroy, so events arrive even while the fragment is
        // paused or its view is gone.
        EventCenter.addObserver("to_workout_detail", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan, container, false);
        bindViews(view);
        loadPlans();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsFacade.logEvent("Plan_Show");
        // Reset before refreshing so that one event causes one refresh. If no page is current yet,
        // the flag is still consumed.
        if (needsRefresh) {
            needsRefresh = false;
            if (pagerAdapter != null && pagerAdapter.getCurrentView() != null) {
                pagerAdapter.getCurrentView().refresh();
            }
        }
        // The animation plays only while resumed and is paused in onPause.
        adAnimation.playAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        adAnimation.pauseAnimation();
    }

    private void bindViews(View view) {
        planPager = view.findViewById(R.id.plan_list_viewpager);
        adAnimation = view.findViewById(R.id.lav_ad);
        // The ad button starts hidden, and setting a composition does not change its visibility.
        adAnimation.setVisibility(View.GONE);

        loadLayout = (CustomLoadLayout) view.findViewById(R.id.load_layout);
        loadLayout.setOnClickErrorListener(new CustomLoadLayout.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                // Retry repeats the full load, including showing the spinner again.
                loadPlans();
            }
        });

        loadAdAnimation();
    }

    private void loadPlans() {
        showLoading();
        // Empties the old list. plans keeps its old reference until a successful result replaces
        // it.
        if (plans != null && plans.size() > 0) {
            plans.clear();
        }
        TrainingRepository.getInstance().loadTrainingPlans(new Callback<List<TrainingPlan>>() {
            @Override
            public void onResult(boolean success, List<TrainingPlan> data) {
                // The result can arrive after the fragment is detached, when touching views or
                // resources would fail, so the callback returns early.
                if (!isAdded()) {
                    return;
                }
                // A null or empty list counts as a failure and shows the error view.
                if (success && data != null && data.size() > 0) {
                    hideLoading();
                    plans = data;
                    setupPager();

                    // This local variable shadows the field, so the field keeps its earlier value.
                    // Out-of-range saved indices reset to 0: with 3 plans, a saved 5 or -1 opens
                    // page 0.
                    int currentPage = AppPrefs.getLastPlanIndex();
                    if (currentPage < 0 || currentPage > pagerAdapter.getCount() - 1) {
                        currentPage = 0;
                    }
                    planPager.setCurrentItem(currentPage);
                } else {
                    showError();
                }

            }
        });
    }


    private void setupPager() {
        if (pagerAdapter != null) {
            pagerAdapter = null;
        }
        pagerAdapter = new PlanPagerAdapter();
        // The pager width is the screen width minus the margin dimension. The cast requires the
        // pager's parent to be a FrameLayout.
        int excludeWidth = CommonUtils.getScreenWidth(context) - (int) getResources().getDimension(R.dimen.viewpager_image_margin_l_r);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) planPager.getLayoutParams();
        layoutParams.width = excludeWidth;

        // Keeps two pages on each side of the current one alive, so neighbouring pages stay
        // instantiated while swiping.
        planPager.setOffscreenPageLimit(2);
        planPager.setAdapter(pagerAdapter);
        // Clearing before adding stops listeners piling up when setupPager runs again after a
        // reload.
        planPager.clearOnPageChangeListeners();
        planPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Moving from page 1 to 2 logs Home_Left_Slide and from 2 to 1 logs
                // Home_Right_Slide, tagged with the plan title. The new index is saved for the
                // next load.
                AnalyticsFacade.logEvent(position > currentPage ? "Home_Left_Slide" : "Home_Right_Slide", "Workout", plans.get(position).getTitle());
                currentPage = position;
                AppPrefs.setLastPlanIndex(currentPage);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        planPager.setPageTransformer(true, new ZoomPageTransformer());
    }

    @Override
    public void onDestroy() {
        EventCenter.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onReceive(String event, EventParams args) {
        // The refresh is flagged only when plans were loaded and are non-empty when the event
        // arrives.
        if (TextUtils.equals(event, "to_workout_detail") && plans != null && !plans.isEmpty() && plans.get(0) != null) {
            needsRefresh = true;
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void startWorkout(final TrainingPlan workoutInfo, final int workoutIndex) {
        AnalyticsFacade.logEvent("Home_Train_Click", "type", workoutInfo.getTitle());
        // The intent carries the plan id and the index of the tapped workout.
        Intent intent = CommonUtils.createWorkoutIntent(getActivity(), workoutInfo.getId(), workoutIndex);
        ActivityLauncher.startActivitySafely(getActivity(), intent);
    }

    private void loadAdAnimation() {
        // The animation file sits in the app files directory, at the same path that downloadAdJson
        // writes.
        String localJsonPath = UniformApplication.getAppContext().getFilesDir() + File.separator + "ad_button.json";
        FileInputStream inputStream = FileUtils.openFileInputStream(localJsonPath);
        if (inputStream != null) {
            // Parsing is asynchronous, and a null composition falls back to the bundled asset.
            LottieComposition.Factory.fromInputStream(inputStream, new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    if (composition == null) {
                        loadDefaultAnimation();
                    } else {
                        adJsonUrl = getLottieUrl();
                        adAnimation.setComposition(composition);
                    }
                }
            });
        } else {
            loadDefaultAnimation();
        }
        // Runs whatever happened above. A newly downloaded file takes effect the next time this
        // method runs.
        downloadAdJson(localJsonPath);
    }

    private void loadDefaultAnimation() {
        adAnimation.setAnimation("lottie/ad_button.json");
    }

    private void downloadAdJson(String localJsonPath) {
        final String lottieJsonURL = getLottieUrl();
        // Downloads only for a non-empty configured URL that differs from the stored one.
        if (isNewUrl(lottieJsonURL)) {
            FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {
                @Override
                public void onSuccess() {
                    // The URL is recorded only when the saved file is valid JSON. An invalid
                    // download is therefore attempted again next time, because isNewUrl still
                    // treats the URL as new.
                    if (FileUtils.isValidJson(localJsonPath)) {
                        AppPrefs.setHomeAdJsonUrl(lottieJsonURL);
                    }
                }

                @Override
                public void onFailure(String msg) {
                    Logger.debug(TAG, "onQueryFailed      error : " + msg);
                }

            };
            FileDownloader downloader = new FileDownloader(getActivity(), lottieJsonURL, localJsonPath, callback);
            downloader.start();
        }
    }

    private static String getLottieUrl() {
        // Returns an empty string when the config has no value, which isNewUrl treats as nothing
        // to download.
        return ConfigManager.getInstance().getStringWithDefault("", "Application", "HomeBell", "LottieJsonURL");
    }

    private boolean isNewUrl(String url) {
        return !TextUtils.isEmpty(url) && !TextUtils.equals(AppPrefs.getHomeAdJsonUrl(), url);
    }

    private void hideLoading() {
        loadLayout.hideLoading();
        loadLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.showLoading();
    }

    private void showError() {
        loadLayout.showError();
    }

    class PlanPagerAdapter extends PagerAdapter {

        private WorkoutsBannerView currentView;

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each call builds a fresh banner for the plan at this position; views removed in
            // destroyItem are not reused.
            final WorkoutsBannerView bannerView = new WorkoutsBannerView(context);
            bannerView.bindPlan(plans.get(position));
            bannerView.setOnClickWorkoutListener(new WorkoutsBannerView.OnWorkoutClickListener() {
                @Override
                public void onWorkoutClick(TrainingPlan plan, int index) {
                    startWorkout(plan, index);
                }

                @Override
                public void onRestClick(TrainingPlan plan, boolean isRestDay) {
                    AnalyticsFacade.logEvent("Home_Train_Click", "type", plan.getTitle() + "_rest");
                    Intent intent = new Intent(getActivity(), RestActivity.class);
                    intent.putExtra("plan_id", plan.getId());
                    intent.putExtra("had_rest", isRestDay);
                    // The rest screen receives the plan id and whether the day is a rest day.
                    startActivity(intent);
                }
            });
            bannerView.setOnCompletePlanListener(new WorkoutsBannerView.OnCompletePlanListener() {
                @Override
                public void onComplete() {
                    Intent intent = new Intent(getContext(), CongratulationsActivity.class);
                    // The congratulations screen gets a blur of the current activity at radius 50
                    // as its background.
                    intent.putExtra("congratulations_bg", BitmapUtils.blurBackground(getActivity(), 50f));
                    ActivityLauncher.startActivitySafely(getContext(), intent);
                }
            });
            container.addView(bannerView);
            bannerView.setTag(position);
            return bannerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this for the page in focus, and onResume uses it to refresh that
            // page.
            currentView = (WorkoutsBannerView) object;
        }

        WorkoutsBannerView getCurrentView() {
            return currentView;
        }
    }

    private class ZoomPageTransformer implements ViewPager.PageTransformer {
        private final float MIN_SCALE = 0.938f;

        @Override
        public void transformPage(View page, float position) {
            // Pages more than one width away sit at 0.8 alpha and MIN_SCALE; within that range
            // both rise linearly to 1 at the centre. Example: position 0.5 gives alpha 0.9 and
            // scale 0.938 + 0.5 × 0.062 = 0.969.
            if (position < -1 || position > 1) {
                page.setAlpha(0.8f);
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);
            } else {
                page.setAlpha(0.8f + (1 - Math.abs(position)) * (1 - 0.8f));
                float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            }
        }
    }
}
