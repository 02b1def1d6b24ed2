/*
 * Hands the calendar the same selection-selector drawable for every day, so each day cell uses it
 * as its selection background.
 */
package com.telvavo.workoutwoman.weightloss.calendar.decorator;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telvavo.workoutwoman.weightloss.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class SelectorDecorator implements DayViewDecorator {

    private final Drawable selectionDrawable;
    private Context context;

    public SelectorDecorator(Context context) {
        this.context = context;
        // The drawable is loaded once at construction, and that single instance is passed to every
        // day view.
        selectionDrawable = context.getResources().getDrawable(R.drawable.icon_selection_selector);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(selectionDrawable);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Always true, so the selector applies to every day the calendar shows.
        return true;
    }
}
