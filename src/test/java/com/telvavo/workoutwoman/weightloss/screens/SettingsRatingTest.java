/*
 * Drives the settings screen and the rating dialog under Robolectric through a Screens helper. The
 * helper starts MainActivity, follows each started intent and keeps a stack of activity
 * controllers. The settings test reaches settings from the Me tab and checks each row: the unit
 * picker changes AppPrefs, rating shows a RatingDialog, and feedback, contact and the two web
 * pages start their activities with the expected data. The rating tests bring up the dialog after
 * a completed workout, on the second day after launch, and through direct showRating calls. They
 * then check when showing is refused and where a high or low star rating leads.
 */
package com.telvavo.workoutwoman.weightloss.screens;

import static com.telvavo.workoutwoman.weightloss.screens.Screens.click;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.pick;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.tap;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrovik.sctools.feedback.SCFeedbackActivity;
import com.telvavo.workoutwoman.weightloss.CompletedActivity;
import com.telvavo.workoutwoman.weightloss.CustomWebActivity;
import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.SettingsActivity;
import com.telvavo.workoutwoman.weightloss.fragment.MeFragment;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.view.RatingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Settings rows and the rating dialog: after a workout, on the second day, from settings, and where
 * high and low ratings lead.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRatingTest {
    /**
     * A new Screens for each test method, since JUnit makes a new instance per test; its stack
     * holds MainActivity at index 0 and, after openSettings, settings at index 1.
     */
    private final Screens screens = new Screens();

    /**
     * Taps the Me tab, then the settings icon, and follows the intent that was started; the
     * instanceof check fails the test at once if that intent leads anywhere but SettingsActivity.
     */
    private Activity openSettings() throws Exception {
        MainActivity main = screens.startMain();
        click(main, R.id.main_tap_me);
        click(main, R.id.setting_image_view);
        Activity settings = screens.followStarted();
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    @Test
    public void settingsRowsDoWhatTheySay() throws Exception {
        // Starting in imperial makes the row read lbs, ft first, so the picker's choice at index 1
        // can be seen switching the unit to metric.
        AppPrefs.setImperial(true);
        Activity settings = openSettings();
        assertEquals("Version 1.3.8", text(settings, R.id.tv_current_version));
        assertEquals("lbs, ft", text(settings, R.id.settings_unit_text));

        click(settings, R.id.layout_imperial);
        pick(R.id.number_picker_dialog, 1);
        assertFalse(AppPrefs.isImperial());
        // Pausing and resuming the settings controller at stack index 1 lets its onResume redraw
        // the unit row from the new AppPrefs value before the text is read again.
        screens.stack.get(1).pause().resume();
        assertEquals("kg, cm", text(settings, R.id.settings_unit_text));

        click(settings, R.id.layout_rating);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        // Closes the dialog so it does not sit over the rows clicked next.
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_rating_close_layout);

        click(settings, R.id.layout_feedback);
        // getNextStartedActivity takes the intent off the queue, so each row's check reads the
        // activity that this row's click started.
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(SCFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("http://localhost:8765/api/feedback", feedback.getStringExtra("connection_url"));

        click(settings, R.id.layout_contact);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        // Privacy policy and terms of use are the server's pages.
        int[] rows = {R.id.layout_private_policy, R.id.layout_terms};
        // titles[i] and pages[i] belong to rows[i]; the three arrays must stay the same length and
        // in the same order.
        String[] titles = {"Privacy Policy", "Terms of Use"};
        String[] pages = {"privacy.html", "terms.html"};
        // Each pass opens the web screen, checks its title and the URL its WebView last loaded,
        // then presses back and pops it with returnFromTop, so settings is on top again for the
        // next row.
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            Activity web = screens.followStarted();
            assertTrue(web instanceof CustomWebActivity);
            assertEquals(titles[i], text(web, R.id.custom_web_title));
            assertEquals("http://localhost:8765/pages/" + pages[i],
                    shadowOf((WebView) web.findViewById(R.id.custom_web_view)).getLastLoadedUrl());
            click(web, R.id.tool_bar_back);
            screens.returnFromTop();
        }
    }

    @Test
    public void ratingAfterWorkoutOpensOverMeTab() throws Exception {
        MainActivity main = screens.startMain();
        // The training screen opens the completed screen; its OK goes back to the tabs.
        shadowOf(main).clearNextStartedActivities();
        // CompletedActivity is built directly with workout id w1, as the training screen would
        // start it, and its OK tap is expected to start MainActivity.
        Activity completed = Robolectric.buildActivity(CompletedActivity.class,
                new Intent(main, CompletedActivity.class).putExtra("intent_key_workout_id", "w1")).setup().get();
        click(completed, R.id.complete_ok);
        Intent back = shadowOf(completed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // With SINGLE_TOP the existing MainActivity takes the intent instead of a new instance;
        // the test mimics this by handing it to the controller at stack index 0 through newIntent.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        screens.stack.get(0).newIntent(back);
        // Idling the looper runs the posted work that switches to the Me tab and shows the dialog.
        Screens.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MeFragment);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // This showing after a workout is the first one counted.
        assertEquals(1, AppPrefs.getRatingCount());
    }

    @Test
    public void ratingOnTheSecondDayAfterSplash() throws Exception {
        // Marks the user registered so that the launcher start goes through the splash to the
        // tabs.
        AppPrefs.setNewUserRegistered(true);
        // Gives any MediaPlayer data source a 1000 ms duration and no preparation delay, so
        // players created on the start path can prepare and complete under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The session start has stamped the install time; make it two days earlier.
        AppPrefs.setInstallTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // Polls at most 100 times. Each pass advances the main looper by 100 ms of fake time and
        // sleeps 20 ms of real time so work on other threads can post back. The loop stops as soon
        // as a RatingDialog is the latest dialog, after at most 100 × 100 ms = 10 s of looper
        // time.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof RatingDialog); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        // Checks that the main layout with its fragment container is set up under the dialog.
        assertNotNull(main.get().findViewById(R.id.fragment_container));
    }

    @Test
    public void ratingConditions() throws Exception {
        Activity main = screens.startMain();
        // From settings it always shows; after training only until clicked or shown 3 times.
        assertTrue(RatingDialog.showRating(main, false, "settings"));
        // The first three calls show the dialog, the one from settings included, so the fourth,
        // from a workout, is refused, while the settings call after it still shows.
        assertTrue(RatingDialog.showRating(main, true, "workout"));
        assertTrue(RatingDialog.showRating(main, true, "workout"));
        assertFalse(RatingDialog.showRating(main, true, "workout"));
        assertTrue(RatingDialog.showRating(main, false, "settings"));
        // The application context is not an Activity, so showRating returns false.
        assertFalse(RatingDialog.showRating(RuntimeEnvironment.getApplication(), false, "settings"));
        main.finish();
        // Once the activity is finishing, even a settings request is refused.
        assertFalse(RatingDialog.showRating(main, false, "settings"));
    }

    @Test
    public void highRatingLeadsToStoreLowRatingToFeedback() throws Exception {
        Activity main = screens.startMain();
        // Drops intents queued by the main start so that the next one read is the store intent.
        shadowOf(main).clearNextStartedActivities();
        // Four stars: a continue button, which opens the store and marks the rating done.
        RatingDialog.showRating(main, true, "workout");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Index 3 is the fourth star.
        rate(dialog, 3);
        // A four-star rating keeps the dialog open and waits for the continue tap.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_continue_text).getVisibility());
        // Choosing stars alone does not set the clicked flag; the continue tap does.
        assertFalse(AppPrefs.isRatingClicked());
        tap(dialog, R.id.dialog_rating_continue_text);
        assertTrue(AppPrefs.isRatingClicked());
        assertEquals("market://details?id=com.telvavo.workoutwoman.weightloss",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Once the rating is marked clicked, requests after a workout are refused.
        assertFalse(RatingDialog.showRating(main, true, "workout"));

        // Two stars: the feedback screen, and the dialog closes.
        AppPrefs.setRatingClicked(false);
        RatingDialog.showRating(main, false, "settings");
        dialog = ShadowDialog.getLatestDialog();
        // Index 1 is the second star; a low rating closes the dialog, marks the rating done and
        // starts feedback, with no continue step.
        rate(dialog, 1);
        assertFalse(dialog.isShowing());
        assertTrue(AppPrefs.isRatingClicked());
        assertEquals(SCFeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits out the stars' intro, taps the star at index and waits for its animation. */
    private static void rate(Dialog dialog, int index) {
        // Advances 3000 ms so the stars' intro has run before the tap.
        Screens.runFor(3000);
        ViewGroup bar = dialog.findViewById(R.id.dialog_rating_rating_bar_view);
        // The stars are the bar's children in order, so index picks the star; performClick returns
        // true only when a click listener handled it.
        assertTrue(bar.getChildAt(index).performClick());
        // The 2000 ms that follow let the star animation end before the caller checks the dialog.
        Screens.runFor(2000);
    }

}
