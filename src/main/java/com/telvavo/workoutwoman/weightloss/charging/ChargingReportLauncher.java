/*
 * Chooses which charging scene to show and starts the report screen. pickScene maps the current
 * weekday and time to a scene number from 0 to 4, the same numbers CableReportNoAdActivity
 * switches on. Some time slots are settled by a percentage roll whose chance is read from
 * ConfigManager. launch starts CableReportNoAdActivity in a new task, returning early while
 * ActiveCounter reports active and incrementing it otherwise.
 */
package com.telvavo.workoutwoman.weightloss.charging;

import android.content.Context;
import android.content.Intent;

import com.telvavo.workoutwoman.weightloss.common.ActiveCounter;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;

import net.vallara.land.config.ConfigManager;

import java.util.Calendar;

public class ChargingReportLauncher {

    public static int pickScene () {
        Calendar calendar = Calendar.getInstance ();
        int dayOfWeek = calendar.get (Calendar.DAY_OF_WEEK);
        int hour = calendar.get (Calendar.HOUR_OF_DAY);
        int minute = calendar.get (Calendar.MINUTE);

        // On weekends, 06:00 to 08:59 gives morning (0), 21:00 onward gives bed (3), and every
        // other hour rolls between tips and drink.
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            if (hour >= 6 && hour < 9) {
                return 0;
            } else if (hour >= 21) {
                return 3;
            } else {
                return pickWeekendScene ();
            }
        } else {
            if (hour >= 6 && hour < 9) {
                return 0;
            } else if (hour == 9 || hour == 10 || (hour == 11 && minute <= 30)) {
                return pickOfficeScene ();
            } else if (hour >= 14 && hour < 17) {
                return pickOfficeScene ();
            } else if (hour >= 21) {
                return 3;
            } else {
                return pickTipsScene ();
            }
        }
    }

    private static int pickOfficeScene () {
        // The office-or-drink chance is read from ConfigManager under this key path, with 50
        // passed as its first argument.
        int chance = ConfigManager.getInstance ().getInt (50, new String[] {"Application", "CableReportNoAD", "OfficeOrDrink"});
        if (rollChance (chance)) {
            return 1;
        } else {
            return 2;
        }
    }

    private static int pickTipsScene () {
        // The tips-or-drink chance comes from its own key path.
        int chance = ConfigManager.getInstance ().getInt (50, new String[] {"Application", "CableReportNoAD", "TipsOrDrink"});
        if (rollChance (chance)) {
            return 4;
        } else {
            return 2;
        }
    }

    private static int pickWeekendScene () {
        // Weekends use a separate tips-or-drink key, so they can be tuned apart from weekdays.
        int chance = ConfigManager.getInstance ().getInt (50, new String[] {"Application", "CableReportNoAD", "WeekendTipsOrDrink"});
        if (rollChance (chance)) {
            return 4;
        } else {
            return 2;
        }
    }

    private static boolean rollChance (int chance) {
        // The roll runs from 1 to 100 inclusive, because [0, 1) * 100 + 1 truncates into that
        // range. A chance of 50 passes on rolls 1 to 50, 0 never passes, and 100 or more always
        // passes.
        int roll = (int) (Math.random () * 100 + 1.0);
        return roll <= chance;
    }

    public static void launch (Context context, String sceneForFlurry) {
        // While the counter reports active, no second report is started.
        if (ActiveCounter.isActive ()) {
            return;
        }
        // The counter is raised before starting the activity, so a call arriving in between is
        // turned away.
        ActiveCounter.increment ();

        Intent intent = new Intent (context, CableReportNoAdActivity.class);
        intent.putExtra ("sceneForFlurry", sceneForFlurry);
        // NEW_TASK lets a non-activity context, such as a receiver, start the screen.
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLauncher.startActivitySafely (context, intent);
    }
}
