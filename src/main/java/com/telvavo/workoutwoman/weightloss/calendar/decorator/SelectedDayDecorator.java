/*
 * Restyles the text of a single selected day with CalendarSelectionDateStyle; the selection starts
 * as today and is replaced through setSelectedDate.
 */
package com.telvavo.workoutwoman.weightloss.calendar.decorator;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

import com.telvavo.workoutwoman.weightloss.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Date;

public class SelectedDayDecorator implements DayViewDecorator {

    private CalendarDay selectedDay;
    private Context context;

    public SelectedDayDecorator(Context context) {
        this.context = context;
        // Starting on today means today carries the selection style before any date has been
        // chosen.
        selectedDay = CalendarDay.today();
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The null check makes a null selection decorate no day instead of throwing.
        return selectedDay != null && day.equals(selectedDay);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new TextAppearanceSpan(context, R.style.CalendarSelectionDateStyle));
    }

    public void setSelectedDate(Date date) {
        // The Date is reduced to a CalendarDay, so only its calendar day matters when
        // shouldDecorate compares with equals.
        selectedDay = CalendarDay.from(date);
    }

}
