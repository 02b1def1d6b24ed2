/*
 * Lists today's drinking records and lets the user edit or delete each one, keeping the database,
 * the running total in WaterPrefs and the goal line in step. onCreate wires the views and the
 * adapter, shows the next reminder time, then loads today's records from DrinkingRecordDbManager
 * into the list the adapter reads. A row's menu button opens a FloatWindow whose choice leads to
 * editRecord or deleteRecord. Both write the change to the database, adjust the current total by
 * the change in display units and redraw the goal text.
 */
package com.telvavo.workoutwoman.weightloss.water;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.DrinkingRecordDbManager;
import com.telvavo.workoutwoman.weightloss.model.WaterEntry;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.ViewFinder;
import com.telvavo.workoutwoman.weightloss.view.FloatWindow;
import com.telvavo.workoutwoman.weightloss.water.dialog.EditWaterRecordDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaterRecordActivity extends BaseActivity {
    /**
     * Today's records, shared by the adapter, which reads it for count and binding, and by
     * deleteRecord, which removes from it. It is assigned in onCreate after the adapter is already
     * attached.
     */
    private List<WaterEntry> records;
    /**
     * Y of the last ACTION_DOWN on the handle view, compared on ACTION_UP to detect a downward
     * swipe.
     */
    private float touchDownY;
    private RecordAdapter adapter;
    private TextView nextTimeText;
    private TextView goalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_record);
        // Enter animation: this screen slides up while the previous one stays still; finish plays
        // the reverse.
        overridePendingTransition(R.anim.anim_push_up_in, R.anim.anim_no_change);
        // Must run before updateNextTimeText and updateGoalText, because it looks up the text
        // views they write to.
        applyStatusBarStyle();
        updateNextTimeText();
        // Loads the records for the current day; getItemCount reads records, so it must be set
        // before the list first asks for its count.
        records = DrinkingRecordDbManager.getInstance().queryDrinkingRecords(new Date(System.currentTimeMillis()));
        updateGoalText();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the screen slides down as it closes.
        overridePendingTransition(R.anim.anim_no_change, R.anim.anim_push_up_out);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void applyStatusBarStyle() {
        // A downward swipe on the handle view closes the screen
        findViewById(R.id.view_down).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP: {
                        // A larger Y means the finger ended lower than it started, so any downward
                        // movement, however small, closes the screen.
                        if (touchDownY < event.getY()) {
                            WaterRecordActivity.this.finish();
                        }
                        break;
                    }
                }
                // Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
                return true;
            }
        });
        nextTimeText = ViewFinder.findView(this, R.id.view_water_record_nexttime_value);
        goalText = ViewFinder.findView(this, R.id.water_record_goal);
        adapter = new RecordAdapter();
        // The listener hands the clicked row view and its record to showItemMenu.
        adapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, WaterEntry entry) {
                showItemMenu(view, entry);
            }
        });
        RecyclerView listView = ViewFinder.findView(this, R.id.water_record_recyclerview);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }

    /**
     * Shows an edit/delete popup next to the row; the order of the items in strings must match the
     * indices 0 and 1 checked in the click listener.
     */
    private void showItemMenu(final View view, final WaterEntry entry) {
        List<Object> strings = new ArrayList<>();
        strings.add(getString(R.string.float_item_edit));
        strings.add(getString(R.string.float_item_del));

        int[] pos = new int[2];
        // Window coordinates of the row: its top, pos[1], and three quarters of its width are
        // passed as the popup margins.
        view.getLocationInWindow(pos);
        new FloatWindow.FloatWindowBuilder().setContext(view.getContext())
                .setMargins(pos[1], 3 * view.getWidth() / 4)
                .setCancelable(true)
                .setItemClickListener(new FloatWindow.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int which) {
                        // which is the index into strings: 0 edits and 1 deletes; any other index
                        // does nothing.
                        if (which == 0) {
                            editRecord(entry);
                        } else if (which == 1) {
                            deleteRecord(entry);
                        }
                    }
                }).setDismissListener(new FloatWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                view.setSelected(false);
            }
        }).setItems(strings).build()
                .show();
        // Marks the row selected while the popup is open; the dismiss listener clears it again.
        view.setSelected(true);
    }

    /**
     * Opens a dialog prefilled with the record's time and displayed amount and, on confirm,
     * overwrites the entry in place and saves it.
     */
    private void editRecord(final WaterEntry entry) {
        // Records are stored in millilitres; the dialog, the offset and today's total work in the
        // display unit, so the stored amount is converted for them.
        EditWaterRecordDialog dialog = new EditWaterRecordDialog(this, entry.getTimestamp(), entry.getDisplayAmount());
        dialog.setListener(new EditWaterRecordDialog.OnRecordEditListener() {
            @Override
            public void onRecordEdited(long time, int quantity) {
                // Change in display units, taken before the entry is overwritten; for example, a
                // record shown as 8 and edited to 10 gives an offset of +2.
                int offset = quantity - entry.getDisplayAmount();
                entry.setTimestamp(time);
                // With unit 0 (ounces) the picked quantity is converted to millilitres before it is
                // stored; with other units it is stored as picked.
                if (WaterPrefs.getUnitType() == 0) {
                    entry.setAmount(Math.round(WaterPrefs.ozToMl((float) quantity)));
                } else {
                    entry.setAmount(Math.round(quantity));
                }
                // Saves the same entry object that sits in records, so the list shows the new
                // values after notifyDataSetChanged without reloading.
                DrinkingRecordDbManager.getInstance().addDrinkingRecord(entry);
                adapter.notifyDataSetChanged();
                // Today's total is adjusted by the difference rather than recomputed from the
                // records.
                WaterPrefs.setCurrentWater(WaterPrefs.getCurrentWater() + offset);
                updateGoalText();
                Toast.makeText(WaterRecordActivity.this, getString(R.string.water_tip_edit_record), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    private void deleteRecord(WaterEntry entry) {
        // A record no longer in the list is ignored, so its amount is not subtracted from the
        // total a second time.
        if (records.contains(entry)) {
            records.remove(entry);
            adapter.notifyDataSetChanged();
            DrinkingRecordDbManager.getInstance().deleteDrinkingRecord(entry);
            // Subtracts the record's amount in display units, the same unit editRecord uses for
            // its offset.
            WaterPrefs.setCurrentWater(WaterPrefs.getCurrentWater() - entry.getDisplayAmount());
            updateGoalText();
            Toast.makeText(this, getString(R.string.water_tip_delete_record), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateNextTimeText() {
        long time = WaterPrefs.getNextReminderMillis();
        // The next reminder time is read as milliseconds and shown as 24-hour hours and minutes.
        nextTimeText.setText(CommonUtils.formatDate(time, "HH:mm"));
    }

    private void updateGoalText() {
        float goal = WaterPrefs.getGoalWater();
        float current = WaterPrefs.getCurrentWater();
        // Caps the shown amount at the maximum, so a total above it is displayed as the maximum.
        if (current > WaterPrefs.getMaxWaterAmount()) {
            current = WaterPrefs.getMaxWaterAmount();
        }

        // Ounces (unit 0) get one decimal and other units none; for example, 12.34 shows as "12.3"
        // in ounces, and 1250 stays "1250" in millilitres.
        DecimalFormat f = new DecimalFormat(WaterPrefs.getUnitType() == 0 ? "0.0" : "0");
        String numText = f.format(current);
        String targetText = f.format(goal);
        // The resource string takes the current amount and then the goal as its two format
        // arguments.
        String html = String.format(getString(R.string.water_record_goal), numText, targetText);
        // Finds the first occurrence of the current amount's text in the line; if the goal has the
        // same text and appears first, the goal is coloured instead. When the text is not found,
        // the span starts at 0 and covers the first numText.length() characters.
        int index = html.indexOf(String.valueOf(numText));
        if (index < 0) {
            index = 0;
        }
        int endIndex = index + String.valueOf(numText).length();

        // Highlight the current amount inside the goal text
        SpannableString s = new SpannableString(html);
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_blue)), index, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        goalText.setText(s);
    }

    private interface OnItemClickListener {
        void onItemClick(View view, WaterEntry record);
    }

    /**
     * Binds records to rows and forwards menu-button clicks to the listener set in
     * applyStatusBarStyle.
     */
    private class RecordAdapter extends RecyclerView.Adapter {
        private OnItemClickListener listener;

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_water_record_item, parent, false);
            return new RecordViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            RecordViewHolder vh = (RecordViewHolder) holder;
            vh.bind(records.get(position));
            vh.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the whole row view rather than the menu button, so the popup is
                        // positioned from the row.
                        listener.onItemClick(holder.itemView, records.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }

    /**
     * Holds one row's quantity, time and menu views, looked up once per inflated row.
     */
    private class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView quantityText;
        TextView timeText;
        View menuView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            quantityText = itemView.findViewById(R.id.record_item_quantity);
            timeText = itemView.findViewById(R.id.record_item_time);
            menuView = itemView.findViewById(R.id.record_item_menu);
        }

        public void bind(WaterEntry entry) {
            // The stored millilitres are shown in the current unit, followed by its name.
            quantityText.setText(String.format(getString(R.string.format_int_capacity), entry.getDisplayAmount(), WaterPrefs.getUnitName(WaterRecordActivity.this)));
            // The record's timestamp is shown as 24-hour hours and minutes.
            timeText.setText(CommonUtils.formatDate(entry.getTimestamp(), "HH:mm"));
        }
    }
}
