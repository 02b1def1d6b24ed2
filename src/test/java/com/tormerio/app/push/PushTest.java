/*
 * Drives a push token and a message through the service the manifest registers for the messaging
 * event. It then checks the three places they must land: the framework_push store holds the token
 * with an "fcm:" prefix, the two PushManager listeners receive the token and then the message, and
 * the test server keeps a user update carrying the token. Both intents are delivered by building
 * the service with Robolectric and calling startCommand.
 */
package com.tormerio.app.push;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.telvavo.workoutwoman.weightloss.notification.FCMNotificationService;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.tormerio.app.push.impl.PushDispatcher;
import com.tormerio.common.data.PushMessage;
import com.tormerio.common.event.PushListener;

import net.vallara.hyperdata.HyperDataStore;
import net.vallara.uniform.MainLooper;
import net.vallara.uniform.ServerFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void tokenAndMessageReachPushListenersAndTheTokenIsSentWithTheUserUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        PushListener listener = new PushListener() {
            @Override
            public void onReceive(String name, PushMessage message) {
                // The token notification carries no Title or tip_id, so it is recorded as "name
                // null null"; the message's fields come from the intent extras.
                received.add(name + " " + message.getString("Title") + " " + message.getString("tip_id"));
            }
        };
        PushManager.addListener(PushDispatcher.NOTIFICATION_DEVICETOKEN_RECEIVED, listener);
        PushManager.addListener(PushDispatcher.NOTIFICATION_MESSAGE_RECEIVED, listener);
        // FCM delivers to the one service the manifest registers for MESSAGING_EVENT.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Checking the count first means services.get(0) picks the only match.
        assertEquals(1, services.size());
        // The class is loaded by the name the manifest declares, so the test delivers to whatever
        // is registered, and then confirms that it is the app's service.
        Class<? extends Service> service = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        assertEquals(FCMNotificationService.class, service);
        // A fresh token on each run keeps the server-side check below from matching a token left
        // by an earlier run.
        String token = "token-" + System.nanoTime();

        deliver(service, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        deliver(service, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("tip_id", "7").putExtra("gcm.notification.title", "Stay hydrated"));
        // Listeners are called through the main looper, so it is drained before received is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // For example, a token "token-42" is stored as "fcm:token-42".
        assertEquals("fcm:" + token, HyperDataStore.createStore("framework_push").getString("hs.app.push.device_token", ""));
        assertEquals(2, received.size());
        assertEquals(PushDispatcher.NOTIFICATION_DEVICETOKEN_RECEIVED + " null null", received.get(0));
        assertEquals(PushDispatcher.NOTIFICATION_MESSAGE_RECEIVED + " Stay hydrated 7", received.get(1));
        // MyApplication's token listener sends a user update; the server keeps it per user.
        final Path update = ServerFiles.state("users/" + CommonUtils.getDeviceUuid().replaceAll("[^A-Za-z0-9_-]", "_") + "/update.json");
        // The update is matched as a raw JSON fragment, so the key and value must appear without
        // spaces around the colon.
        final String sent = "\"notify_token\":\"" + token + "\"";
        // The user update goes out over the network after the token arrives, so the test polls
        // until the server's file contains it.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Files.exists(update) && new String(Files.readAllBytes(update), "UTF-8").contains(sent);
            }
        });
    }

    private static void deliver(Class<? extends Service> service, Intent intent) {
        // Each delivery builds a new service instance; create() runs onCreate, and startCommand(0,
        // 1) passes the intent with flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }
}
