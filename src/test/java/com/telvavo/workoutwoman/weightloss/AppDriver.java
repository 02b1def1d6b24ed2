package com.telvavo.workoutwoman.weightloss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part the way AppLauncher does: starts the activities the app starts, destroys
 * the finished ones and lets the clock run (the media player plays any media as a one-second clip).
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    public AppDriver() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The launcher icon's intent. */
    public Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < running.size(); i++) {
            if (running.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                // CLEAR_TOP finishes the activities above an existing one; SINGLE_TOP hands it the intent.
                boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                for (int j = singleTop ? i + 1 : i; j < running.size(); j++) {
                    running.get(j).get().finish();
                }
                if (singleTop) {
                    running.get(i).newIntent(intent);
                    return running.get(i).get();
                }
                break;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            running.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the clock run in 100 ms steps, giving the app's threads real time to answer. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    /** Runs until the condition holds, at most 20 s of the app's clock. */
    public void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("timed out on " + top(), condition.getAsBoolean());
    }

    /** The home key: every running activity is paused and stopped. */
    public void background() {
        for (ActivityController<? extends Activity> controller : running) {
            controller.pause().stop();
            stopped.add(controller);
        }
    }

    /** Destroys every running activity, so the framework's session counts start level in the next test. */
    public void destroyAll() {
        for (ActivityController<? extends Activity> controller : running) {
            (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
        }
        running.clear();
    }

    /** A configuration change such as rotation: the top activity is made again from its saved state. */
    public Activity recreateTop() {
        return running.get(running.size() - 1).recreate().get();
    }

    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
            }
        }
    }
}
