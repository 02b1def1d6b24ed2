/*
 * Turns a day's Task list into RecyclerView rows: a title row, a dividing line, then each record
 * followed by its own dividing line. The row kind is stored per item and its enum ordinal serves
 * as the view type, which onCreateViewHolder maps back to one of three layouts. Only record rows
 * are bound; their text is filled once CalendarDataLoader returns the workout title on the main
 * thread, and a tap goes to the OnRecordClickListener set by the host.
 */
package com.telvavo.workoutwoman.weightloss.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.calendar.CalendarDataLoader.OnWorkoutNameListener;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TrainingRecordAdapter extends RecyclerView.Adapter {
    /**
     * Cleared and refilled by populateItems; indexes in it are the adapter positions.
     */
    private List<ListItem> items = new ArrayList<>();
    private OnRecordClickListener recordClickListener;

    public enum ItemType {
        TITLE,
        DIVIDING_LINE,
        TRAINING_RECORD
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                        int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Compares against ordinals, matching what getItemViewType returns.
        if (viewType == ItemType.TITLE.ordinal()) {
            return new TitleViewHolder(inflater.inflate(R.layout.layout_calendar_trainingrecord_list_title, parent, false));
        } else if (viewType == ItemType.DIVIDING_LINE.ordinal()) {
            return new DividingLineViewHolder(inflater.inflate(R.layout.layout_calendar_trainingrecord_list_dividingline, parent, false));
        } else if (viewType == ItemType.TRAINING_RECORD.ordinal()) {
            return new TrainingRecordViewHolder(inflater.inflate(R.layout.layout_calendar_trainingrecord_list_trainingrecord, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Title and divider rows carry no data and need no binding.
        if (getItemViewType(position) == ItemType.TRAINING_RECORD.ordinal()) {
            final Task task = (Task) items.get(position).data;
            ((TrainingRecordViewHolder) holder).bind(task);
            // The listener is set again on every bind, so a recycled view reports the task it now
            // shows rather than an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != recordClickListener) {
                        recordClickListener.onRecordClick(holder.itemView, task);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return null == items ? -1 : items.get(position).type.ordinal();
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View v) {
            super(v);
        }
    }

    private class DividingLineViewHolder extends RecyclerView.ViewHolder {
        public DividingLineViewHolder(View v) {
            super(v);
        }
    }

    private class TrainingRecordViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView startTimeView;
        private TextView durationView;
        private TextView caloriesView;
        private Context context;
        /**
         * Last task passed to bind; lets a late name reply for an earlier task be ignored after
         * the holder is recycled.
         */
        private Task boundTask;

        public TrainingRecordViewHolder(View v) {
            super(v);
            context = v.getContext();
            nameView = (TextView) v.findViewById(R.id.workout_name);
            startTimeView = (TextView) v.findViewById(R.id.training_starttime);
            durationView = (TextView) v.findViewById(R.id.training_duration);
            caloriesView = (TextView) v.findViewById(R.id.training_cal);
        }

        public void bind(final Task task) {
            // The name loads asynchronously, so a reply is ignored unless this holder still
            // shows the task it was requested for.
            boundTask = task;
            CalendarDataLoader.getInstance().loadWorkoutName(task.getName(), new OnWorkoutNameListener() {
                @Override
                public void onNameLoaded(String name) {
                    // When no title is found, the name is cleared and the other fields are still set.
                    if (task != boundTask) {
                        return;
                    }
                    nameView.setText(null != name ? name : "");
                    // All fields are set only when the name arrives, so until then the row keeps
                    // whatever text the layout or an earlier bind left.
                    startTimeView.setText(CommonUtils.formatDate(task.getCreatedAt(), "HH:mm"));
                    durationView.setText(CommonUtils.formatElapsedTimeSeconds(task.getEndTime()));
                    // The task's count fills the training_calories format string.
                    caloriesView.setText(String.format(context.getString(R.string.training_calories), task.getCount()));
                }
            });
        }
    }

    public class ListItem {
        ItemType type;
        Object data;

        public ListItem(ItemType type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Rebuilds all rows and redraws the whole list; no per-item change notices are sent.
     */
    public void setRecords(List<Task> records) {
        populateItems(records);
        notifyDataSetChanged();
    }

    public void setOnRecordClickListener(OnRecordClickListener l) {
        recordClickListener = l;
    }

    public interface OnRecordClickListener {
        void onRecordClick(View view, Task task);
    }

    // A title row, then each record followed by a dividing line
    private void populateItems(List<Task> records) {
        // Example: two tasks give six items, with the title at 0, dividers at 1, 3 and 5, and
        // records at 2 and 4. An empty list leaves only the title and one divider.
        items.clear();
        items.add(new ListItem(ItemType.TITLE, null));
        items.add(new ListItem(ItemType.DIVIDING_LINE, null));
        for (Task task : records) {
            items.add(new ListItem(ItemType.TRAINING_RECORD, task));
            items.add(new ListItem(ItemType.DIVIDING_LINE, null));
        }
    }

}
