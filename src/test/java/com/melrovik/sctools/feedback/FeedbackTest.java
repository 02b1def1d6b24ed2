/*
 * Drives feedback end to end under Robolectric: opens settings, taps the feedback row, starts the
 * feedback screen from the intent settings fired, checks the send control follows whether the text
 * is blank, then sends and waits for the text to reach the server's stored file. The nano-time
 * suffix makes the content unique, so an entry left by an earlier run cannot satisfy the final
 * check.
 */
package com.melrovik.sctools.feedback;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melrovik.sctools.R;
import com.telvavo.workoutwoman.weightloss.SettingsActivity;

import net.vallara.uniform.MainLooper;
import net.vallara.uniform.ServerFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackFromSettingsIsSentToTheServerWhichStoresIt() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(com.telvavo.workoutwoman.weightloss.R.id.layout_feedback).performClick();
        // Robolectric records the started intent instead of launching it, so the feedback activity
        // is built from that intent by hand.
        Intent launch = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SCFeedbackActivity.class, launch).setup().get();
        EditText text = screen.findViewById(R.id.feed_back_edit_text);
        TextView send = screen.findViewById(R.id.feed_back_seed_text);

        // Whitespace alone counts as empty, so send must stay disabled.
        text.setText("   ");
        assertFalse(send.isEnabled());

        final String content = "Timer sound too quiet " + System.nanoTime();
        text.setText(content);
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(settings.getString(com.telvavo.workoutwoman.weightloss.R.string.rating_thanks_for_your_feedback),
                ShadowToast.getTextOfLatestToast());

        final Path stored = ServerFiles.state("feedback.jsonl");
        // Polls with the main looper running, so queued callbacks can finish before the stored
        // file is checked.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Files.exists(stored) && new String(Files.readAllBytes(stored), "UTF-8").contains(content);
            }
        });
    }
}
