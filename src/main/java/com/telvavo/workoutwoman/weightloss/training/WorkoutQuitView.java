/*
 * Custom overlay shown when the user leaves a workout, with two panels from one inflated layout: a
 * quit panel offering keep training or give up, and a reason panel. Giving up swaps in the reason
 * panel, and the back arrow or handleBack swaps it out again. A fixed reason string or keep
 * training goes to the WorkoutQuitListener the host sets, while "other" opens a feedback screen
 * instead. handleBack gives the host a back-key action that follows whichever panel is showing.
 */
package com.telvavo.workoutwoman.weightloss.training;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class WorkoutQuitView extends FrameLayout implements View.OnClickListener {

    private LinearLayout quitLayout;
    private LinearLayout reasonLayout;
    /**
     * Optional; while it is unset, keep training and the reason choices are dropped silently.
     */
    private WorkoutQuitListener listener;

    public WorkoutQuitView(Context context) {
        this(context, null);
    }

    public WorkoutQuitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutQuitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with this view as the parent, so the layout's views become children and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_workout_detail_close, this);
        quitLayout = findViewById(R.id.layout_quit);
        reasonLayout = findViewById(R.id.layout_reason);
        findViewById(R.id.keep_training).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.give_up).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.iv_back).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.tv_exploring).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.tv_not_like).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.tv_easy).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.tv_hard).setOnClickListener(WorkoutQuitView.this);
        findViewById(R.id.tv_other).setOnClickListener(WorkoutQuitView.this);
    }

    public void setOnButtonClickListener(WorkoutQuitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Each reason button maps to a fixed label that reaches the listener unchanged. The
        // "other" button does not call the listener; it starts the feedback flow.
        switch (view.getId()) {
            case R.id.keep_training:
                notifyKeepTraining();
                break;
            case R.id.give_up:
                showReasonPanel();
                break;
            case R.id.iv_back:
                showQuitPanel();
                break;
            case R.id.tv_exploring:
                reportReason("explorer");
                break;
            case R.id.tv_not_like:
                reportReason("dont like");
                break;
            case R.id.tv_easy:
                reportReason("too easy");
                break;
            case R.id.tv_hard:
                reportReason("too hard");
                break;
            case R.id.tv_other:
                sendFeedback();
                break;
            default:
                break;
        }
    }

    /**
     * 用户在反馈中心反馈内容。
     */
    private void sendFeedback() {
        // The submission carries the device id, a fixed package name and version code, the country
        // part of the locale, the install time, and a "position" tag that matches the style name
        // below.
        com.melrovik.sctools.request.FeedbackSubmitter.RequestData data = new com.melrovik.sctools.request.FeedbackSubmitter.RequestData.Builder()
                .setMuid(CommonUtils.getDeviceUuid())
                .setBundleId("com.telvavo.workoutwoman.weightloss")
                .setVersionCode(38)
                .setLocale(CommonUtils.getLocale(getContext()).getCountry())
                .setInstallTimestamp(AppPrefs.getInstallTime())
                .setPaid(false)
                .putCustomString("position", "other reason")
                .build();

        com.melrovik.sctools.feedback.FeedbackStyle style = new com.melrovik.sctools.feedback.FeedbackStyle("other reason");
        style.setToastText(getResources().getString(R.string.rating_thanks_for_your_feedback));
        style.setTitleText(getResources().getString(R.string.feedback));
        style.setEditHint(getResources().getString(R.string.feedback_hint));
        style.setSendText(getResources().getString(R.string.feedback_send));

        // getContext must be an Activity, because the result comes back to that activity's
        // onActivityResult with request code 100; any other context makes this cast throw.
        com.melrovik.sctools.feedback.FeedbackLauncher.startForResult((Activity) getContext(), style,
                CommonUtils.getNetworkDomainInfo() + "/api/feedback", data, 100);
    }

    private void reportReason(String reason) {
        if (listener != null) {
            listener.onReasonSelected(reason);
        }
    }

    private void showQuitPanel() {
        quitLayout.setVisibility(VISIBLE);
        reasonLayout.setVisibility(GONE);
    }

    private void showReasonPanel() {
        // Logged each time the reason panel opens, including when it reopens after back.
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Workout_QuitReason_Show");
        quitLayout.setVisibility(GONE);
        reasonLayout.setVisibility(VISIBLE);
    }

    private void notifyKeepTraining() {
        if (listener != null) {
            listener.onKeepTraining();
        }
    }

    public void handleBack() {
        // Back from the reason panel returns to the quit panel; back from the quit panel counts as
        // choosing keep training.
        if (reasonLayout.getVisibility() == VISIBLE) {
            showQuitPanel();
        } else {
            notifyKeepTraining();
        }
    }

    public interface WorkoutQuitListener {

        void onKeepTraining();

        void onReasonSelected(String reason);
    }

}
