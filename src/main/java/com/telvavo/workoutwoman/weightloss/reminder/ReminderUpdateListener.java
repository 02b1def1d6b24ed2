/*
 * Callbacks a reminder row uses to report an edited or deleted reminder to its owner.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

public interface ReminderUpdateListener {
    void onReminderUpdated(Reminder reminder);
    void onReminderDeleted(Reminder reminder);
}
