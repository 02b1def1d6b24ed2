package com.tormerio.app.push;

import android.content.Intent;
import android.os.Looper;

import com.tormerio.app.push.impl.FcmFirebaseMessagingService;
import com.tormerio.app.push.impl.PushDispatcher;
import com.tormerio.common.data.PushMessage;
import com.tormerio.common.event.PushListener;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.uniform.KeyedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class PushTest {

    @Test
    public void tokenAndMessageReachPushListeners() {
        final List<String> received = new ArrayList<>();
        PushListener listener = new PushListener() {
            @Override
            public void onReceive(String name, PushMessage message) {
                received.add(name + " " + message.getString("Title") + " " + message.getString("tip_id"));
            }
        };
        PushManager.addListener(PushDispatcher.NOTIFICATION_DEVICETOKEN_RECEIVED, listener);
        PushManager.addListener(PushDispatcher.NOTIFICATION_MESSAGE_RECEIVED, listener);

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "abc"));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("tip_id", "7").putExtra("gcm.notification.title", "Stay hydrated"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fcm:abc", HyperDataStore.createStore("framework_push").getString("hs.app.push.device_token", ""));
        assertEquals(2, received.size());
        assertEquals(PushDispatcher.NOTIFICATION_DEVICETOKEN_RECEIVED + " null null", received.get(0));
        assertEquals(PushDispatcher.NOTIFICATION_MESSAGE_RECEIVED + " Stay hydrated 7", received.get(1));
    }

    private static void deliver(Intent intent) {
        Robolectric.buildService(FcmFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
