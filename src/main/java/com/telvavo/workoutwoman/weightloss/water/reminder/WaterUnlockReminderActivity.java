package com.telvavo.workoutwoman.weightloss.water.reminder;

/**
 * The same water pop-up, opened when the user unlocks the phone after the water alarm fired while
 * the screen was off or locked.
 */
public class WaterUnlockReminderActivity extends WaterReminderActivity {
}
