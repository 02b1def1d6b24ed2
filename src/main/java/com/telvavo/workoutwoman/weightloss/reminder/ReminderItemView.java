/*
 * Shows one reminder as a row that can be expanded or collapsed. setData copies a Reminder into
 * the widgets and picks the expanded height. Every click goes through onClick to the fold, time,
 * workout, repeat or day handler. Each edit writes straight into the shared Reminder object, and
 * notifyUpdate then passes that object to the listener. Only the edit panel's height is animated,
 * and its target is unfoldHeight. Repeat days are a 7-bit mask, with bit 0 for Sunday through bit
 * 6 for Saturday, matching the order of dayViews and weekNames. setData must run before any
 * handler, because every handler dereferences reminderData.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.SingleSelectionDialog;
import com.telvavo.workoutwoman.weightloss.view.TimePickerDialog;
import com.telvavo.workoutwoman.weightloss.view.TipDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 单个提醒条目视图
 * 支持展开/折叠、编辑时间、选择workout、设置重复
 */
public class ReminderItemView extends LinearLayout implements View.OnClickListener {

    private RelativeLayout unfoldLayout;
    private RelativeLayout foldLayout;
    private TextView timeText;
    private TextView workoutNameText;
    private TextView foldWorkoutTitleText;
    private TextView repeatWeekText;
    private SwitchCompat reminderSwitch;
    private LinearLayout editLayout;
    private LinearLayout repeatLayout;
    private RelativeLayout workoutLayout;
    private LinearLayout repeatWeekLayout;
    private LinearLayout deleteLayout;
    private AppCompatImageView unfoldImage;
    private RelativeLayout toFoldLayout;
    /**
     * Day toggle views ordered Sunday to Saturday, so index i corresponds to bit i of the
     * reminder's repeat mask.
     */
    private List<View> dayViews;

    /**
     * Target pixel height of the edit panel when expanded: 151dp when the reminder repeats, which
     * leaves room for the day row, and 101dp otherwise.
     */
    private int unfoldHeight;
    /**
     * Localized day labels in the same Sunday-first order as dayViews, so refreshRepeatText can
     * index them by bit position.
     */
    private ArrayList weekNames;
    /**
     * The reminder being edited. Handlers change it in place and pass this same instance to the
     * listener, so the caller sees every change on its own object.
     */
    private Reminder reminderData;
    private Context context;
    private ReminderUpdateListener updateListener;

    public ReminderItemView(Context context) {
        super(context);
        this.context = context;
        initViews(context);

        // Built Sunday first so that weekNames.get(i) names the day for mask bit i.
        weekNames = new ArrayList();
        weekNames.add(context.getString(R.string.reminder_repeat_sun_text));
        weekNames.add(context.getString(R.string.reminder_repeat_mon_text));
        weekNames.add(context.getString(R.string.reminder_repeat_tue_text));
        weekNames.add(context.getString(R.string.reminder_repeat_wed_text));
        weekNames.add(context.getString(R.string.reminder_repeat_thu_text));
        weekNames.add(context.getString(R.string.reminder_repeat_fri_text));
        weekNames.add(context.getString(R.string.reminder_repeat_sat_text));
    }

    private void initViews(Context context) {
        // White is the collapsed look; setUnfoldStyle and setFoldState switch to gray while
        // expanded.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.theme_bg_white));
        LayoutInflater.from(context).inflate(R.layout.reminder_view_layout, this);
        timeText = (TextView) findViewById(R.id.reminder_item_time);
        reminderSwitch = (SwitchCompat) findViewById(R.id.reminder_switch);
        foldLayout = (RelativeLayout) findViewById(R.id.reminder_fold_layout);
        workoutNameText = (TextView) findViewById(R.id.reminder_workout_name);
        repeatWeekText = (TextView) findViewById(R.id.reminder_repeat_week_text);
        unfoldImage = (AppCompatImageView) findViewById(R.id.reminder_unfold_img);
        editLayout = (LinearLayout) findViewById(R.id.reminder_edit_layout);
        repeatLayout = (LinearLayout) findViewById(R.id.reminder_repeat_layout);
        repeatWeekLayout = (LinearLayout) findViewById(R.id.repeat_week_layout);

        dayViews = new ArrayList<View>();
        dayViews.add(findViewById(R.id.reminder_repeat_sun));
        dayViews.add(findViewById(R.id.reminder_repeat_mon));
        dayViews.add(findViewById(R.id.reminder_repeat_tue));
        dayViews.add(findViewById(R.id.reminder_repeat_wed));
        dayViews.add(findViewById(R.id.reminder_repeat_thu));
        dayViews.add(findViewById(R.id.reminder_repeat_fri));
        dayViews.add(findViewById(R.id.reminder_repeat_sat));

        workoutLayout = (RelativeLayout) findViewById(R.id.reminder_workout_layout);
        foldWorkoutTitleText = (TextView) findViewById(R.id.fold_workout_title_text);
        deleteLayout = (LinearLayout) findViewById(R.id.reminder_delete_layout);
        unfoldLayout = (RelativeLayout) findViewById(R.id.reminder_unfold_layout);
        toFoldLayout = (RelativeLayout) findViewById(R.id.reminder_to_fold_layout);

        CommonUtils.tintSwitch(reminderSwitch);

        // setData assigns reminderData before it calls setChecked, because setChecked fires this
        // listener when the state changes and the listener dereferences reminderData. Binding data
        // can therefore also send an update notification.
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ReminderItemView.this.reminderData.setEnabled(isChecked);
                notifyUpdate();
            }
        });

        timeText.setOnClickListener(this);
        foldLayout.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);
        workoutLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        toFoldLayout.setOnClickListener(this);

        // All seven day views share onClick and are told apart there by view id.
        for (View dayView : dayViews) {
            dayView.setOnClickListener(this);
        }

        // The row starts collapsed, with a zero-height edit panel, until setData or a fold toggle
        // gives it a height.
        editLayout.getLayoutParams().height = 0;
    }

    /**
     * Binds a reminder to the row without animation, so a reused row shows its expanded state,
     * time, workout, repeat flag and days at once.
     */
    public void setData(Reminder item) {
        reminderData = item;
        reminderSwitch.setChecked(item.isEnabled());
        // Shows the hour and minute of the next trigger time computed by the reminder.
        timeText.setText(CommonUtils.formatDate(item.nextTriggerMillis(), "HH:mm"));

        // The reminder's title holds a workout id, and the name for display is looked up from it;
        // both the expanded and collapsed labels show it.
        String workoutName = ReminderScheduler.getWorkoutNameById(item.getTitle());
        workoutNameText.setText(workoutName);
        foldWorkoutTitleText.setText(workoutName);

        // The height must be chosen before setUnfoldStyle, which applies it to the edit panel when
        // the row is expanded.
        if (item.isRepeating()) {
            unfoldHeight = CommonUtils.dpToPx(151.0f);
            repeatWeekLayout.setVisibility(VISIBLE);
        } else {
            unfoldHeight = CommonUtils.dpToPx(101.0f);
            repeatWeekLayout.setVisibility(GONE);
        }

        setUnfoldStyle(item.isSelected());
        repeatLayout.setSelected(item.isRepeating());
        refreshDaySelection();
        refreshRepeatText();
    }

    /**
     * Sets the expanded or collapsed look at once, with no animation, using the current
     * unfoldHeight; setData uses it when binding.
     */
    private void setUnfoldStyle(boolean isUnfolded) {
        if (isUnfolded) {
            foldLayout.setVisibility(GONE);
            unfoldLayout.setVisibility(VISIBLE);
            editLayout.getLayoutParams().height = unfoldHeight;
        } else {
            foldLayout.setVisibility(VISIBLE);
            unfoldLayout.setVisibility(GONE);
            editLayout.getLayoutParams().height = 0;
        }

        // Sets the changed params back on the view so the new height is picked up in the next
        // layout pass.
        editLayout.setLayoutParams(editLayout.getLayoutParams());
        setBackgroundColor(ContextCompat.getColor(getContext(),
                isUnfolded ? R.color.reminder_item_bg_gray : R.color.theme_bg_white));
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the collapsed header passes true, which marks the reminder selected, shows
            // the expanded layout and animates the panel from 0 up to unfoldHeight.
            case R.id.reminder_fold_layout:
                setFoldState(true);
                break;
            case R.id.reminder_workout_layout:
                showWorkoutPicker();
                break;
            case R.id.reminder_delete_layout:
                // Deletion happens only after the user confirms. The view does not remove itself;
                // the listener gets the reminder and removes it.
                TipDialog dialog = new TipDialog(getContext(),
                        getContext().getString(R.string.dialog_tips_title),
                        getContext().getString(R.string.dialog_tips_content),
                        new TipDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if (updateListener != null) {
                                    updateListener.onReminderDeleted(reminderData);
                                }
                            }
                        });
                dialog.show();
                break;
            // Passing false collapses the row, animating the panel back to zero height.
            case R.id.reminder_to_fold_layout:
                setFoldState(false);
                break;
            case R.id.reminder_item_time:
                showTimePicker();
                break;
            case R.id.reminder_repeat_layout:
                toggleRepeatEnabled();
                break;
            // Each day passes its view and its bit value 1 << index: Sunday 1, Monday 2, and so on
            // up to Saturday 64, so all seven days together make 127.
            case R.id.reminder_repeat_sun:
                toggleRepeatDay(dayViews.get(0), 1);
                break;
            case R.id.reminder_repeat_mon:
                toggleRepeatDay(dayViews.get(1), 2);
                break;
            case R.id.reminder_repeat_tue:
                toggleRepeatDay(dayViews.get(2), 4);
                break;
            case R.id.reminder_repeat_wed:
                toggleRepeatDay(dayViews.get(3), 8);
                break;
            case R.id.reminder_repeat_thu:
                toggleRepeatDay(dayViews.get(4), 16);
                break;
            case R.id.reminder_repeat_fri:
                toggleRepeatDay(dayViews.get(5), 32);
                break;
            case R.id.reminder_repeat_sat:
                toggleRepeatDay(dayViews.get(6), 64);
                break;
        }
    }

    /**
     * true means expanded: the reminder is marked selected, the layouts swap at once, and the
     * height change is animated over 300 ms.
     */
    private void setFoldState(boolean isFolded) {
        reminderData.setSelected(isFolded);
        if (isFolded) {
            foldLayout.setVisibility(GONE);
            unfoldLayout.setVisibility(VISIBLE);
        } else {
            foldLayout.setVisibility(VISIBLE);
            unfoldLayout.setVisibility(GONE);
            // The summary is rebuilt only on collapse, because day toggles made while expanded do
            // not update it.
            refreshRepeatText();
        }
        animateFold(isFolded);
        setBackgroundColor(ContextCompat.getColor(getContext(),
                isFolded ? R.color.reminder_item_bg_gray : R.color.theme_bg_white));
    }

    /**
     * Builds the repeat summary. Mask 0 shows Today or Tomorrow, based on the next trigger time.
     * Mask 127 shows the every-day text. Any other mask lists the set days. For example, mask 34
     * (bits 1 and 5) gives Monday and Friday, joined by the localized comma.
     */
    private void refreshRepeatText() {
        int repeatMask = reminderData.getRepeatMask();
        String repeatDisplay;
        if (repeatMask != 0) {
            if (repeatMask != 127) {
                String selectedDays = "";
                for (int i = 0; i < 7; i++) {
                    if ((reminderData.getRepeatMask() >> i & 1) == 1) {
                        selectedDays = selectedDays + weekNames.get(i) + context.getString(R.string.common_string_comma);
                    }
                }
                // Removes the last character, which trims the separator added after the final day.
                repeatDisplay = selectedDays.substring(0, selectedDays.length() - 1);
            } else {
                repeatDisplay = getContext().getString(R.string.reminder_repeat_everyday);
            }
        } else {
            // A one-off reminder is labelled by whether its next trigger falls on the current day.
            boolean isToday = CommonUtils.isSameDay(reminderData.nextTriggerMillis());
            repeatDisplay = getContext().getString(isToday ? R.string.reminder_repeat_today : R.string.reminder_repeat_tomorrow);
        }
        repeatWeekText.setText(repeatDisplay);
    }

    /**
     * Turning repeat on selects all days (127), and turning it off clears the mask to 0. The panel
     * height changes at once, without animation, and the parent is asked to lay out again so the
     * rows below it move.
     */
    private void toggleRepeatEnabled() {
        if (reminderData.isRepeating()) {
            reminderData.setRepeatMask(0);
            repeatLayout.setSelected(false);
            repeatWeekLayout.setVisibility(GONE);
            unfoldHeight = CommonUtils.dpToPx(101.0f);
        } else {
            reminderData.setRepeatMask(127);
            repeatLayout.setSelected(true);
            repeatWeekLayout.setVisibility(VISIBLE);
            unfoldHeight = CommonUtils.dpToPx(151.0f);
        }
        refreshDaySelection();
        editLayout.getLayoutParams().height = unfoldHeight;
        editLayout.setLayoutParams(editLayout.getLayoutParams());
        getParent().requestLayout();
        notifyUpdate();
    }

    /**
     * Reads the day's current bit, then flips both the view's selected state and the mask bit to
     * match. The summary text is not refreshed until the row collapses.
     */
    private void toggleRepeatDay(View dayView, int dayBit) {
        boolean isSelected = reminderData.isRepeatDay(dayBit);
        dayView.setSelected(!isSelected);
        reminderData.setRepeatDay(dayBit, !isSelected);
        notifyUpdate();
    }

    /**
     * View i is selected when bit i of the mask is set; for example, mask 5 selects Sunday and
     * Tuesday.
     */
    private void refreshDaySelection() {
        for (int i = 0; i < dayViews.size(); i++) {
            View dayView = dayViews.get(i);
            int shifted = reminderData.getRepeatMask() >> i;
            dayView.setSelected((shifted & 1) == 1);
        }
    }

    /**
     * Animates from 0 up to unfoldHeight, or back down, whatever the current height is. Each frame
     * sets the panel height and asks the parent to lay out again, so neighbouring rows follow the
     * change.
     */
    private void animateFold(boolean isFolded) {
        ValueAnimator animator;
        if (isFolded) {
            animator = ValueAnimator.ofInt(0, unfoldHeight);
        } else {
            animator = ValueAnimator.ofInt(unfoldHeight, 0);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                editLayout.getLayoutParams().height = ((Integer) animation.getAnimatedValue()).intValue();
                editLayout.setLayoutParams(editLayout.getLayoutParams());
                getParent().requestLayout();
            }
        });
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * The picker starts at the local hour and minute of the next trigger time.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(reminderData.nextTriggerMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.TimeSetListener() {
            @Override
            public void onTimeSet(int selectedHour, int selectedMinute) {
                reminderData.setTime(selectedHour, selectedMinute);
                // The label is refreshed from nextTriggerMillis after setTime, so it shows the
                // time as the reminder computes it.
                timeText.setText(CommonUtils.formatDate(reminderData.nextTriggerMillis(), "HH:mm"));
                notifyUpdate();
            }
        }, hour, minute);
        dialog.show();
    }

    /**
     * Options come from getWorkoutNameList, while the chosen index is turned into an id through
     * getUsedWorkoutNames. The stored title therefore depends on both lists sharing the same
     * order.
     */
    private void showWorkoutPicker() {
        List<String> options = ReminderScheduler.getWorkoutNameList();
        String currentTitle = ReminderScheduler.getWorkoutNameById(reminderData.getTitle());
        int initialIndex = 0;
        if (currentTitle != null && !currentTitle.isEmpty()) {
            // indexOf returns the position of the current name within the options.
            initialIndex = options.indexOf(currentTitle);
        }
        SingleSelectionDialog dialog = new SingleSelectionDialog(getContext(), options,
                new SingleSelectionDialog.SelectionListener() {
                    @Override
                    public void onSelected(int index, String value) {
                        workoutNameText.setText(value);
                        foldWorkoutTitleText.setText(value);
                        // getOrNull is given the id list and the chosen index. When it yields null
                        // or an empty id, only the labels change, and the reminder and listener
                        // are left as they were.
                        String workoutId = CommonUtils.getOrNull(ReminderScheduler.getUsedWorkoutNames(), index);
                        if (workoutId != null && !workoutId.isEmpty()) {
                            reminderData.setTitle(workoutId);
                            notifyUpdate();
                        }
                    }
                });
        dialog.setSelectedIndex(initialIndex);
        dialog.show();
    }

    /**
     * All edits pass through here. With no listener set, changes stay only in the shared
     * reminderData object.
     */
    private void notifyUpdate() {
        if (updateListener != null) {
            updateListener.onReminderUpdated(reminderData);
        }
    }

    public void setOnReminderUpdateListener(ReminderUpdateListener listener) {
        updateListener = listener;
    }
}
