/*
 * Draws a circular progress indicator: a full ring in the back colour, an arc in the front colour
 * that grows clockwise from the top in proportion to progress out of 100, and optionally a centred
 * percent label. Colours, stroke width, text size, starting progress and the label flag are read
 * from styled attributes once, at construction, into three Paints. onMeasure fixes the radius,
 * onDraw builds the arc bounds on its first call, and setProgress triggers a redraw.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.ResourceStyles;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class CircleProgressBar extends View {
    private static final String TAG = "CircleProgressBar";
    private static final int DEFAULT_TEXT_SIZE = CommonUtils.dpToPx(12f);
    private static final int DEFAULT_STROKE_WIDTH = CommonUtils.dpToPx(4f);

    private Paint progressPaint, textPaint, backPaint;
    private int viewWidth, viewHeight;
    private int maxProgress = 100;
    private int progress;

    private float strokeWidth;
    private int textSize;
    private int frontColor, backColor, textColor;
    private boolean showText;

    private float radius;
    private RectF arcBounds;

    public CircleProgressBar(Context context) {
        super(context);
        initAttributes(null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    /**
     * A hardware layer is requested only from Honeycomb, the first release with setLayerType.
     * Attributes are read by index into the CircleProgressBar styleable array. The text size is
     * read as an integer, so its default is in pixels, and the TypedArray is recycled after the
     * last read.
     */
    private void initAttributes(AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
        TypedArray ta = getContext().obtainStyledAttributes(attrs, ResourceStyles.Styleable.CircleProgressBar);
        strokeWidth = ta.getDimension(2, DEFAULT_STROKE_WIDTH);
        textSize = ta.getInteger(6, DEFAULT_TEXT_SIZE);
        progress = ta.getInteger(3, 0);
        backColor = ta.getColor(0, ContextCompat.getColor(getContext(), R.color.progress_bar_back_color));
        frontColor = ta.getColor(1, ContextCompat.getColor(getContext(), R.color.progress_bar_front_color));
        textColor = ta.getColor(5, ContextCompat.getColor(getContext(), R.color.progress_bar_front_color));
        showText = ta.getBoolean(4, true);
        ta.recycle();
        initPaints();
    }

    private void initPaints() {
        backPaint = new Paint();
        backPaint.setColor(backColor);
        backPaint.setAntiAlias(true);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setColor(frontColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        // Only the progress arc gets round caps, so its ends look rounded over the back ring.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = measureSize(widthMeasureSpec);
        viewHeight = measureSize(heightMeasureSpec);
        // Subtracting the full stroke width keeps the stroke, which straddles the radius, inside
        // the view. Example: a view 100 px wide with an 8 px stroke gives radius 42, so the stroke
        // reaches 46 px from the centre.
        radius = viewWidth / 2 - strokeWidth;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initBounds();
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, backPaint);
        // The float cast avoids integer division: progress 25 gives 0.25 × 360 = 90 degrees, and
        // the start angle of -90 puts the arc's origin at twelve o'clock.
        float sweepAngle = (float) progress / maxProgress * 360;
        canvas.drawArc(arcBounds, -90f, sweepAngle, false, progressPaint);
        if (showText) {
            // Font metric top is negative, so subtracting top and bottom from the height and
            // halving gives a baseline that centres the glyphs vertically.
            canvas.drawText(
                    getResources().getString(R.string.percent_int, progress),
                    viewWidth / 2,
                    (viewHeight - textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) / 2,
                    textPaint
            );
        }
    }

    /**
     * Exact specs are used as given. AT_MOST and UNSPECIFIED fall back to the diameter plus one
     * stroke on each side, using the radius known at that point, which is 0 before the first
     * onMeasure has set it.
     */
    public int measureSize(int measureSpec) {
        int result;
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode != View.MeasureSpec.AT_MOST && mode != View.MeasureSpec.UNSPECIFIED) {
            result = size;
        } else {
            result = (int) (radius * 2 + strokeWidth * 2);
        }
        return result;
    }

    /**
     * The bounds are a square with sides of twice the radius, centred in the view, made once and
     * reused on later draws.
     */
    private void initBounds() {
        if (arcBounds == null) {
            arcBounds = new RectF();
            int boundsWidth = (int) (radius * 2);
            int horMargin = (viewWidth - boundsWidth) / 2;
            int verMargin = (viewHeight - boundsWidth) / 2;
            arcBounds.set(horMargin, verMargin, horMargin + boundsWidth, verMargin + boundsWidth);
        }
    }

    /**
     * invalidate() schedules onDraw, so the new arc and label appear on the next frame.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
