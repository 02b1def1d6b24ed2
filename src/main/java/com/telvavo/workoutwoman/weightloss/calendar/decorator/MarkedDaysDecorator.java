/*
 * Marks a given set of calendar days by drawing a small dot span, built from a fixed colour and
 * radius, under each day's number.
 */
package com.telvavo.workoutwoman.weightloss.calendar.decorator;

import com.telvavo.workoutwoman.weightloss.calendar.span.DotSpan;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

public class MarkedDaysDecorator implements DayViewDecorator {
    private int color;
    private HashSet<CalendarDay> days;
    private int radius;

    public MarkedDaysDecorator(int color, int radius, Collection<CalendarDay> days) {
        this.color = color;
        // Copying into a HashSet makes each shouldDecorate lookup a hash check and folds duplicate
        // days together; later changes to the caller's collection don't reach this set.
        this.days = new HashSet<>(days);
        this.radius = radius;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(radius, color));
    }

}
