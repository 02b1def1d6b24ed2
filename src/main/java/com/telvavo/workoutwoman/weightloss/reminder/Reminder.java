/*
 * Models one reminder: an id, a title, a trigger time in milliseconds, a bitmask of repeat days,
 * an enabled flag and a priority, plus a selected flag used only for list display.
 * nextTriggerMillis moves the stored time onto today's date, keeping the time of day, and pushes
 * it one day ahead if that moment has already passed. The result is written back into timeMillis.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

import android.app.AlarmManager;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.Calendar;

public class Reminder {

  private int id;
  private String title;
  private long timeMillis;
  private int repeatMask;
  private boolean enabled;
  private int priority;
  /**
   * UI state only; it plays no part in scheduling.
   */
  private boolean selected = false;

  /**
   * Day labels in Sunday-first order.
   */
  public static int[] dayTextIds = {
      R.string.reminder_repeat_sun_text,
      R.string.reminder_repeat_mon_text,
      R.string.reminder_repeat_tue_text,
      R.string.reminder_repeat_wed_text,
      R.string.reminder_repeat_thu_text,
      R.string.reminder_repeat_fri_text,
      R.string.reminder_repeat_sat_text
  };

  public Reminder(int id, String title, long timeMillis, int repeatMask, boolean enabled) {
    // Priority defaults to 0.
    this(id, title, timeMillis, repeatMask, enabled, 0);
  }

  public Reminder(String title, long timeMillis, int repeatMask, boolean enabled) {
    // Reminder does not override hashCode, so this id comes from Object.hashCode and changes from
    // run to run. Priority stays 0.
    this.id = hashCode();
    this.title = title;
    this.timeMillis = timeMillis;
    this.repeatMask = repeatMask;
    this.enabled = enabled;
  }

  public Reminder(int id, String title, long timeMillis, int repeatMask, boolean enabled,
      int priority) {
    this.id = id;
    this.title = title;
    this.timeMillis = timeMillis;
    this.repeatMask = repeatMask;
    this.enabled = enabled;
    this.priority = priority;
  }

  public int getId() {
    return id;
  }

  /**
   * Keeps hour, minute and second from triggerMillis, swaps in today's year, month and day, and
   * zeroes the milliseconds, all in the default time zone.
   */
  private long withTodayDate(long triggerMillis) {
    Calendar curlTime = Calendar.getInstance();
    int year = curlTime.get(Calendar.YEAR);
    int month = curlTime.get(Calendar.MONTH);
    int dayOfMonth = curlTime.get(Calendar.DAY_OF_MONTH);

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(triggerMillis);
    cal.set(year, month, dayOfMonth, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND));
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  /**
   * Changes the stored time. Example: a time stored for 07:30 yesterday, read at 09:00, becomes
   * today at 07:30, which has passed, so it becomes tomorrow at 07:30. A time exactly equal to now
   * stays today.
   */
  public long nextTriggerMillis() {
    timeMillis = withTodayDate(timeMillis);
    if (timeMillis < System.currentTimeMillis()) {
      timeMillis += AlarmManager.INTERVAL_DAY;
    }
    return timeMillis;
  }

  public void setTimeMillis(long timeMillis) {
    this.timeMillis = timeMillis;
  }

  public void setTime(int hour, int minute) {
    long t = CommonUtils.dateAtTime(hour, minute).getTime();
    // A time already past is moved on by one day, so the stored time is always now or later.
    if (t < System.currentTimeMillis()) {
      t += AlarmManager.INTERVAL_DAY;
    }
    this.timeMillis = t;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getRepeatMask() {
    return repeatMask;
  }

  public void setRepeatMask(int repeatMask) {
    this.repeatMask = repeatMask;
  }

  /**
   * Example: setting mask 0b100 on 0b011 gives 0b111, and clearing it again gives 0b011.
   */
  public void setRepeatDay(int mask, boolean set) {
    if (set) {
      repeatMask |= mask;
    } else {
      repeatMask &= ~mask;
    }
  }

  public boolean isRepeating() {
    // A negative mask, with the sign bit set, counts as not repeating.
    return repeatMask > 0;
  }

  public boolean isRepeatDay(int mask) {
    return (mask & repeatMask) != 0;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
