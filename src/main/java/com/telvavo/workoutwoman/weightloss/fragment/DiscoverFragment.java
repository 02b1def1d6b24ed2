/*
 * Builds the Discover tab as a RecyclerView whose rows are a water-intake card, a title row and
 * one row per tip. initData fills the items list before the adapter exists, and the adapter picks
 * a view holder from each item's type. Tapping the water card opens WaterActivity with request
 * code 1001, and onActivityResult rebinds the card when it returns. Tip rows open a detail screen
 * by the tip's position in tips and toggle a like flag, which TipsHelper.saveTip persists. Each
 * onCreateView also clears the tips "new" flag and logs an analytics event.
 */
package com.telvavo.workoutwoman.weightloss.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.tips.TipBean;
import com.telvavo.workoutwoman.weightloss.tips.TipsDetailActivity;
import com.telvavo.workoutwoman.weightloss.tips.TipsHelper;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.water.WaterActivity;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;
import com.telvavo.workoutwoman.weightloss.water.WaveView;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment {
    /**
     * Set in onCreateView before initData, which needs it to load the placeholder drawables.
     */
    private Context context;
    /**
     * Indices into this list, not into items, are passed to the detail screen.
     */
    private List<TipBean> tips;
    /**
     * Position 0 is the water card and position 1 the title, so the tip at tips index i sits at
     * adapter position i + 2.
     */
    private List<DiscoverItem> items;

    private TipsAdapter adapter;
    private DisplayImageOptions imageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        // Order matters: context must be set before initData, and items must exist before
        // initRecyclerView creates the adapter that reads them.
        context = getContext();
        initData();
        initRecyclerView(rootView);

        TipsHelper.setHasNew(false);
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_List_Show");
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the card refreshes whatever WaterActivity returned.
        if (requestCode == 1001) {
            // The water card sits at position 0
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initData() {
        // The no_image drawable is shown while loading and on failure; images are cached in memory
        // and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(ContextCompat.getDrawable(context, R.drawable.no_image))
                .showImageOnFail(ContextCompat.getDrawable(context, R.drawable.no_image))
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        tips = TipsHelper.getTips();
        items = new ArrayList<>();
        // Types 2 and 3 bind no data, so a plain Object fills the data slot.
        items.add(new DiscoverItem(2, new Object()));
        items.add(new DiscoverItem(3, new Object()));
        // Tips keep the order TipsHelper.getTips returned them in.
        for (TipBean tip : tips) {
            items.add(new DiscoverItem(0, tip));
        }
    }

    private void initRecyclerView(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new TipsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The index goes into the "tips_index" extra; startActivitySafely launches the detail screen.
     */
    private void openTipDetail(int index) {
        Intent intent = new Intent(context, TipsDetailActivity.class);
        intent.putExtra("tips_index", index);
        ActivityLauncher.startActivitySafely(context, intent);
    }

    // Item types: 0 tip, 1 ad, 2 water card, 3 title
    private class DiscoverItem {
        int type;
        /**
         * Holds a TipBean for type 0 and a View for type 1; for the other types it carries no
         * data.
         */
        Object data;

        DiscoverItem(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * getItemViewType returns each DiscoverItem's type, and that value selects the holder in
     * onCreateViewHolder and the bind branch in onBindViewHolder.
     */
    private class TipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder w;
            // Any type other than 1, 2 or 3, including tip type 0, gets a TipViewHolder.
            if (viewType == 1) {
                w = new AdViewHolder(inflater.inflate(R.layout.layout_tip_item_ad, parent, false));
            } else if (viewType == 2) {
                w = new WaterViewHolder(inflater.inflate(R.layout.layout_discover_water_item, parent, false));
            } else if (viewType == 3) {
                w = new TitleViewHolder(inflater.inflate(R.layout.layout_title_item, parent, false));
            } else {
                w = new TipViewHolder(inflater.inflate(R.layout.layout_tip_item, parent, false));
            }
            return w;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Type 3 has no branch because the title layout is static and needs no binding.
            int itemViewType = getItemViewType(position);
            if (itemViewType == 0) {
                ((TipViewHolder) holder).bind((TipBean) items.get(position).data);
            } else if (itemViewType == 2) {
                ((WaterViewHolder) holder).updateWaterView();
            } else if (itemViewType == 1) {
                ((AdViewHolder) holder).setAdView((View) items.get(position).data);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }
    }

    private class WaterViewHolder extends RecyclerView.ViewHolder {
        private View waterDisabledView;
        private View waterEnabledView;
        private WaveView waveView;
        private TextView waterValueText;
        private TextView waterPercentText;

        private View notReachedLayout;
        private View reachedLayout;
        private TextView reachedValueText;

        /**
         * The launch goes through the fragment, so the result is delivered to
         * DiscoverFragment.onActivityResult with code 1001.
         */
        public WaterViewHolder(View rootView) {
            super(rootView);
            waterDisabledView = rootView.findViewById(R.id.cl_water_disable);
            waterEnabledView = rootView.findViewById(R.id.cl_water_enable);
            waveView = (WaveView) rootView.findViewById(R.id.wv_water_enable_waveview);
            waterValueText = (TextView) rootView.findViewById(R.id.tv_water_value);
            waterPercentText = (TextView) rootView.findViewById(R.id.tv_water_enable_water_percent);

            notReachedLayout = rootView.findViewById(R.id.ll_not_reached);
            reachedLayout = rootView.findViewById(R.id.ll_reached);
            reachedValueText = (TextView) rootView.findViewById(R.id.tv_reached_value);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startFragmentForResultSafely(DiscoverFragment.this, new Intent(getActivity(), WaterActivity.class), 1001);
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Water_Click");
                }
            });
        }

        /**
         * Example: goal 2000 and current 500 give 500 * 1.0f / 2000 * 100 = 25, so "25%" shows
         * with 1500 plus the unit remaining; current 2500 gives 125, clamped to 100, and the
         * reached layout shows 2000.
         */
        public void updateWaterView() {
            if (WaterPrefs.isReminderEnabled()) {
                waterDisabledView.setVisibility(View.GONE);
                waterEnabledView.setVisibility(View.VISIBLE);

                int goalWater = WaterPrefs.getGoalWater();
                int currentWater = WaterPrefs.getCurrentWater();
                // With a goal of 0 and a current of 0, the float division gives NaN, the int cast
                // yields 0, and the reached branch is taken because 0 >= 0.
                int percent = (int) (currentWater * 1.0f / goalWater * 100);
                if (percent > 100) {
                    percent = 100;
                }
                waterPercentText.setText(percent + "%");
                waveView.setGoalWater(goalWater, false);
                waveView.setCurrentWater(currentWater, false);
                waveView.resumeWave();

                // Meeting the goal exactly counts as reached.
                if (currentWater >= goalWater) {
                    notReachedLayout.setVisibility(View.GONE);
                    reachedLayout.setVisibility(View.VISIBLE);
                    String waterValue = CommonUtils.formatThousands((double) goalWater) + WaterPrefs.getUnitName(getContext());
                    reachedValueText.setText(getString(R.string.discovery_water_reached_value, waterValue));
                } else {
                    notReachedLayout.setVisibility(View.VISIBLE);
                    reachedLayout.setVisibility(View.GONE);
                    waterValueText.setText(CommonUtils.formatThousands((double) goalWater - currentWater) + WaterPrefs.getUnitName(getContext()));
                }
            } else {
                // When reminders are off, only the disabled layout is shown and no water values
                // are read.
                waterDisabledView.setVisibility(View.VISIBLE);
                waterEnabledView.setVisibility(View.GONE);
            }
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class TipViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView coverImage;
        private TextView titleText;
        private TextView contentText;
        private AppCompatImageView likeButton;

        TipViewHolder(View itemView) {
            super(itemView);
            coverImage = (AppCompatImageView) itemView.findViewById(R.id.iv_picture);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            likeButton = (AppCompatImageView) itemView.findViewById(R.id.iv_liked);
        }

        /**
         * Listeners are set again on every bind, so a recycled holder always acts on the tip it
         * currently shows.
         */
        void bind(TipBean tip) {
            ImageLoader.getInstance().displayImage(tip.getImageUrl(), coverImage, imageOptions);
            titleText.setText(tip.getTitle());
            contentText.setText(tip.getContent());
            // A liked value of 0 means not liked; any other value means liked.
            likeButton.setSelected(tip.getLiked() != 0);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_Click");
                    // indexOf uses TipBean equality to map the tip back to its position in tips,
                    // and returns -1 if the tip is not in the list.
                    openTipDetail(tips.indexOf(tip));
                }
            });
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag between 0 and 1, logs the matching event, persists the tip,
                    // then updates the button's selected state directly, so no adapter refresh is
                    // needed.
                    boolean liked = tip.getLiked() != 0;
                    if (liked) {
                        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_Like_Cancel", "title", tip.getTitle());
                        tip.setLiked(0);
                    } else {
                        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Discover_Tips_Like", "title", tip.getTitle());
                        tip.setLiked(1);
                    }
                    TipsHelper.saveTip(tip);
                    likeButton.setSelected(tip.getLiked() != 0);
                }
            });
        }
    }

    /**
     * The itemView field declared here hides the inherited ViewHolder.itemView inside this class,
     * so setAdView stores the view only in this field; adContainer is looked up once in the
     * constructor.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup adContainer;
        private View itemView;

        AdViewHolder(View itemView) {
            super(itemView);
            adContainer = (ViewGroup) itemView.findViewById(R.id.ad_container);
        }

        private void setAdView(View adView) {
            itemView = adView;
        }
    }
}
