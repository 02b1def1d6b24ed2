/*
 * Keeps a ring of tip slots, queueSize entries long, whose front and rear indices live in
 * preferences; the tip content sits in TipsDbManager, looked up by slot. pushNextTip advances the
 * ring, marks that a new tip exists, reads the tip at the rear slot and posts it as a custom
 * notification that opens MainActivity. getTips reads the slots now in the ring for the detail
 * screen. Front and rear are shared by all these static methods, and each read goes back to
 * preferences.
 */
package com.telvavo.workoutwoman.weightloss.tips;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.TipsDbManager;
import com.telvavo.workoutwoman.weightloss.notification.NotificationHelper;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import net.vallara.land.preference.PreferenceHelper;
import net.vallara.land.utils.Logger;

public class TipsHelper {

    // Tips are kept as a circular queue of indices stored in preferences.
    public static int queueSize = 60;

    public static void setHasNew(boolean hasNew) {
        PreferenceHelper.getInstance().putBoolean("tip_has_new", hasNew);
    }

    public static int getQueueFront() {
        return PreferenceHelper.getInstance().getInt("tip_queue_front", 0);
    }

    public static void setQueueFront(int front) {
        PreferenceHelper.getInstance().putInt("tip_queue_front", front);
    }

    public static int getQueueRear() {
        // With no stored values, front is 0 and rear is 4, so the ring starts as slots 0 to 4
        // rather than empty. It counts as empty only when front and rear are both -1.
        return PreferenceHelper.getInstance().getInt("tip_queue_rear", 4);
    }

    public static void setQueueRear(int rear) {
        PreferenceHelper.getInstance().putInt("tip_queue_rear", rear);
    }

    public static boolean isQueueEmpty() {
        return getQueueFront() == -1 && getQueueRear() == -1;
    }

    public static boolean isQueueFull() {
        // Full when the slot after rear is front, e.g. front 0 and rear 59 with size 60, since (59
        // + 1) % 60 = 0.
        return (getQueueRear() + 1) % queueSize == getQueueFront();
    }

    public static void advanceQueue() {
        if (isQueueEmpty()) {
            setQueueFront(0);
            setQueueRear(0);
        } else if (isQueueFull()) {
            setQueueFront((getQueueFront() + 1) % queueSize);
            setQueueRear((getQueueRear() + 1) % queueSize);
        } else {
            setQueueRear(getQueueRear() + 1);
        }
    }

    public static void saveTip(TipBean tip) {
        TipsDbManager.getInstance().saveTip(tip);
    }

    public static TipBean getLatestTip() {
        // Rear is the slot advanceQueue last moved to, so this reads the newest tip. The result
        // may be null, which pushNextTip checks.
        return TipsDbManager.getInstance().getTip(getQueueRear());
    }

    public static List<TipBean> getTips() {
        List<TipBean> tips = new ArrayList<>();
        if (isQueueEmpty()) {
            return tips;
        }
        if (isQueueFull()) {
            // When full, slots 0 to rear are added first, then front to the last slot; e.g. front
            // 1 and rear 0 give slot 0 followed by slots 1 to 59.
            tips.addAll(TipsDbManager.getInstance().getTipRange(0, getQueueRear(), true));
            tips.addAll(TipsDbManager.getInstance().getTipRange(getQueueFront(), queueSize - 1, true));
        } else {
            // When not full, reads slots 0 to rear; with the default rear of 4 that is five slots.
            tips.addAll(TipsDbManager.getInstance().getTipRange(0, getQueueRear(), true));
        }
        return tips;
    }

    public static void pushNextTip(Context context) {
        // The ring advances and the new flag is set before the lookup, even when no tip is stored
        // for the new rear slot and no notification follows.
        advanceQueue();
        setHasNew(true);
        TipBean curTip = TipsHelper.getLatestTip();
        if (curTip == null) {
            return;
        }

        showNotification(context, curTip);
    }

    private static void showNotification(Context context, TipBean tip) {
        // The tip's hashCode is both the notification id and the pending intent request code.
        // Posting with an id already in use replaces that notification instead of adding a second
        // one.
        final int notificationNum = tip.hashCode();
        PendingIntent pendingIntent = buildContentIntent(context, notificationNum, tip);
        if (pendingIntent == null) {
            return;
        }

        int pushIcon = R.drawable.icon_push_small_fire;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_tips_id")
                .setSmallIcon(pushIcon)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setAutoCancel(true)
                .setOngoing(NotificationHelper.isOngoingEnabled(6));
        RemoteViews views = buildRemoteViews(context, tip);
        builder.setContent(views);
        builder.setShowWhen(false);
        builder.setDefaults(3);
        if (CommonUtils.isLollipopOrLater) {
            builder.setColor(0xFFEE4A5D);
        }

        Logger.debug("TipsHelper", "   doShow : notification show");
        NotificationHelper.notifySafely(notificationNum, builder.build());
        CommonUtils.updateBadgeCount(context, 1);
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Push_Tips_Show", "title", tip.getTitle());
        com.tormerio.app.analytics.AnalyticsFacade.logEventWithParams("Push", "Tips", "Show", null, null, null, null);
        Bundle params = new Bundle();
        params.putString("title", tip.getTitle());
        FirebaseAnalytics.getInstance(context).logEvent("Push_Tips_Show", params);
    }

    private static PendingIntent buildContentIntent(Context context, int notificationNum, TipBean tip) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("start_source", 12);
        intent.putExtra("intent_key_tip_title", tip.getTitle());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so the tip title passed to MainActivity is the latest one.
        return stackBuilder.getPendingIntent(notificationNum, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static RemoteViews buildRemoteViews(Context context, TipBean tip) {
        int iconId = R.drawable.icon_push_large;
        String langCode = CommonUtils.getLanguageCode(context);
        // Spanish gets a separate large icon; every other language code uses the default.
        if (TextUtils.equals(langCode, "es")) {
            iconId = R.drawable.icon_push_large_es;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_reminder);
        views.setImageViewResource(R.id.iv_notification_icon, iconId);
        views.setTextViewText(R.id.tv_notification_title, tip.getTitle());
        views.setTextViewText(R.id.tv_notification_body, tip.getContent());
        views.setTextViewText(R.id.tv_notification_btn, context.getString(R.string.tips_view));
        return views;
    }
}
