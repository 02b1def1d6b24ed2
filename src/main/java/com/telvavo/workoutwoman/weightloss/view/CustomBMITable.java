/*
 * Draws a horizontal BMI scale of 41 colored segments spanning BMI 0 to 40, with a vertical marker
 * and a rounded value tag at the user's BMI and numeric labels under the band edges. onSizeChanged
 * must run before onDraw, because it derives the bar and gap widths that xForBmi uses to place the
 * marker, the tag and the labels. setUserBMI stores the value and triggers a redraw. One
 * ShapeDrawable is shared by the tag and every segment, so each use sets its own color and bounds
 * before drawing.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.Arrays;

public class CustomBMITable extends View {

    private float userBmi;

    // chart fixed variables
    private int segmentCount = 41;
    private float barRatio = 3f;

    // view attributes
    private int viewWidth, viewHeight;
    private float barWidth, segmentWidth;
    private int leftMargin = CommonUtils.dpToPx(16);
    private int rightMargin = CommonUtils.dpToPx(16);
    private int barTop = CommonUtils.dpToPx(30);
    private int bottomMargin = CommonUtils.dpToPx(16);
    private int bottomLabelSpace = CommonUtils.dpToPx(18);

    // text labels
    private Paint labelPaint;
    private int labelTextSize = CommonUtils.dpToPx(9);
    private int labelBaselineOffset = CommonUtils.dpToPx(-4);

    // bmi bar
    private ShapeDrawable barDrawable;
    private float cornerRadius = CommonUtils.dpToPx(2);

    // stroke
    private Paint strokePaint;
    private int strokeWidth = CommonUtils.dpToPx(2);

    // tag
    private Paint tagPaint;
    private int tagTextSize = CommonUtils.dpToPx(12);
    private Rect tagBounds = new Rect();
    private int tagPaddingLeft = CommonUtils.dpToPx(8), tagPaddingRight = CommonUtils.dpToPx(8),
        tagPaddingTop = CommonUtils.dpToPx(5), tagPaddingBottom = CommonUtils.dpToPx(5);

    public CustomBMITable(Context context) {
        this(context, null);
    }

    public CustomBMITable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomBMITable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,
            defStyleAttr);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        initPaints();
    }

    private void initPaints(){
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);

        tagPaint = new Paint();
        tagPaint.setAntiAlias(true);
        tagPaint.setTextSize(tagTextSize);
        tagPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tagPaint.setColor(Color.WHITE);
        tagPaint.setTextAlign(Paint.Align.CENTER);

        float[] roundedCorners = new float[8];
        Arrays.fill(roundedCorners, cornerRadius);
        barDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        barDrawable.getPaint().setAntiAlias(true);
        barDrawable.getPaint().setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        // calculate segmentWidth and barWidth according to layout
        segmentWidth = (viewWidth - leftMargin - rightMargin) / ((barRatio + 1) * segmentCount - 1);
        // The divisor counts width units: 41 bars of 3 units plus 40 gaps of 1 unit make 163, so a
        // 326 px span gives a 2 px gap (segmentWidth) and 6 px bars.
        barWidth = barRatio * segmentWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the marker position is clamped at 40, so it stays on the last segment; the color
        // still uses the unclamped value, and values at or below 0 are clamped inside xForBmi.
        int start = xForBmi(userBmi > 40 ? 40 : userBmi);
        strokePaint.setColor(colorForBmi(userBmi));
        // The marker runs from the top of the view through the tag and stops cornerRadius above
        // the segments' bottom edge.
        canvas.drawLine(start, 0, start, viewHeight - bottomMargin - bottomLabelSpace - cornerRadius, strokePaint);

        drawTag(canvas, start);

        for (int i = 0; i < segmentCount; i ++) {
            barDrawable.getPaint().setColor(colorForWholeBmi(i));
            // Segment i starts i × (barWidth + gap) right of the left margin; every segment spans
            // from barTop down to the edge above the label strip.
            barDrawable.setBounds((int) (leftMargin + i * (barWidth + segmentWidth)), barTop,
                (int) (leftMargin + i * (barWidth + segmentWidth) + barWidth),
                viewHeight - bottomMargin - bottomLabelSpace);
            barDrawable.draw(canvas);
        }
        for (BmiBand entry : BmiBand.values()) {
            // Each label is centered where the marker would be for that value, so 18.5, 25, 30 and
            // 40 sit under the right edge of their band's last segment and 0 under the left edge
            // of the first.
            canvas.drawText(entry.getLabel(), xForBmi(entry.getBmiValue()), viewHeight - bottomMargin + labelBaselineOffset, labelPaint);
        }
    }

    /**
     * Works in tenths of BMI: after the shift below, the tens digit picks the segment and the last
     * digit (0 to 9) moves across it in ninths of barWidth - strokeWidth; the stroke/2 offset
     * keeps the marker line inside the segment.
     */
    private int xForBmi(float bmi) {
        int bmiInTenth = Math.round(bmi * 10);

        // bmi 18 to 19 is spread over two segments, everything above is shifted by one segment
        if (bmiInTenth <= 0) {
            bmiInTenth = 0;
        } else if(bmiInTenth > 180) {
            if (bmiInTenth <= 190) {
                // Between 18.0 and 19.0 each tenth counts twice: 18.5 gives 185 + 5 = 190 and 19.0
                // gives 200, so that range fills segments 18 and 19.
                bmiInTenth += bmiInTenth - 180;
            } else {
                // Above 19.0 every value moves one segment right, e.g. 25.0 becomes 260.
                bmiInTenth += 10;
            }
        }

        if (bmiInTenth > 0) {
            if (bmiInTenth % 10 == 0) {
                // An exact multiple of ten is pulled back one tenth so it lands on the right edge
                // of the previous segment instead of the left edge of the next: 260 becomes 259,
                // segment 25 at 9/9, the last green segment.
                bmiInTenth -= 1;
            }
        }
        // Example: 22.3 rounds to 223 and shifts to 233, giving segment 23 (integer division) plus
        // 3/9 of the usable bar width.
        return leftMargin + strokeWidth / 2 + (int) (bmiInTenth / 10 * (barWidth + segmentWidth))
            + (int) (bmiInTenth % 10 / 9f * (barWidth - strokeWidth));
    }

    /**
     * Picks the band color from the BMI rounded to tenths, with inclusive upper bounds 18.5, 25
     * and 30; being public and static, it needs no view instance.
     */
    public static int colorForBmi(float bmi) {
        int bmiInTenth = Math.round(bmi * 10);
        if (bmiInTenth <= 185) {
            return 0xff3e8cfa;
        } else if (bmiInTenth <= 250) {
            return 0xff3abe7e;
        } else if (bmiInTenth <= 300) {
            return 0xfffcca00;
        } else {
            return 0xffee4a5d;
        }
    }

    /**
     * Colors by segment index: 0-18, 19-25, 26-30 and 31-40, the same ranges in which xForBmi
     * places the band edges 18.5, 25 and 30.
     */
    private int colorForWholeBmi(int count) {
        if (count < 19) {
            return 0xff3e8cfa;
        } else if (count < 26) {
            return 0xff3abe7e;
        } else if (count < 31) {
            return 0xfffcca00;
        } else {
            return 0xffee4a5d;
        }
    }

    /**
     * Measures the formatted text first, sizes the shared drawable to the text plus padding,
     * centered on the marker at the top of the view, then puts the text baseline at text height
     * plus top padding.
     */
    private void drawTag(Canvas canvas, int xForTick) {
        String tag = getContext().getString(R.string.bmi_table_tag, userBmi);
        tagPaint.getTextBounds(tag, 0, tag.length(), tagBounds);
        barDrawable.getPaint().setColor(colorForBmi(userBmi));
        barDrawable.setBounds(
            (int) (xForTick - tagBounds.width() / 2 - tagPaddingLeft),
            0,
            (int) (xForTick + tagBounds.width() / 2 + tagPaddingRight),
            tagBounds.height() + tagPaddingTop + tagPaddingBottom);
        barDrawable.draw(canvas);
        canvas.drawText(tag, xForTick, tagBounds.height() + tagPaddingTop, tagPaint);
    }

    /**
     * The value is not range-checked here; onDraw and xForBmi clamp it for positioning.
     */
    public void setUserBMI(float bmi){
        userBmi = bmi;
        invalidate();
    }

    /**
     * Tick labels under the scale; onDraw draws each one at xForBmi of its value.
     */
    private enum BmiBand {
        X_0("0", 0),
        X_18_5("18.5", 18.5f),
        X_25("25", 25),
        X_30("30", 30),
        X_40("40", 40);

        private String label;
        private float bmiValue;

        BmiBand(String label, float value) {
            this.label = label;
            this.bmiValue = value;
        }

        public String getLabel() {
            return label;
        }

        public float getBmiValue() {
            return bmiValue;
        }
    }
}
