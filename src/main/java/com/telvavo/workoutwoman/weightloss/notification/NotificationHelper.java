/*
 * Static helpers for the system notification manager. They create the app's notification channels,
 * post and cancel notifications while swallowing any exception, and read push switches from
 * ConfigManager. The channel ids created here ("channel_workout_id", "channel_recipe_id", and
 * others) must match the ids the receivers pass to their notification builders. The config lookups
 * fall into two groups: the water and food push switches, which pass false as their first
 * argument, and the per-type ongoing flags, which pass true.
 */
package com.telvavo.workoutwoman.weightloss.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.config.ConfigManager;
import net.vallara.land.utils.Logger;

public class NotificationHelper {

    private static final String logTag = "a";

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Oreo on. Below that the method does nothing, and builders there
        // ignore the channel id they are given.
        if (CommonUtils.isOreoOrLater) {
            NotificationChannel workoutChannel = new NotificationChannel("channel_workout_id",
                    context.getString(R.string.notification_channel_workout_name),
                    NotificationManager.IMPORTANCE_HIGH);
            // Each channel is registered as soon as it is built. The workout, tips and recipe
            // channels use high importance.
            getNotificationManager().createNotificationChannel(workoutChannel);

            NotificationChannel tipsChannel = new NotificationChannel("channel_tips_id",
                    context.getString(R.string.notification_channel_tips_name),
                    NotificationManager.IMPORTANCE_HIGH);
            getNotificationManager().createNotificationChannel(tipsChannel);

            NotificationChannel recipeChannel = new NotificationChannel("channel_recipe_id",
                    context.getString(R.string.notification_channel_food_name),
                    NotificationManager.IMPORTANCE_HIGH);
            getNotificationManager().createNotificationChannel(recipeChannel);

            // Water reminders get a quieter channel: default importance, with lights, vibration
            // and sound all switched off on the channel itself.
            NotificationChannel waterChannel = new NotificationChannel("channel_water_id",
                    context.getString(R.string.notification_channel_water_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            waterChannel.enableLights(false);
            waterChannel.enableVibration(false);
            waterChannel.setVibrationPattern(new long[]{0});
            waterChannel.setSound(null, null);
            getNotificationManager().createNotificationChannel(waterChannel);
        }
    }

    public static NotificationManager getNotificationManager() {
        // The manager is looked up through the application context held by AppContextHolder on
        // every call, so callers need no Context of their own.
        return (NotificationManager) AppContextHolder.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void notifySafely(int id, Notification notification) {
        // This repeats the lookup in getNotificationManager rather than calling it.
        final NotificationManager manager = (NotificationManager) AppContextHolder.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Logger.debug(logTag, "notifySafely() : id = " + id);
            manager.notify(id, notification);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void cancelSafely(int id) {
        final NotificationManager manager = (NotificationManager) AppContextHolder.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Logger.debug(logTag, "cancelSafely() : id = " + id);
            // A missing id is passed to cancel as is; any exception is printed and ignored, as in
            // notifySafely.
            manager.cancel(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAllSafely() {
        final NotificationManager manager = (NotificationManager) AppContextHolder.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Logger.debug(logTag, "cancelAllSafely()");
            manager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a type number to its ongoing flag: 2 default, 3 supplement, 5 wake-up, 6 tips. Every
     * other value, such as reminder type 4 for custom reminders, falls through to the user flag.
     */
    public static boolean isOngoingEnabled(int notificationId) {
        switch (notificationId) {
            case 2:
                return isDefaultOngoingEnabled();
            case 3:
                return isSupplementOngoingEnabled();
            case 5:
                return isWakeUpOngoingEnabled();
            case 6:
                return isTipsOngoingEnabled();
            default:
                return isUserOngoingEnabled();
        }
    }

    public static boolean isWaterPushEnabled() {
        // The config path is the four keys Application, Push, Water, Enable.
        // RecipeNotificationReceiver checks the food switch below in the same way before showing
        // anything.
        return ConfigManager.getInstance().getBoolean(false,
                new String[]{"Application", "Push", "Water", "Enable"});
    }

    public static boolean isFoodPushEnabled() {
        return ConfigManager.getInstance().getBoolean(false,
                new String[]{"Application", "Push", "Food", "Enable"});
    }

    private static boolean isDefaultOngoingEnabled() {
        // Each ongoing flag reads Application/Push/<type>/Ongoing with true as the first argument,
        // unlike the enable switches above.
        return ConfigManager.getInstance().getBoolean(true,
                new String[]{"Application", "Push", "Default", "Ongoing"});
    }

    private static boolean isSupplementOngoingEnabled() {
        return ConfigManager.getInstance().getBoolean(true,
                new String[]{"Application", "Push", "Supplement", "Ongoing"});
    }

    private static boolean isUserOngoingEnabled() {
        return ConfigManager.getInstance().getBoolean(true,
                new String[]{"Application", "Push", "User", "Ongoing"});
    }

    private static boolean isWakeUpOngoingEnabled() {
        return ConfigManager.getInstance().getBoolean(true,
                new String[]{"Application", "Push", "WakeUp", "Ongoing"});
    }

    private static boolean isTipsOngoingEnabled() {
        return ConfigManager.getInstance().getBoolean(true,
                new String[]{"Application", "Push", "Tips", "Ongoing"});
    }
}
