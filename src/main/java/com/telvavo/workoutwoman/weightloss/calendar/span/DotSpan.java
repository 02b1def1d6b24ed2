/*
 * Draws a filled circle centred horizontally under a line of text, using its own colour when one
 * is set and otherwise the text paint's colour.
 */
package com.telvavo.workoutwoman.weightloss.calendar.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class DotSpan implements LineBackgroundSpan {

    private final int color;
    private final float radius;

    public DotSpan() {
        radius = 3.0F;
        // A colour of 0 makes drawBackground keep the paint's current colour, so this dot takes
        // the text colour.
        color = 0;
    }

    public DotSpan(float radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right,
                               int top, int baseline, int bottom, CharSequence charSequence,
                               int start, int end, int lineNum) {
        // The paint is shared with the text drawing, so its colour is saved here and restored
        // after the circle is drawn. With radius 3 and bottom 40, the circle's centre lands at y
        // 52, below the line.
        int oldColor = paint.getColor();
        // Only a non-zero colour replaces the paint colour.
        if (color != 0) {
            paint.setColor(color);
        }
        // 方形的中点
        canvas.drawCircle((left + right) / 2,
                bottom + radius * 4,
                radius,
                paint);
        paint.setColor(oldColor);
    }
}
