/*
 * Gives every calendar day strictly before today the CalendarPastDateStyle text appearance, so
 * today and later days are left unstyled by this decorator.
 */
package com.telvavo.workoutwoman.weightloss.calendar.decorator;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

import com.telvavo.workoutwoman.weightloss.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class PastDateDecorator implements DayViewDecorator {

    private Context context;

    public PastDateDecorator(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // 是否早于当前天
        return day.isBefore(CalendarDay.today());
    }

    @Override
    public void decorate(DayViewFacade view) {
        // A fresh span is built for each decorated day, and its style attributes are resolved
        // against the stored context.
        view.addSpan(new TextAppearanceSpan(context, R.style.CalendarPastDateStyle));
    }

}
