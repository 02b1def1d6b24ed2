/*
 * Draws a localized "today" label centred under a day's text line, using a copied paint set to the
 * label's own size and colour from resources.
 */
package com.telvavo.workoutwoman.weightloss.calendar.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineBackgroundSpan;

import com.telvavo.workoutwoman.weightloss.R;

public class TodayLabelSpan implements LineBackgroundSpan {

    private Context context;
    private String label = "";

    public TodayLabelSpan(Context context) {
        this.context = context;
        // The label string is resolved once here, and each draw reuses it.
        this.label = context.getString(R.string.calendar_today);
    }

    @Override
    public void drawBackground(Canvas canvas,
                               Paint paint,
                               int left,
                               int right,
                               int top,
                               int baseline,
                               int bottom,
                               CharSequence text,
                               int start,
                               int end,
                               int lnum) {


        // Working on a copy leaves the caller's paint unchanged for the day number drawn with it.
        TextPaint originalTextPaint = new TextPaint(paint);

        float textSize = context.getResources().getDimension(R.dimen.calendar_today_label_size);
        originalTextPaint.setTextSize(textSize);
        originalTextPaint.setColor(context.getResources().getColor(R.color.color_calendar_today_label));

        float labelWidth = originalTextPaint.measureText(label);

        // Centres the label across the line. With left 0, right 100 and a label 40 wide, x is (100
        // - 0 - 40) / 2 + 0 = 30.
        float labelX = (right - left - labelWidth) / 2 + left;
        // Sets the baseline one third of a text size past the line bottom's own text size offset.
        // With textSize 12 and bottom 50, y is 50 + 16 = 66.
        float labelY = bottom + 4 * textSize / 3;

        canvas.drawText(label, labelX, labelY, originalTextPaint);

    }
}
