/*
 * Fills the splash screen with a looping, center-cropped video taken from an app resource, plus a
 * text area that can switch to an encouragement message. When the video view reports completion,
 * playback pauses, a one-time analytics event is recorded, and after SplashConfig.splashTime the
 * registered listener is told the splash is over. updateEncourageText hides the normal layout and
 * picks a message from the stored training-day count and last training date. The listener must be
 * set before that delay runs out, or the finish step is skipped.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.SplashConfig;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.tormerio.app.analytics.AnalyticsFacade;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.preference.PreferenceHelper;

public class SplashView extends FrameLayout {

    private SplashFinishedListener splashListener;

    private Context context;
    private TextureVideoView videoView;
    private LinearLayout normalLayout;
    private LinearLayout encourageLayout;
    private TextView encourageText;

    public SplashView(Context context) {
        this(context, null);
    }

    public SplashView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Inflating into this view means the findViewById calls below search the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.layout_video_splash, this);
        normalLayout = (LinearLayout) findViewById(R.id.splash_normal_layout);
        encourageLayout = (LinearLayout) findViewById(R.id.splash_encourage_text_layout);
        encourageText = (TextView) findViewById(R.id.splash_encourage_text);
        videoView = (TextureVideoView) findViewById(R.id.video_view);

        videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        // The video is addressed as a raw app resource through the package name and a numeric
        // resource id.
        videoView.setVideoUri(context, Uri.parse("android.resource://" + context.getPackageName() + "/2131558439"));
        videoView.setLooping(true);
        videoView.setListener(new TextureVideoView.VideoStateListener() {
            @Override
            public void onVideoCompleted() {
                // Finishing is started before the one-time event is recorded; the callback to the
                // listener still waits for the delay.
                finishSplash();
                markVideoShown();
            }

            @Override
            public void onVideoStopped() {
            }
        });
    }

    private void finishSplash() {
        videoView.pausePlayback();
        // When the delay ends with no listener set, the video stays paused and no stop or callback
        // happens.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashListener != null) {
                    videoView.stopPlayback();
                    splashListener.onSplashFinished();
                }
            }
        }, SplashConfig.splashTime); // Show splash for a while.
    }

    public interface SplashFinishedListener {
        void onSplashFinished();
    }

    public void setOnSplashFinishedListener(SplashFinishedListener splashListener) {
        this.splashListener = splashListener;
    }

    private void markVideoShown() {
        // The preference flag limits the analytics event to the first completed splash video;
        // later completions find it set and skip logging.
        if (!PreferenceHelper.getInstance().getBoolean("Splash_Video_Actual", false)) {
            PreferenceHelper.getInstance().putBoolean("Splash_Video_Actual", true);
            AnalyticsFacade.logEvent("Splash_Video_Actual");
        }
    }

    public void updateEncourageText() {
        normalLayout.setVisibility(GONE);
        encourageLayout.setVisibility(VISIBLE);

        // The count of training days and the last training time together choose the message below.
        int finishCount = AppPrefs.getTrainDays();
        long lastCompleteTime = AppPrefs.getLastTrainDate();

        boolean isYesterday = CommonUtils.isYesterday(lastCompleteTime);
        // Last session yesterday: a count of 0 gives the zero message, 5 gives the one-to-nine
        // message with 5, exactly 10 gives the ten message, and 12 gives the more-than-ten message
        // with 12.
        if (isYesterday) {
            if (finishCount < 1) {
                encourageText.setText(AppContextHolder.getInstance()
                        .getContext()
                        .getString(R.string.train_splash_encourage_zero));
            } else if (finishCount < 10) {
                encourageText.setText(AppContextHolder.getInstance()
                        .getContext()
                        .getString(R.string.train_splash_encourage_one_day_to_nine, finishCount));
            } else if (finishCount == 10) {
                encourageText.setText(AppContextHolder.getInstance()
                        .getContext()
                        .getString(R.string.train_splash_encourage_ten));
            } else {
                encourageText.setText(AppContextHolder.getInstance()
                        .getContext()
                        .getString(R.string.train_splash_encourage_more_than_ten, finishCount));
            }
        } else {
            // Last session today: the count shown is one less, so 5 is shown as 4, and a count of
            // 1 or less falls back to the zero message.
            if (CommonUtils.isSameDay(lastCompleteTime)) {
                if (finishCount > 1) {
                    encourageText.setText(AppContextHolder.getInstance()
                            .getContext()
                            .getString(R.string.train_splash_encourage_one_day_to_nine, finishCount - 1));
                } else {
                    encourageText.setText(AppContextHolder.getInstance()
                            .getContext()
                            .getString(R.string.train_splash_encourage_zero));
                }
            } else {
                // Last session neither today nor yesterday: the zero message is shown whatever the
                // count.
                encourageText.setText(AppContextHolder.getInstance()
                        .getContext()
                        .getString(R.string.train_splash_encourage_zero));
            }
        }
    }
}
