/*
 * Shows one tip from the list that TipsHelper.getTips returns, chosen by the "tips_index" extra,
 * with its image, title and text, plus previous and next buttons that step through the list
 * without leaving the screen. onCreate first loads the list and checks the index through
 * applyStatusBarStyle. Only if that check passes does bindViews wire the views and call
 * updateContent; otherwise the activity finishes at once. Clicks change tipIndex and redraw
 * through refreshContent, and every change is bounds-checked first.
 */
package com.telvavo.workoutwoman.weightloss.tips;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;

import java.util.List;

public class TipsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Position in tips of the shown tip. Every path that changes it checks the bounds first, so
     * tips.get(tipIndex) stays valid once onCreate has passed its check.
     */
    private int tipIndex;
    private List<TipBean> tips;

    private ScrollView scrollView;
    private AppCompatImageView bgImage;
    private TextView titleText;
    private TextView contentText;
    private FrameLayout adContainer;
    private AppCompatImageView previousBg;
    private AppCompatImageView nextBg;
    private LinearLayout previousTextLayout;
    private TextView previousNoMoreText;
    private LinearLayout nextTextLayout;
    private TextView nextNoMoreText;
    /**
     * Shared by the main image and both neighbour previews. All three show the no_image drawable
     * while loading or on failure, and all use the memory and disk caches.
     */
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_detail);
        // The check must come before bindViews, because updateContent indexes tips with tipIndex.
        // The return after finish also keeps the analytics call below from reading an invalid
        // index, e.g. index 5 with 3 tips.
        if (applyStatusBarStyle()) {
            bindViews();
        } else {
            finish();
            return;
        }
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_Detail_Show", "title", tips.get(tipIndex).getTitle());
    }

    @Override
    public void finish() {
        // Null when finish runs from onCreate before bindViews has looked up the views.
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        super.finish();
    }

    public boolean applyStatusBarStyle() {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(ContextCompat.getDrawable(this, R.drawable.no_image))
                .showImageOnFail(ContextCompat.getDrawable(this, R.drawable.no_image))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // A missing extra falls back to the first tip.
        tipIndex = getIntent().getIntExtra("tips_index", 0);
        tips = TipsHelper.getTips();
        // False for an empty list or an index outside [0, size); with size 3 only 0, 1 and 2 pass.
        return tips.size() > 0 && tipIndex >= 0 && tipIndex < tips.size();
    }

    private void bindViews() {
        this.scrollView = findViewById(R.id.sv_tip_detail);
        this.bgImage = findViewById(R.id.iv_tips_bg);
        this.titleText = findViewById(R.id.tv_tips_title);
        this.contentText = findViewById(R.id.tv_tips_content);
        this.adContainer = findViewById(R.id.ad_container);
        ConstraintLayout btnContainer = findViewById(R.id.layout_bottom_btn);
        this.previousBg = findViewById(R.id.iv_previous_bg);
        this.nextBg = findViewById(R.id.iv_next_bg);
        this.previousTextLayout = findViewById(R.id.layout_previous_text);
        this.previousNoMoreText = findViewById(R.id.tv_previous_no_more);
        this.nextTextLayout = findViewById(R.id.layout_next_text);
        this.nextNoMoreText = findViewById(R.id.tv_next_no_more);

        findViewById(R.id.iv_back).setOnClickListener(TipsDetailActivity.this);
        findViewById(R.id.layout_previous).setOnClickListener(TipsDetailActivity.this);
        findViewById(R.id.layout_next).setOnClickListener(TipsDetailActivity.this);
        // With a single tip there is nowhere to move, so the whole previous/next bar is removed,
        // and updateContent skips the neighbour setup.
        if (tips.size() > 1) {
            btnContainer.setVisibility(View.VISIBLE);
        } else {
            btnContainer.setVisibility(View.GONE);
        }
        updateContent();
    }

    private void updateContent() {
        // Resets the scroll so a newly shown tip starts at its top rather than at the last tip's
        // offset.
        scrollView.scrollTo(0, 0);
        ImageLoader.getInstance().displayImage(tips.get(tipIndex).getImageUrl(), bgImage, displayOptions);

        if (tips.size() > 1) {
            // At the first tip the previous button shows its "no more" text and clears any preview
            // left from an earlier tip; otherwise it previews tip tipIndex - 1. With 3 tips and
            // tipIndex 2, previous previews tip 1 while next shows "no more".
            if (tipIndex > 0) {
                previousTextLayout.setVisibility(View.VISIBLE);
                previousNoMoreText.setVisibility(View.INVISIBLE);
                ImageLoader.getInstance().displayImage(tips.get(tipIndex - 1).getImageUrl(), previousBg, displayOptions);
            } else {
                previousTextLayout.setVisibility(View.INVISIBLE);
                previousNoMoreText.setVisibility(View.VISIBLE);
                previousBg.setImageDrawable(null);
            }

            if (tipIndex < tips.size() - 1) {
                nextTextLayout.setVisibility(View.VISIBLE);
                nextNoMoreText.setVisibility(View.INVISIBLE);
                ImageLoader.getInstance().displayImage(tips.get(tipIndex + 1).getImageUrl(), nextBg, displayOptions);
            } else {
                nextTextLayout.setVisibility(View.INVISIBLE);
                nextNoMoreText.setVisibility(View.VISIBLE);
                nextBg.setImageDrawable(null);
            }
        }
        titleText.setText(tips.get(tipIndex).getTitle());
        contentText.setText(tips.get(tipIndex).getContent());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_previous:
                // The button stays clickable at the ends, so the bound is checked here as well. At
                // the edge only a no-more event is logged and the index does not change.
                if (tipIndex > 0) {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_Previous",
                            "title_Now", tips.get(tipIndex).getTitle(),
                            "title_Previous", tips.get(tipIndex - 1).getTitle());
                    // The event above reads both titles before the index moves, so it records the
                    // tip left and the tip reached.
                    tipIndex--;
                    refreshContent();
                } else {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_NoMore");
                }
                break;
            case R.id.layout_next:
                if (tipIndex < tips.size() - 1) {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_Next",
                            "title_Now", tips.get(tipIndex).getTitle(),
                            "title_Next", tips.get(tipIndex + 1).getTitle());
                    tipIndex++;
                    refreshContent();
                } else {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Tips_NoMore");
                }
                break;
            default:
                break;
        }
    }

    private void refreshContent() {
        updateContent();
    }
}
