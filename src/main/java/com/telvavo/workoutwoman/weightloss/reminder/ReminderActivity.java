/*
 * Lists all reminders from ReminderScheduler and lets the user add and delete them. The adapter is
 * handed the same list object, so every change to reminders here must be followed by the matching
 * adapter notify call. An intent extra can pick one reminder to mark selected and scroll to. New
 * reminders come from a time picker, are inserted in time-of-day order and are enabled through
 * ReminderScheduler. Row callbacks either reschedule a reminder or delete it.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.TimePickerDialog;

import java.util.Calendar;
import java.util.List;

public class ReminderActivity extends BaseActivity implements View.OnClickListener,
    ReminderUpdateListener {

  private List<Reminder> reminders;
  private View emptyView;
  private RecyclerView recyclerView;
  private ReminderAdapter adapter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reminder);
    reminders = ReminderScheduler.getAllReminders();
    applyStatusBarStyle();
  }

  /**
   * Wires the toolbar, the add button and the list. It must run after reminders is loaded, because
   * the adapter keeps that list.
   */
  private void applyStatusBarStyle() {
    findViewById(R.id.tool_bar_back).setOnClickListener(this);
    findViewById(R.id.view_float_add).setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new ReminderAdapter(this, reminders);
    adapter.setUpdateListener(this);
    recyclerView.setAdapter(adapter);

    // -1 means no reminder to open. Otherwise the first reminder with a matching id is marked
    // selected and scrolled to the top.
    int id = getIntent().getIntExtra("id_of_reminder_item_to_edit", -1);
    if (id != -1) {
      for (int i = 0; i < reminders.size(); i++) {
        Reminder reminder = reminders.get(i);
        if (id == reminder.getId()) {
          reminder.setSelected(true);
          adapter.notifyItemChanged(i);
          ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
          break;
        }
      }
    }

    emptyView = findViewById(R.id.layout_no_reminder);
    // Only reflects the initial size; later changes update it in showAddDialog and
    // onReminderDeleted.
    emptyView.setVisibility(reminders.size() == 0 ? View.VISIBLE : View.GONE);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tool_bar_back:
        finish();
        break;
      case R.id.view_float_add:
        showAddDialog();
        break;
      default:
        break;
    }
  }

  private void showAddDialog() {
    new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {
      @Override public void onTimeSet(int hourOfDay, int minute) {
        Reminder reminder =
            new Reminder(ReminderScheduler.getRandomWorkoutName(),
                CommonUtils.dateAtTime(hourOfDay, minute).getTime(), 127, true);
        reminder.setSelected(true);

        // Checked before the insert, since the list is no longer empty afterwards.
        if (reminders.isEmpty()) {
          emptyView.setVisibility(View.GONE);
        }
        // The list must grow before notifyItemInserted, or the adapter's count and the
        // notification would disagree.
        int position = insertSorted(reminder);
        ReminderScheduler.setReminderEnabled(reminder, true);
        adapter.notifyItemInserted(position);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
      }
    }, currentHour(), currentMinute()).show();
  }

  private int currentHour() {
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  private int currentMinute() {
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.MINUTE);
  }

  /** Milliseconds since the start of the day for the given time. */
  private long timeOfDayMillis(long triggerMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(triggerMillis);
    // Example: 07:30:15.250 gives ((7 * 60 + 30) * 60 + 15) * 1000 + 250 = 27015250. The largest
    // value, 86399999, fits in an int.
    return ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60 + calendar
        .get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
  }

  @Override public void onReminderUpdated(Reminder reminder) {
    // Reminder declares no equals, so contains matches only this same object.
    if (reminders.contains(reminder)) {
      ReminderScheduler.setReminderEnabled(reminder, true);
    }
  }

  @Override public void onReminderDeleted(Reminder reminder) {
    if (reminders.contains(reminder)) {
      // The index is taken before removal so notifyItemRemoved gets the old position.
      int index = reminders.indexOf(reminder);
      reminders.remove(reminder);
      ReminderScheduler.deleteReminder(reminder);
      adapter.notifyItemRemoved(index);
    }

    // Checked even when the reminder was not found in the list.
    if (reminders.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  private int insertSorted(Reminder reminder) {
    // Calling nextTriggerMillis also updates timeMillis on every reminder it touches. Only the
    // time of day is compared, not the date.
    long timeOfDayMillis = timeOfDayMillis(reminder.nextTriggerMillis());
    int index = -1;
    for (int i = 0; i < reminders.size(); i++) {
      Reminder r = reminders.get(i);
      long time = timeOfDayMillis(r.nextTriggerMillis());
      // Strictly later, so equal times go after existing ones. Example: with 06:00 and 08:00 in
      // the list, a new 07:00 lands at index 1.
      if (time > timeOfDayMillis) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      index = reminders.size();
    }
    reminders.add(index, reminder);
    return index;
  }
}
