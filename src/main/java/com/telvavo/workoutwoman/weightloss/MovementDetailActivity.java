/*
 * Shows one exercise movement, passed as JSON in the "movement" extra, with its name, its
 * specification lines and a looping video played from a local cache file. If the cached media is
 * missing, MediaFileUtils downloads it while a CustomLoadLayout shows loading. The player is
 * created only once the file is present. A download error switches the overlay to a retry state
 * that restarts the download. A feedback button opens a form tagged with the movement name.
 * onDestroy cancels the pending player start and releases the loader and the player.
 */
package com.telvavo.workoutwoman.weightloss;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.repository.bean.Movement;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomLoadLayout;
import com.google.gson.Gson;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.melrovik.sctools.feedback.FeedbackLauncher;
import com.melrovik.sctools.feedback.FeedbackStyle;
import com.melrovik.sctools.request.FeedbackSubmitter;

public class MovementDetailActivity extends BaseActivity {
    private CustomLoadLayout loadLayout;
    private PlayerView playerView;
    private FrameLayout adContainer;

    private Movement movement;
    private SimpleExoPlayer player;
    private MediaFileUtils mediaLoader;
    private Runnable playerStarter;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        // Paired with the finish override, so the screen opens and closes without a transition
        // animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_movement_detail);
        String data = getIntent().getStringExtra("movement");
        try {
            // Malformed JSON or a missing movement ends the screen before any view is wired up, so
            // the code below can rely on movement being non-null.
            movement = new Gson().fromJson(data, new com.google.gson.reflect.TypeToken<Movement>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (movement == null) {
            finish();
            return;
        }
        findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.feed_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        playerView = (PlayerView) findViewById(R.id.player_view);
        TextView textView = (TextView) findViewById(R.id.name);
        textView.setText(movement.getName());
        StringBuffer sb = new StringBuffer();
        // Lines are joined with newlines and no trailing newline. For example, the list ["Keep
        // back straight", "Breathe out"] becomes two lines of text.
        for (int i = 0; i < movement.getSpecification().size(); i++) {
            if (i == 0) {
                sb.append(movement.getSpecification().get(i));
            } else {
                sb.append("\n");
                sb.append(movement.getSpecification().get(i));
            }
        }
        textView = (TextView) findViewById(R.id.specifications);
        textView.setText(sb);
        // The loader has to exist before the retry listener and the hasMissingFiles check below use
        // it.
        loadMedia();
        loadLayout = (CustomLoadLayout) findViewById(R.id.load_layout);
        loadLayout.setOnClickErrorListener(new CustomLoadLayout.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                // A retry runs the same check-and-download again and puts the overlay back into
                // its loading state; a later success arrives in onComplete.
                mediaLoader.checkAndDownload();
                showLoading();
            }
        });
        // With the file already cached, the player starts at once and no download is made.
        if (!mediaLoader.hasMissingFiles()) {
            initPlayer();
        } else {
            mediaLoader.checkAndDownload();
            showLoading();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void initPlayer() {
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        // Repeat mode 1 is Player.REPEAT_MODE_ONE, so the single clip loops, and playWhenReady
        // starts playback as soon as it is prepared.
        player.setRepeatMode(1);
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);
        // Preparing is deferred to a runnable posted on playerView 100 ms later. onDestroy removes
        // that runnable, and the null check covers a player released in the meantime.
        playerStarter = new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                FileDataSourceFactory dataSourceFactory = new FileDataSourceFactory();
                // Points at the cache file that MediaFileUtils derives from the media URL, which
                // is the same file the loader checked or downloaded.
                player.prepare(new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.fromFile(MediaFileUtils.cacheFileFor(movement.getMediaUrl()))));
                player.addListener(new Player.DefaultEventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        super.onPlayerError(error);
                        if (error == null || error.getCause() == null) {
                            return;
                        }
                        // Only the top stack frame of the cause is inspected. A failure inside
                        // MediaCodec.native_setSurface logs one event; any other cause logs a
                        // second event that carries the frame text. Both events include the OS
                        // version, brand and model.
                        StackTraceElement[] elements = error.getCause().getStackTrace();
                        if (elements.length > 0) {
                            String cause = elements[0].toString();
                            if (cause.contains("android.media.MediaCodec.native_setSurface")) {
                                AnalyticsFacade.logEvent("Workout_NoImage_M", "os_version",
                                        Build.VERSION.RELEASE, "device_brand", Build.BRAND, "device_model", Build.MODEL);
                            } else {
                                AnalyticsFacade.logEvent("Workout_NoImage_M_O", "os_version",
                                        Build.VERSION.RELEASE, "device_brand", Build.BRAND, "device_model", Build.MODEL, "cause", cause);
                            }
                        }
                    }
                });
            }
        };
        playerView.postDelayed(playerStarter, 100);
    }

    private void loadMedia() {
        mediaLoader = new MediaFileUtils();
        mediaLoader.addUrl(movement.getMediaUrl());
        mediaLoader.setListener(new MediaFileUtils.DownloadListener() {
            @Override
            public void onComplete() {
                // success
                hideLoading();
                // The player is created only after the download completes, so prepare never
                // targets a missing file.
                initPlayer();
            }

            @Override
            public void onTotalSize(long total) {
            }

            @Override
            public void onError() {
                // failed
                showLoadError();
            }

            @Override
            public void onProgress(long current, long total) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            // Removing the pending starter first keeps it from preparing a player that is about to
            // be released.
            playerView.removeCallbacks(playerStarter);
        }
        if (mediaLoader != null) {
            mediaLoader.release();
            mediaLoader = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.showLoading();
    }

    private void showLoadError() {
        loadLayout.showError();
    }

    private void hideLoading() {
        loadLayout.hideLoading();
        loadLayout.setVisibility(View.GONE);
    }

    private void openFeedback() {
        // The same position string tags the request and keys the FeedbackStyle.
        String position = "MovementDetail_" + movement.getName();
        FeedbackSubmitter.RequestData data = new FeedbackSubmitter.RequestData.Builder()
                .setMuid(CommonUtils.getDeviceUuid())
                .setBundleId("com.telvavo.workoutwoman.weightloss")
                .setVersionCode(38)
                .setLocale(CommonUtils.getLocale(this).getCountry())
                .setInstallTimestamp(AppPrefs.getInstallTime())
                .setPaid(false)
                .putCustomString("position", position)
                .build();
        FeedbackStyle style = new FeedbackStyle(position);
        style.setToastText(getString(R.string.rating_thanks_for_your_feedback));
        style.setTitleText(getString(R.string.feedback));
        style.setEditHint(getString(R.string.feedback_hint));
        style.setSendText(getString(R.string.feedback_send));
        // The form posts to the /api/feedback path under the domain that CommonUtils provides.
        FeedbackLauncher.start(this, style, CommonUtils.getNetworkDomainInfo() + "/api/feedback", data);
    }
}
