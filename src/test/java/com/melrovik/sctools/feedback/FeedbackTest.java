package com.melrovik.sctools.feedback;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melrovik.sctools.R;
import com.melrovik.sctools.request.FeedbackSubmitter;
import com.tormerio.app.framework.activity.FrameworkActivity;

import net.vallara.land.config.ConfigManager;
import net.vallara.uniform.KeyedApplication;
import net.vallara.uniform.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedApplication.class)
public class FeedbackTest {

    @Test
    public void feedbackTextIsSentToTheServerWhichStoresIt() throws Exception {
        Activity host = Robolectric.buildActivity(FrameworkActivity.class).setup().get();
        FeedbackSubmitter.RequestData data = new FeedbackSubmitter.RequestData.Builder()
                .setMuid("feedback-test").setBundleId(host.getPackageName()).setVersionCode(38)
                .setLocale("US").setInstallTimestamp(1).putCustomString("position", "settings").build();
        FeedbackStyle style = new FeedbackStyle("settings");
        style.setTitleText("Feedback");
        style.setToastText("Thanks for your feedback");
        String url = ConfigManager.getInstance().getString("Application", "Connection", "Domain") + "/api/feedback";
        FeedbackLauncher.startForResult(host, style, url, data, 100);
        Intent launch = shadowOf(host).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SCFeedbackActivity.class, launch).setup().get();
        EditText text = screen.findViewById(R.id.feed_back_edit_text);
        TextView send = screen.findViewById(R.id.feed_back_seed_text);

        text.setText("   ");
        assertFalse(send.isEnabled());

        final String content = "Timer sound too quiet " + System.nanoTime();
        text.setText(content);
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        final Path stored = Paths.get("stubs/server/data/state/feedback.jsonl");
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Files.exists(stored) && new String(Files.readAllBytes(stored), "UTF-8").contains(content);
            }
        });
    }
}
