/*
 * Puts a TodayLabelSpan under the current day, and today is looked up fresh on each check rather
 * than fixed when the decorator is built.
 */
package com.telvavo.workoutwoman.weightloss.calendar.decorator;

import android.content.Context;

import com.telvavo.workoutwoman.weightloss.calendar.span.TodayLabelSpan;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class TodayDecorator implements DayViewDecorator {

    private Context context;

    public TodayDecorator(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Calling CalendarDay.today on each check means a decorator that outlives midnight follows
        // the new date.
        return day.equals(CalendarDay.today());
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new TodayLabelSpan(context));
    }

}
