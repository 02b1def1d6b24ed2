/*
 * Drives MainActivity through Screens to check the food tab and the discover tab end to end
 * against the test server. The food test picks the non-vegetarian diet in the dialog that appears
 * on the first visit, reads every row of the recipe list, opens a meal screen and checks that a
 * later visit shows no new dialog. The discover test presets the water preferences, checks the
 * water card, likes a tip, steps through the tip detail screen and opens the water screen.
 * rowTexts and texts flatten the shown TextViews of each RecyclerView row into one string, and
 * both tests compare rows in that form.
 */
package com.telvavo.workoutwoman.weightloss.screens;

import static com.telvavo.workoutwoman.weightloss.screens.Screens.click;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.tap;
import static com.telvavo.workoutwoman.weightloss.screens.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.MainActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.TipsDbManager;
import com.telvavo.workoutwoman.weightloss.food.MealActivity;
import com.telvavo.workoutwoman.weightloss.food.VegetarianDialog;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.tips.TipsDetailActivity;
import com.telvavo.workoutwoman.weightloss.water.WaterActivity;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The food tab (diet choice, recipes by day, meal screen) and the discover tab (water card, tips
 * with like, tip detail).
 */
@RunWith(RobolectricTestRunner.class)
public class FoodDiscoverTest {
    /**
     * Each test instance gets its own activity stack, and constructing Screens pauses
     * choreographer frames so that runFor controls how far animations move.
     */
    private final Screens screens = new Screens();

    @Test
    public void foodTabAsksDietOnceThenShowsRecipesByDayAndMeal() throws Exception {
        MainActivity main = screens.startMain();
        click(main, R.id.main_tap_food);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VegetarianDialog);
        // Choosing the non-preference layout is expected to store non_vegetarian and to mark the
        // food tab as joined.
        tap(dialog, R.id.layout_non_preference);
        assertEquals("non_vegetarian", AppPrefs.getFoodPreference());
        assertTrue(AppPrefs.hasJoinedFood());

        // Three days from the server, each a date row and its four meals, under the cover.
        RecyclerView list = main.findViewById(R.id.rv_food);
        // The adapter is only set once the server's recipes have arrived, so this waits on the
        // looper until that happens.
        Screens.waitFor(() -> list.getAdapter() != null);
        // 1 + 3 × 5 = 16 rows: the cover row, then for each of three days one date row and four
        // meal rows.
        assertEquals(1 + 3 * 5, list.getAdapter().getItemCount());
        List<String> rows = rowTexts(list);
        // Row 0 is the cover, row 1 is the first day's date, rows 2 to 5 are its meals, and row 6
        // is the second day's date.
        assertEquals("Today", rows.get(1));
        assertEquals("Tomorrow", rows.get(6));
        // The user's choice was sent before loading: non-vegetarian lunches.
        String all = String.join("\n", rows);
        assertTrue(all.contains("Grilled Chicken Salad") && all.contains("Turkey Wrap"));
        assertFalse(all.contains("Chickpea Salad") || all.contains("Lentil Soup"));

        // The day's first meal opens the meal screen.
        list.scrollToPosition(2);
        // Scrolling only takes effect after frames run, and without them
        // findViewHolderForAdapterPosition(2) could return null.
        Screens.runFor(100);
        // The first line of the row's joined text is the meal name, which the meal screen's list
        // is expected to contain.
        String title = rows.get(2);
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layout_item).performClick());
        Activity meal = screens.followStarted();
        assertTrue(meal instanceof MealActivity);
        Screens.runFor(100);
        assertTrue(texts(meal.findViewById(R.id.recycler_view)).contains(title.split("\n")[0]));

        // A later visit asks no more.
        click(main, R.id.main_tap_me);
        click(main, R.id.main_tap_food);
        // The same dialog object is still the latest one, so the second visit created no new diet
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void discoverTabWaterCardTipsLikeAndDetail() throws Exception {
        WaterPrefs.setUnitType(WaterPrefs.UNIT_TYPE_ML);
        WaterPrefs.setReminderEnabled(true);
        WaterPrefs.setGoalWater(2000);
        WaterPrefs.setCurrentWater(1500);
        MainActivity main = screens.startMain();
        click(main, R.id.main_tap_discover);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        Screens.runFor(100);
        View water = list.findViewHolderForAdapterPosition(0).itemView;
        // 1500 of a 2000 ml goal is 75%, and the value shown is the 500 ml still to drink.
        assertEquals("75%", viewText(water, R.id.tv_water_enable_water_percent));
        assertEquals("500ml", viewText(water, R.id.tv_water_value));

        // Tips newest first: the queue has reached slot 4.
        List<String> rows = rowTexts(list);
        // Two leading rows, the water card at position 0, followed by five tips.
        assertEquals(2 + 5, rows.size());
        // Tips start at row 2, newest first: slot 4, then slot 3 in row 3.
        assertEquals(TipsDbManager.getInstance().getTip(4).getTitle(), rows.get(2).split("\n")[0]);
        assertEquals(TipsDbManager.getInstance().getTip(3).getTitle(), rows.get(3).split("\n")[0]);

        // Like is kept in the database.
        list.scrollToPosition(2);
        Screens.runFor(100);
        View liked = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_liked);
        assertTrue(liked.performClick());
        assertTrue(liked.isSelected());
        // The like is checked in the database row itself, not only in the selected state of the
        // view.
        assertEquals(1, TipsDbManager.getInstance().getTip(4).getLiked());

        // Detail with previous and next.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.performClick());
        Activity detail = screens.followStarted();
        assertTrue(detail instanceof TipsDetailActivity);
        assertEquals(TipsDbManager.getInstance().getTip(4).getTitle(), text(detail, R.id.tv_tips_title));
        // Slot 4 is the newest tip, so there is no previous one: the marker is shown and pressing
        // previous leaves the same title.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_previous_no_more).getVisibility());
        click(detail, R.id.layout_previous);
        assertEquals(TipsDbManager.getInstance().getTip(4).getTitle(), text(detail, R.id.tv_tips_title));
        // Next moves to the older tip, from slot 4 to slot 3, and previous brings back slot 4.
        click(detail, R.id.layout_next);
        assertEquals(TipsDbManager.getInstance().getTip(3).getTitle(), text(detail, R.id.tv_tips_title));
        click(detail, R.id.layout_previous);
        assertEquals(TipsDbManager.getInstance().getTip(4).getTitle(), text(detail, R.id.tv_tips_title));
        click(detail, R.id.iv_back);
        // The back button finishes the detail screen, and returnFromTop pops it and hands its
        // result back to MainActivity.
        screens.returnFromTop();

        // The water card opens the water screen.
        list.scrollToPosition(0);
        Screens.runFor(100);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());
        // The started intent is only inspected here and not followed, so WaterActivity is never
        // built.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WaterActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Each row's texts joined by new lines, row by row, scrolling the list to reach every one. */
    private static List<String> rowTexts(RecyclerView list) {
        // Each position is scrolled to and laid out before it is read, because rows off screen
        // have no view holder and would give null.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Screens.runFor(50);
            rows.add(String.join("\n", texts(list.findViewHolderForAdapterPosition(i).itemView)));
        }
        return rows;
    }

    private static String viewText(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // isShown leaves out text that is invisible, gone, or inside a hidden parent, so only what
        // the user sees is collected.
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        // Children are visited depth first in child order, so the strings come out in layout
        // order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
