package com.telvavo.workoutwoman.weightloss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The program's start under Robolectric, doing the device's part only: the manifest's application
 * (MyApplication) is created by Robolectric, then the launcher activity is resolved from
 * ACTION_MAIN / CATEGORY_LAUNCHER and started; activities the app starts are started in turn and
 * finished ones destroyed, while the clock runs for a while (splash video and time). The media
 * player of this "device" plays any media as a one-second clip. Prints the activity on top and the
 * visible texts (also to target/screen.txt) and saves target/screen.png. With -Dlauncher.registered=true
 * the user has registered before.
 * Not a test: run it with start.sh (it starts stubs/server first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final long RUN_MILLIS = Long.getLong("launcher.millis", 10000);

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        if (Boolean.getBoolean("launcher.registered")) {
            // A user who has been through registration: the splash leads to the plan tab.
            AppPrefs.setNewUserRegistered(true);
        }
        driver.launch();
        driver.run(RUN_MILLIS);
        show(driver.top());
    }

    private void show(Activity top) throws Exception {
        new File("target").mkdirs();
        PrintStream out = new PrintStream(new FileOutputStream("target/screen.txt"), true);
        StringBuilder text = new StringBuilder("On top: " + top.getClass().getName() + "\n");
        View decor = top.getWindow().getDecorView();
        collectTexts(decor, text);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        text.append("Screenshot: target/screen.png (" + decor.getWidth() + "x" + decor.getHeight() + ")\n");
        out.print(text);
        out.close();
        System.out.print(text);
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
