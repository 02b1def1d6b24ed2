/*
 * Shows the daily recipe notification when a breakfast or lunch alarm fires. onReceive checks the
 * food push switch and whether the user has joined food. It then schedules the next alarm of the
 * same kind, holds the broadcast open with goAsync, and starts an asynchronous recipe load. The
 * load callback releases the held broadcast, picks a meal from the first daily recipe, and builds
 * a notification whose tap opens MealActivity on top of MainActivity. A failed or empty load is
 * retried through a Handler three minutes later, and the failure counter stops the retries. The
 * meal, recipe type and context are kept in fields because the callback and the retry run after
 * onReceive has returned.
 */
package com.telvavo.workoutwoman.weightloss.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.food.MealActivity;
import com.telvavo.workoutwoman.weightloss.food.bean.DailyRecipe;
import com.telvavo.workoutwoman.weightloss.food.bean.Meal;
import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;
import com.telvavo.workoutwoman.weightloss.food.cache.RecipeRepository;
import com.telvavo.workoutwoman.weightloss.food.cache.ResultCallback;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.tormerio.app.analytics.AnalyticsFacade;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

public class RecipeNotificationReceiver extends BroadcastReceiver {

    private static final String logTag = RecipeNotificationReceiver.class.getSimpleName();
    private Meal meal;
    private int recipeType;
    private Context context;

    /**
     * Counts failed or empty loads for this receiver instance; loadRecipeData stops once it
     * reaches 2.
     */
    private int failCount = 0;
    /**
     * Keeps the process alive while the first load runs after onReceive has returned.
     */
    private PendingResult pendingResult;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the receiver.
     */
    private Handler handler = new Handler();
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            loadRecipeData();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(logTag, hashCode() + "onReceive");
        if (!NotificationHelper.isFoodPushEnabled()) {
            return;
        }
        if (!AppPrefs.hasJoinedFood()) {
            return;
        }

        this.context = context;
        // 0 means breakfast; any other value is treated as lunch for the alarm, the meal index and
        // the analytics label.
        recipeType = intent.getIntExtra("recipe_type", 0);

        // The next alarm is scheduled before the load, so it is set up even when the load fails or
        // no notification is shown.
        if (recipeType == 0) {
            AlarmScheduler.scheduleBreakfastNotification(AppContextHolder.getInstance().getContext());
        } else {
            AlarmScheduler.scheduleLunchNotification(AppContextHolder.getInstance().getContext());
        }

        // goAsync must be called inside onReceive; its result is finished in the first load
        // callback.
        pendingResult = goAsync();
        loadRecipeData();
    }

    private void loadRecipeData() {
        // Worked trace: the first load fails and failCount becomes 1, so a retry is posted. The
        // retry fails and failCount becomes 2, so another retry is posted. When that one runs
        // three minutes later it returns here at once. At most two loads are made.
        if (failCount >= 2) {
            return;
        }

        RecipeRepository.getInstance().loadRecipes(new ResultCallback<RecipeData>() {
            @Override
            public void onResult(boolean success, RecipeData data) {
                // The broadcast is held for the first load only; a retry three minutes later
                // would run past the broadcast's time limit.
                if (pendingResult != null) {
                    pendingResult.finish();
                    pendingResult = null;
                }
                if (success) {
                    // A successful load with no data or no daily recipes counts as a failure and
                    // is retried.
                    if (data == null || data.getDailyRecipeList() == null || data.getDailyRecipeList().size() <= 0) {
                        scheduleRetry();
                        return;
                    }
                    Logger.debug(logTag, hashCode() + "getRecipeData success");
                    DailyRecipe dailyRecipe = data.getDailyRecipeList().get(0);
                    // Breakfast takes meal index 0 and lunch takes index 2, so a lunch
                    // notification needs at least three meals in the first daily recipe.
                    meal = dailyRecipe.getMealList().get(recipeType == 0 ? 0 : 2);
                    showRecipeNotification();
                } else {
                    scheduleRetry();
                }
            }
        });

    }

    // Retries loading after three minutes
    private void scheduleRetry() {
        failCount++;
        Logger.debug(logTag, hashCode() + "getRecipeData failed : failCount " + failCount);
        // 180000 ms is three minutes. The same runnable instance is posted each time.
        handler.postDelayed(retryRunnable, 180000L);
    }

    private void showRecipeNotification() {
        PendingIntent pendingIntent = buildPendingIntent();

        if (pendingIntent == null) {
            return;
        }

        final String PUSH_KEY = "recipe_push";
        // The id is a fixed string hash, so each new recipe notification replaces the previous one
        // instead of stacking.
        int notificationId = PUSH_KEY.hashCode();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_recipe_id")
                .setSmallIcon(R.drawable.icon_push_small_fire)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setAutoCancel(true)
                .setOngoing(false);
        builder.setContent(buildRemoteViews());
        builder.setShowWhen(false);
        // 3 combines DEFAULT_SOUND (1) and DEFAULT_VIBRATE (2).
        builder.setDefaults(3);

        Logger.debug(logTag, hashCode() + "doShow : notification show");
        AnalyticsFacade.logEvent("Push_FoodNotification_Show", "Detail", recipeType == 0 ? "breakfast" : "lunch");
        NotificationHelper.notifySafely(notificationId, builder.build());
        // Raises the launcher badge count by one for each recipe notification shown.
        CommonUtils.updateBadgeCount(AppContextHolder.getInstance().getContext(), 1);
    }

    private RemoteViews buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_recipe_notification);
        // Reads the meal chosen in the load callback, so this must run after meal is set.
        remoteViews.setTextViewText(R.id.tv_title, meal.getTitle());
        remoteViews.setTextViewText(R.id.tv_subtitle, meal.getSubTitle());
        return remoteViews;
    }

    private PendingIntent buildPendingIntent() {
        Intent contentIntent1 = new Intent(context, MainActivity.class);
        contentIntent1.putExtra("start_source", 18);
        contentIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The back stack puts MainActivity under MealActivity, so pressing back from the meal
        // screen returns to the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(contentIntent1);

        Intent contentIntent2 = new Intent(context, MealActivity.class);
        contentIntent2.putExtra("intent_key_meal", meal);
        contentIntent2.putExtra("start_source", 19);
        contentIntent2.putExtra("recipe_type", recipeType);
        stackBuilder.addNextIntent(contentIntent2);

        // Request code 1 with FLAG_UPDATE_CURRENT means each recipe push reuses one PendingIntent
        // and replaces its extras, such as the meal and recipe type.
        return stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
