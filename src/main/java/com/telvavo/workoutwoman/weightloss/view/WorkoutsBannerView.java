/*
 * Shows one training plan: a header image, title, subtitle, five difficulty marks, a progress text
 * and bar, and a RecyclerView with one row per plan day. bindPlan reads the plan's start time and
 * completed index from TrainingDbManager, loads today's Task, builds the typed row list and
 * scrolls to the current day. refresh re-reads the index and rebuilds. completedCount is the
 * shared state every part reads: rows before it are past, the row at it is today, and later rows
 * are locked. When it equals workoutCount the plan is complete, a restart row appears and clicks
 * show a toast. bindPlan must run before refresh or any row binding, since it sets plan,
 * planManager, records and adapter.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.model.TypedItem;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.util.ToastUtils;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.ArrayList;
import java.util.List;

public class WorkoutsBannerView extends LinearLayout {

    private Context context;
    private AppCompatImageView imageView;
    private TextView nameText;
    private TextView descriptionText;
    private LinearLayout levelLayout;
    private TextView progressText;
    private ProgressBar progressBar;
    private RecyclerView planList;
    private PlanAdapter adapter;

    private TrainingPlan plan;
    private TrainingDbManager planManager;
    private long startTime;
    /**
     * Number of entries in the plan's id list, rest days included.
     */
    private int workoutCount;
    /**
     * Index of today's entry, clamped to at most workoutCount; equal to workoutCount means the
     * plan is finished.
     */
    private int completedCount;
    /**
     * Record for today's entry; its status drives the circular progress on today's workout row.
     */
    private Task task;
    /**
     * One entry per plan day, then an optional restart row and an optional ad row. The adapter's
     * count and view types come from here.
     */
    private List<TypedItem> records;

    private OnWorkoutClickListener workoutListener;
    private OnCompletePlanListener completeListener;
    /**
     * Used directly as the item view of ad rows (type 3). It is emptied and released when this
     * banner leaves the window.
     */
    private ViewGroup adContainer;
    /**
     * When true, an ad row is appended, and rows after today show their index instead of index
     * plus one. For example, with completedCount 2, position 4 reads Day 4 rather than Day 5.
     */
    private boolean hasFinalRest = false;

    public WorkoutsBannerView(Context context) {
        this(context, null);
    }

    public WorkoutsBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutsBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    private void initViews() {
        // With a non-null root, inflate attaches the layout to this banner and returns the root.
        // So view is this banner, and the params below apply to the banner itself.
        View view = LayoutInflater.from(context).inflate(R.layout.workouts_banner_item, this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView = view.findViewById(R.id.workouts_bg_image);
        nameText = view.findViewById(R.id.workouts_name_text);
        descriptionText = view.findViewById(R.id.workouts_description_text);
        levelLayout = view.findViewById(R.id.level_layout);
        progressText = view.findViewById(R.id.workouts_progress_text);
        progressBar = view.findViewById(R.id.workouts_progress_bar);
        planList = view.findViewById(R.id.plan_list);
    }

    public void bindPlan(TrainingPlan plan) {
        this.plan = plan;
        this.workoutCount = this.plan.getWorkoutIdList().size();

        planManager = TrainingDbManager.getInstance();
        // The start time bounds the training record query in loadRecord.
        startTime = planManager.getWorkoutPlanStartTime(this.plan.getId());
        completedCount = planManager.getWorkoutPlanIndex(this.plan.getId());
        // Clamps a stored index past the end. For example, 31 with 30 entries becomes 30, which
        // marks the plan complete.
        if(completedCount >= workoutCount) {
            completedCount = workoutCount;
        }

        // Must follow the clamp, because the record is looked up by completedCount.
        loadRecord();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(ContextCompat.getDrawable(context, R.drawable.no_image))
                .showImageOnFail(ContextCompat.getDrawable(context, R.drawable.no_image))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // Loads asynchronously, showing no_image while loading and on failure, with memory and
        // disk caching.
        ImageLoader.getInstance().displayImage(this.plan.getHomeImage(), imageView, options);

        // A header tap opens today's entry: onRestClick with false for a rest day, otherwise
        // onWorkoutClick with completedCount. A completed plan shows the restart toast instead.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.logEvent("Home_Click", "type", WorkoutsBannerView.this.plan.getTitle(), "from", "pic");

                if (completedCount == workoutCount) {
                    ToastUtils.showToast(context.getString(R.string.plan_list_restart));
                } else if (workoutListener != null) {
                    // get id by position
                    if (WorkoutsBannerView.this.plan.getWorkoutIdList().get(completedCount).isRest()) {
                        workoutListener.onRestClick(WorkoutsBannerView.this.plan, false);
                    } else {
                        workoutListener.onWorkoutClick(WorkoutsBannerView.this.plan, completedCount);
                    }
                }
            }
        });

        nameText.setText(plan.getTitle());
        descriptionText.setText(plan.getSubTitle());

        int level = plan.getDifficulty();

        // Always draws five marks, with the first `level` of them active. For example, level 3
        // gives three active and two inactive marks.
        for (int i = 0; i < 5; i++) {
            AppCompatImageView levelView = new AppCompatImageView(context);
            levelView.setImageResource(i < level ? R.drawable.level_active : R.drawable.level_inactive);

            // Dimension resources are in pixels and truncated to int.
            LayoutParams params = new LayoutParams((int) getResources().getDimension(R.dimen.plan_list_workout_level_width), (int) getResources().getDimension(R.dimen.plan_list_workout_level_height));
            params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.plan_list_workout_level_margin_right), 0);
            levelView.setLayoutParams(params);

            levelLayout.addView(levelView);
        }

        // Records are built before the adapter is set, so the first layout pass has data to count.
        records = getRecordsDataByWorkout();
        adapter = new PlanAdapter();
        planList.setLayoutManager(new LinearLayoutManager(context));
        planList.setAdapter(adapter);
        ((SimpleItemAnimator) planList.getItemAnimator()).setSupportsChangeAnimations(false);

        scrollToCurrent();

        updateProgressText();
    }

    /**
     * Returns the index of the first ad row, or -1 when there is none.
     */
    private int getAdPosition() {
        for (int index = 0; index < records.size(); index++) {
            if (adapter.getItemViewType(index) == 3) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Only the index is re-read; startTime stays as set, or as updated by the restart row.
     * loadRecord and records must be rebuilt before notifyDataSetChanged because binding reads
     * task and records. completeListener must be set before a refresh can reach completion.
     */
    public void refresh() {
        completedCount = planManager.getWorkoutPlanIndex(plan.getId());
        if (completedCount >= workoutCount) {
            completedCount = workoutCount;
        }
        loadRecord();
        records = getRecordsDataByWorkout();

        updateProgressText();

        adapter.notifyDataSetChanged();
        scrollToCurrent();

        if (completedCount == workoutCount) {
            completeListener.onComplete();
        }
    }

    private void updateProgressText() {
        // An index outside 0..workoutCount is shown as 0 done with an empty bar.
        if (completedCount < 0 || completedCount > workoutCount) {
            // reset
            progressText.setText(getResources().getString(R.string.train_times_with_placeholder, 0, workoutCount));
            progressBar.setProgress(0);
        } else {
            progressText.setText(getResources().getString(R.string.train_times_with_placeholder, completedCount, workoutCount));
            // Uses integer percent. For example, 7 of 30 gives 700/30 = 23.
            progressBar.setProgress(completedCount * 100 / workoutCount);
        }
    }

    /**
     * Fetches the record for today's index between startTime and now. A missing record, or one
     * already done while the plan is unfinished, is replaced by a fresh Task with status 0.
     */
    private void loadRecord() {
        task = planManager.getTrainingRecord(plan.getId(), completedCount, startTime, System.currentTimeMillis());
        if (task == null || (task.isDone() && completedCount < workoutCount)) {
            task = new Task(plan.getId(), 0);
        }
    }

    // Item types: 1 workout day, 2 restart, 3 ad, 4 rest day
    private List<TypedItem> getRecordsDataByWorkout() {
        // Each day's type follows its rest flag in plan order. For example, a finished plan of
        // [workout, rest, workout] yields types 1, 4, 1, 2.
        List<TypedItem> items = new ArrayList<>();
        List<TrainingPlan.WorkoutId> ids = plan.getWorkoutIdList();
        for (int index = 0; index < workoutCount; index++) {
            if (ids.get(index).isRest()) {
                items.add(new TypedItem(4, null));
            } else {
                items.add(new TypedItem(1, null));
            }
        }

        if(completedCount == workoutCount) {
            items.add(new TypedItem(2, true));
        }

        if (hasFinalRest) {
            items.add(new TypedItem(3, null));
        }
        return items;
    }

    /**
     * Puts the day before today at the top so the previous day stays visible. completedCount 5
     * scrolls to position 4; 0 or 1 scroll to 0.
     */
    private void scrollToCurrent() {
        ((LinearLayoutManager) planList.getLayoutManager()).scrollToPositionWithOffset(completedCount > 1 ? completedCount - 1 : 0, 0);
    }

    public void setOnClickWorkoutListener(OnWorkoutClickListener listener) {
        workoutListener = listener;
    }

    public void setOnCompletePlanListener(OnCompletePlanListener listener) {
        completeListener = listener;
    }

    /**
     * Row kinds come from records. Any type other than 1, 3 or 4 gets a restart row.
     */
    private class PlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new DayHolder(LayoutInflater.from(context).inflate(R.layout.plan_list_day, parent, false));
            } else if (viewType == 4) {
                return new RestHolder(LayoutInflater.from(context).inflate(R.layout.plan_list_rest, parent, false));
            } else if (viewType == 3) {
                // Ad rows reuse the single adContainer view instead of inflating a layout.
                return new AdHolder(adContainer);
            } else {
                return new RestartHolder(LayoutInflater.from(context).inflate(R.layout.plan_list_restart, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only day and rest rows depend on position; restart and ad rows need no binding.
            int type = getItemViewType(position);
            if (type == 1) {
                ((DayHolder) holder).bind(position);
            } else if (type == 4) {
                ((RestHolder) holder).bind(position);
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public int getItemViewType(int position) {
            return records.get(position).getType();
        }

        class DayHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            TextView titleText;
            AppCompatImageView statusImage;
            CircleProgressBar progressBar;
            TextView unfinishedText;

            DayHolder(View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.plan_list_day_layout);
                titleText = itemView.findViewById(R.id.day_text);
                statusImage = itemView.findViewById(R.id.day_finish_image);
                progressBar = itemView.findViewById(R.id.day_progressbar);
                unfinishedText= itemView.findViewById(R.id.past_day_no_finished);
            }

            /**
             * Labels count from 1, so position 0 reads Day 1, unless the hasFinalRest shift
             * applies.
             */
            void bind(final int position) {
                if (position > completedCount && hasFinalRest) {
                    titleText.setText(String.format(context.getString(R.string.plan_list_day), position));
                } else {
                    titleText.setText(String.format(context.getString(R.string.plan_list_day), (position + 1)));
                }

                if (position < completedCount) {

                    // past day
                    rootLayout.setSelected(false);
                    progressBar.setVisibility(View.GONE);
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(R.drawable.finished_past_day);
                    unfinishedText.setVisibility(View.GONE);
                } else if (position == completedCount) {

                    // today
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
                    rootLayout.setSelected(true);
                    unfinishedText.setVisibility(View.GONE);
                    // Today's row shows a finish mark when its record is done; otherwise it shows
                    // a progress circle.
                    if (task.isDone()) {
                        progressBar.setVisibility(View.GONE);
                        statusImage.setVisibility(View.VISIBLE);
                        statusImage.setImageResource(R.drawable.vector_drawable_finish_today);
                    } else {

                        progressBar.setVisibility(View.VISIBLE);
                        // Progress is the task status over the number of movements in today's
                        // workout. For example, status 3 of 12 movements gives 25. A missing
                        // workout or an empty movement list leaves it at 0.
                        String id = plan.getWorkoutIdList().get(completedCount).getWorkoutId();
                        Workout workout = TrainingRepository.getInstance().getWorkout(id);

                        float progress = 0;
                        if (workout != null && workout.getMovementList() != null && workout.getMovementList().size() != 0) {
                            progress = ((float)task.getStatus() / (float)workout.getMovementList().size()) * 100;
                        }

                        progressBar.setProgress((int) progress);
                        statusImage.setVisibility(View.GONE);
                    }
                } else {
                    // future day
                    rootLayout.setSelected(false);
                    progressBar.setVisibility(View.GONE);
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.plan_list_day_text_gray));
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(R.drawable.vector_drawable_lock_future_day);
                    unfinishedText.setVisibility(View.GONE);
                }

                // The listener is set on every bind and captures this row's position, so past and
                // today rows open their own day.
                rootLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position > completedCount) {
                            //click future day workout is disabled
                            return;
                        }

                        AnalyticsFacade.logEvent("Home_Click", "type", plan.getTitle(), "from", "date");

                        // A completed plan only shows the restart toast, even for past rows.
                        if (completedCount == workoutCount) {
                            ToastUtils.showToast(context.getString(R.string.plan_list_restart));
                        } else if (workoutListener != null) {
                            workoutListener.onWorkoutClick(plan, position);
                        }
                    }
                });
            }
        }

        class RestHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            TextView titleText;
            AppCompatImageView statusImage;

            RestHolder(View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.plan_list_rest_layout);
                titleText = itemView.findViewById(R.id.rest_text);
                statusImage = itemView.findViewById(R.id.rest_finish_image);
            }

            /**
             * Uses the same label shift and past, today and future states as day rows, with rest
             * icons instead.
             */
            void bind(final int position) {
                if (position > completedCount && hasFinalRest) {
                    titleText.setText(String.format(context.getString(R.string.plan_list_day), (position)));
                } else {
                    titleText.setText(String.format(context.getString(R.string.plan_list_day), (position + 1)));
                }

                if (position < completedCount) {
                    rootLayout.setSelected(false);
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_black));
                    statusImage.setImageResource(R.drawable.rest_complete);
                } else if (position == completedCount) {
                    rootLayout.setSelected(true);
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
                    statusImage.setImageResource(R.drawable.rest_ing);
                } else {
                    rootLayout.setSelected(false);
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.plan_list_day_text_gray));
                    statusImage.setImageResource(R.drawable.rest_after);
                }

                rootLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position > completedCount) {
                            //click future rest is disabled
                            return;
                        }

                        AnalyticsFacade.logEvent("Home_Click", "type", plan.getTitle(), "from", "date");

                        if (completedCount == workoutCount) {
                            ToastUtils.showToast(context.getString(R.string.plan_list_restart));
                        } else if (workoutListener != null) {
                            // isComplete is true only for past rest rows. Today's rest row reports
                            // false.
                            workoutListener.onRestClick(plan, position < completedCount);
                        }
                    }
                });
            }
        }

        /**
         * When the ad row leaves the window its children are removed, so the shared container is
         * emptied for whoever shows it next.
         */
        class AdHolder extends RecyclerView.ViewHolder {

            AdHolder(final View view) {
                super(view);

                view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        ((ViewGroup) view).removeAllViews();
                    }
                });
            }
        }

        /**
         * Restarting passes the current time twice and index 0 to the database. refresh then reads
         * index 0 back, so the restart row disappears and the first day becomes today. loadRecord
         * queries from the new startTime onward.
         */
        class RestartHolder extends RecyclerView.ViewHolder {
            RestartHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTime = System.currentTimeMillis();
                        planManager.updateWorkoutPlan(plan.getId(), startTime, startTime, 0);

                        refresh();
                    }
                });
            }
        }

    }

    public interface OnWorkoutClickListener {
        /**
         * dayPosition is the row index in the plan's id list, counting rest days.
         */
        void onWorkoutClick(TrainingPlan plan, int dayPosition);

        void onRestClick(TrainingPlan plan, boolean isComplete);
    }

    public interface OnCompletePlanListener {
        void onComplete();
    }
}
