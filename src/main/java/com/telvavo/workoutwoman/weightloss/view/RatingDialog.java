/*
 * Shows a star-rating prompt and routes the answer: a rating of four stars or more reveals a
 * continue button that opens the app's market page, and a lower rating opens an in-app feedback
 * form and closes the dialog. The static showRating entry point first checks that the context is a
 * live Activity. For post-training prompts it also checks a remote config switch, the stored
 * clicked flag and the show counter, then stores the source label and shows a new dialog. show()
 * records the show time, bumps that counter and logs the source, so each display counts toward the
 * limit.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.melrovik.sctools.feedback.FeedbackLauncher;
import com.melrovik.sctools.feedback.FeedbackStyle;
import com.melrovik.sctools.request.FeedbackSubmitter;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.appinfo.MarketUtils;

public class RatingDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "f";

    private Context context;

    private FrameLayout closeLayout;
    private RatingBarView ratingBar;
    private TextView indicatorText;
    private Space bottomSpace;
    private TextView continueText;

    /**
     * Static, so it is shared by every instance; showRating writes it just before calling show(),
     * and both show() and the continue click read it for analytics.
     */
    private static String source;

    public RatingDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before any content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_rating);

        bindViews();
    }

    private void bindViews() {
        closeLayout = (FrameLayout) findViewById(R.id.dialog_rating_close_layout);
        ratingBar = (RatingBarView) findViewById(R.id.dialog_rating_rating_bar_view);
        indicatorText = (TextView) findViewById(R.id.dialog_rating_indicator_text);
        bottomSpace = (Space) findViewById(R.id.dialog_rating_bottom_place_holder);
        continueText = (TextView) findViewById(R.id.dialog_rating_continue_text);

        closeLayout.setOnClickListener(this);
        continueText.setOnClickListener(this);
        ratingBar.setRatingClickListener(new RatingBarView.RatingListener() {
            @Override
            public void onRatingSelected(int rating) {
                // The thanks text is set for every rating, before the branch decides whether the
                // dialog stays open.
                indicatorText.setText(R.string.rating_thanks_for_your_feedback);
                // Only ratings of 4 and up keep the dialog open (the bar reports the zero-based
                // star index, so 4 stars is 3); the rating is not marked done here, only when the
                // user taps continue.
                if (rating + 1 >= 4) {
                    continueText.setVisibility(View.VISIBLE);
                    bottomSpace.setVisibility(View.GONE);

                    AnalyticsFacade.logEvent("Rating_Like");
                } else {
                    // Setting the clicked flag here means later post-training calls to showRating
                    // return false without showing anything.
                    AppPrefs.setRatingClicked(true);

                    // sendFeedback casts context to Activity; showRating only constructs this
                    // dialog after confirming the context is one.
                    sendFeedback();

                    RatingDialog.this.cancel();
                }
            }
        });
    }

    private void sendFeedback() {
        FeedbackSubmitter.RequestData requestData = new FeedbackSubmitter.RequestData.Builder()
                .setMuid(CommonUtils.getDeviceUuid())
                .setBundleId("com.telvavo.workoutwoman.weightloss")
                .setVersionCode(38)
                .setLocale(CommonUtils.getLocale(context).getCountry())
                .setInstallTimestamp(AppPrefs.getInstallTime())
                .setPaid(false)
                .putCustomString("position", "rating")
                .build();
        FeedbackStyle feedbackStyle = new FeedbackStyle("rating");
        feedbackStyle.setToastText(context.getString(R.string.rating_thanks_for_your_feedback));
        feedbackStyle.setTitleText(context.getString(R.string.feedback));
        feedbackStyle.setEditHint(context.getString(R.string.feedback_hint));
        feedbackStyle.setSendText(context.getString(R.string.feedback_send));
        // The endpoint is the domain from CommonUtils with /api/feedback appended; the request
        // carries the device id, the locale's country, the install time and a custom position of
        // rating.
        FeedbackLauncher.start((Activity) context, feedbackStyle, CommonUtils.getNetworkDomainInfo() + "/api/feedback", requestData);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_rating_close_layout:
                // Closing does not set the clicked flag, so post-training prompts can come back
                // until the show count reaches CommonUtils.getMaxRatingCount().
                this.cancel();
                break;
            case R.id.dialog_rating_continue_text:
                AnalyticsFacade.logEvent("Rating_Confirm", "from", source);
                // Only this path and the low-rating path set the flag, so only a real choice ends
                // the repeated prompts.
                AppPrefs.setRatingClicked(true);
                MarketUtils.openMarket(context);
                this.cancel();
                break;
        }
    }

    @Override
    public void show() {
        // On first show super.show() runs onCreate, which binds ratingBar before it is used below.
        super.show();
        AppPrefs.setRatingShowTime(System.currentTimeMillis());
        // The counter grows on every display, and showRating compares it against the maximum
        // before post-training prompts.
        AppPrefs.incrementRatingCount();

        AnalyticsFacade.logEvent("Rating_Show", "from", source);
        ratingBar.setStrForFlurry(source);
    }

    /**
     * 判断有没有可能弹出评分Dialog，可以则弹出
     * showAfterTrain 为 true 时还要检查配置开关和本地记录的评分状态
     */
    public static boolean showRating(Context act, boolean showAfterTrain, String showFrom) {
        if (act == null) {
            Logger.debug(TAG, "showAlert : context == null");
            return false;
        }

        if (!(act instanceof Activity)) {
            Logger.debug(TAG, "showAlert : context is not instanceof Activity");
            return false;
        }

        if (((Activity) act).isFinishing()) {
            Logger.debug(TAG, "showAlert : Activity is Finishing");
            return false;
        }

        if (showAfterTrain) {
            // The remote switch defaults to true, so a missing config entry still allows the
            // prompt.
            if (!ConfigManager.getInstance().getBoolean(true, "Application", "Alert", "Rating", "ShowAfterTrain")) {
                return false;
            }

            // The limit check uses >=: with a maximum of 3, the prompt can appear after the 0th,
            // 1st and 2nd shows, and the 4th call is refused.
            if (AppPrefs.isRatingClicked() ||
                    AppPrefs.getRatingCount() >= CommonUtils.getMaxRatingCount()) {
                return false;
            }
        }

        // Stored before show() because show() logs it and hands it to the rating bar.
        source = showFrom;

        new RatingDialog(act).show();

        return true;
    }
}
