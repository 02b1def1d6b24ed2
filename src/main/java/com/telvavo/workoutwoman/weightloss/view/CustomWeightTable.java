/*
 * Draws a horizontally scrollable weight chart with one column per calendar day and seven columns
 * visible, newest day at the right, with date labels, weekly dividers, a goal line, a smoothed
 * curve with shaded area and a dot for each recorded day. setData turns timestamped weights into
 * day indices counted backwards from a Saturday, fills the entry map and two nearest-entry lookup
 * arrays, then fits the vertical range; it has to run before the first draw, because drawing reads
 * those arrays. Drags change offset and firstIndex, which every coordinate conversion depends on.
 * On release the view springs back from past the newest day and animates the vertical range to
 * fit. A tap on a day that has an entry selects it, draws a value tag and reports the day's start
 * time and weight to the listener.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Day index 0 is the Saturday on or after the latest data day, and larger indices are older days
 * that lie further left, so index and x run in opposite directions throughout.
 */
public class CustomWeightTable extends View {

    private final int paddingLeft = CommonUtils.dpToPx(0);
    private final int paddingRight = CommonUtils.dpToPx(0);
    /**
     * The chart area runs from paddingTop down to viewHeight - paddingBottom - bottomBarHeight,
     * and drawChart erases whatever its curve and dots put outside that box.
     */
    private final int paddingTop = CommonUtils.dpToPx(22);
    private final int paddingBottom = CommonUtils.dpToPx(16);
    /**
     * Number of day columns that fit between the two insets; it sets itemWidth and the width of
     * every draw loop.
     */
    private final int visibleCount = 7;
    private final int leftInset = CommonUtils.dpToPx(16);
    private final int rightInset = CommonUtils.dpToPx(16);
    /**
     * Days from the latest data day to the following Saturday; updateWeekdayOffset recomputes it
     * and dayIndex/indexToTime add it, so index 0 lands on that Saturday.
     */
    private int weekdayOffset = 3;

    private int viewWidth;
    private int viewHeight;

    /**
     * Width of one day column in pixels, known only after onSizeChanged; until then it is 0.
     */
    private int itemWidth;
    private float goalWeight;

    /**
     * Keyed by day index; setData only stores weights above zero, so a missing key means no record
     * that day.
     */
    private Map<Integer, WeightEntry> entries = new HashMap<Integer, WeightEntry>();
    /**
     * Horizontal scroll in pixels. Positive values reveal older days, and negative values mean the
     * view was dragged past the newest day.
     */
    private float offset;
    /**
     * Index whose column sits at the right edge, derived from offset by updateFirstIndex.
     */
    private int firstIndex = 0;
    private long latestTime;
    /**
     * Local day number of latestTime, taken from the zone's raw offset, so daylight saving is not
     * applied.
     */
    private long baseDay;
    // for each day index, the nearest index at or after it that has an entry
    private int[] rightKnownIndex;
    // for each day index, the nearest index at or before it that has an entry
    private int[] leftKnownIndex;
    /**
     * The sentinel -1 means no range has been fitted yet, so fitRange sets the first range
     * directly instead of animating to it.
     */
    private float rangeTop = -1;
    /**
     * The fitted top is the highest value times this and the bottom the lowest value times
     * bottomHeadroom, e.g. 80 and 60 give a range of 100 down to 48.
     */
    private float topHeadroom = 1.25f;
    private float rangeBottom = -1;
    private float bottomHeadroom = 0.8f;
    private int bottomBarHeight = CommonUtils.dpToPx(18);
    private int todayIndex;

    private Paint axisPaint;
    private int gridColor = 0xffd8dde4;
    private int gridWidth = CommonUtils.dpToPx(0.5f);

    private Paint dividerPaint;
    private int dividerColor = 0xffe8ebef;
    private int dividerWidth = CommonUtils.dpToPx(0.5f);

    private Paint weekendPaint;
    private int weekendWidth = CommonUtils.dpToPx(1.0f);

    private Paint selectedTextPaint;
    private int selectedTextSize = CommonUtils.dpToPx(11);
    private int selectedTextOffset = CommonUtils.dpToPx(-3.5f);

    private Paint dateTextPaint;
    private int labelTextSize = CommonUtils.dpToPx(9);
    private int labelTextOffset = CommonUtils.dpToPx(-4);

    private Paint pointPaint;
    private int pointColor = 0xff3e8cfa;
    private Paint pointOuterPaint;
    private int pointOuterColor = 0xFFFFFFFF;
    private int pointRadius = CommonUtils.dpToPx(2);
    private int selectedPointRadius = CommonUtils.dpToPx(4);
    private int pointOuterRadius = CommonUtils.dpToPx(4);
    private int selectedOuterRadius = CommonUtils.dpToPx(8);
    private RectF ovalRect = new RectF();

    private Paint curvePaint;
    private int curveColor = pointColor;
    private int curveWidth = CommonUtils.dpToPx(2);
    private Path curvePath = new Path();

    private Paint areaPaint;
    private int areaColor = 0x1A72C0FD;
    private Path fillPath = new Path();

    private Paint guidePaint;
    private int guideColor = 0xff3abe7e;
    private int guideWidth = CommonUtils.dpToPx(1);

    /**
     * Index of the tapped day; drawing only uses it while hasSelection is set and the index falls
     * inside the drawn window.
     */
    private int selectedIndex = -1;
    private boolean hasSelection = false;
    private Paint selectedLinePaint;
    private int selectedLineWidth = CommonUtils.dpToPx(2);

    private Paint tagTextPaint;
    private int tagTextSize = CommonUtils.dpToPx(12);
    private int tagTextColor = 0xffffffff;
    private Rect textBounds = new Rect();
    private int tagPaddingLeft = CommonUtils.dpToPx(3);
    private int tagPaddingRight = CommonUtils.dpToPx(3);
    private int tagPaddingTop = CommonUtils.dpToPx(6);
    private int tagPaddingBottom = CommonUtils.dpToPx(6);
    private float tagCornerRadius = CommonUtils.dpToPx(2);
    private ShapeDrawable tagBackground;

    private Paint clearPaint;

    private GestureDetectorCompat gestureDetector;

    /**
     * The formatter, date and calendar are reused on every draw; the formatter and calendar use
     * the device's default zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MM-dd");
    private Date date = new Date();
    private Calendar calendar = Calendar.getInstance();

    /**
     * Set by runAnimator for the life of each animation; onDown returns false while it is set, so
     * new gestures are ignored.
     */
    private boolean animating = false;
    private long animDuration = 300;

    private String tagUnitText;
    private OnItemClickListener listener;

    /**
     * Captured once at construction; only its raw offset is used when converting between times and
     * day indices.
     */
    private TimeZone timeZone = Calendar.getInstance().getTimeZone();

    public CustomWeightTable(Context context) {
        this(context, null);
    }

    public CustomWeightTable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomWeightTable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayerType(LAYER_TYPE_HARDWARE, null);

        initPaints();

        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here makes the detector's result false for ACTION_DOWN, so the
                // view gets no further events of that gesture while an animation runs.
                return !animating;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                float x = e.getX();
                float y = e.getY();
                // Only taps inside the chart area count; the top padding, the bottom bar and the
                // side paddings are excluded.
                if (x > paddingLeft && x < viewWidth - paddingRight &&
                        y > paddingTop && y < viewHeight - paddingBottom - bottomBarHeight) {

                    int index = xToIndex(x);
                    WeightEntry entry = entries.get(index);
                    // Taps on days without a recorded weight change nothing, so an earlier
                    // selection stays in place.
                    if (entry != null && entry.weight > 0) {
                        selectedIndex = index;
                        hasSelection = true;

                        invalidate();

                        if (listener != null) {
                            // Reports the start of the tapped day, rebuilt from the entry's index,
                            // together with the stored weight.
                            listener.onItemClick(indexToTime(entry.index), entry.weight);
                        }
                    }
                }

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps the parent from taking over the drag; onTouchEvent releases this again on
                // ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollOffset(distanceX);
                return true;
            }
        });
    }

    private void initPaints() {
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(gridColor);
        axisPaint.setStrokeWidth(gridWidth);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(dividerWidth);

        weekendPaint = new Paint();
        weekendPaint.setAntiAlias(true);
        weekendPaint.setColor(gridColor);
        weekendPaint.setStrokeWidth(weekendWidth);

        selectedTextPaint = new Paint();
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setTextSize(selectedTextSize);
        selectedTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        selectedTextPaint.setColor(curveColor);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);

        dateTextPaint = new Paint();
        dateTextPaint.setAntiAlias(true);
        dateTextPaint.setTextSize(labelTextSize);
        dateTextPaint.setTypeface(Typeface.DEFAULT);
        dateTextPaint.setColor(0xff000000);
        dateTextPaint.setTextAlign(Paint.Align.CENTER);

        selectedLinePaint = new Paint();
        selectedLinePaint.setAntiAlias(true);
        selectedLinePaint.setColor(curveColor);
        selectedLinePaint.setStrokeWidth(selectedLineWidth);

        tagTextPaint = new Paint();
        tagTextPaint.setAntiAlias(true);
        tagTextPaint.setTextSize(tagTextSize);
        tagTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tagTextPaint.setColor(tagTextColor);
        tagTextPaint.setTextAlign(Paint.Align.CENTER);

        // RoundRectShape takes x and y radii for each of the four corners, so all eight slots get
        // the same radius.
        float[] radius = new float[8];
        Arrays.fill(radius, tagCornerRadius);
        tagBackground = new ShapeDrawable(new RoundRectShape(radius, null, null));
        tagBackground.getPaint().setAntiAlias(true);
        tagBackground.getPaint().setColor(curveColor);
        tagBackground.getPaint().setStyle(Paint.Style.FILL);

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setColor(pointColor);
        pointPaint.setStyle(Paint.Style.FILL);

        pointOuterPaint = new Paint();
        pointOuterPaint.setAntiAlias(true);
        pointOuterPaint.setColor(pointOuterColor);
        pointOuterPaint.setStyle(Paint.Style.FILL);

        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setColor(curveColor);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(curveWidth);

        areaPaint = new Paint();
        areaPaint.setAntiAlias(true);
        areaPaint.setColor(areaColor);
        areaPaint.setStyle(Paint.Style.FILL);

        guidePaint = new Paint();
        guidePaint.setAntiAlias(true);
        guidePaint.setColor(guideColor);
        guidePaint.setStrokeWidth(guideWidth);

        clearPaint = new Paint();
        // Drawing with this paint erases pixels, which drawChart uses to cut the chart layer back
        // to the chart area.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        // Integer division drops the remainder; for example a 400 px width with 32 px insets on
        // each side gives (400 - 64) / 7 = 48 px.
        itemWidth = (viewWidth - paddingLeft - paddingRight - leftInset - rightInset) / visibleCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the finger lifts, a view left past the newest day springs back (and re-fits when
        // the spring ends), otherwise the range is re-fitted straight away.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (firstIndex < 0) {
                animateBackToZero();
            } else {
                fitRange();
            }
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        return gestureDetector.onTouchEvent(event);
    }

    private void scrollOffset(float offset) {
        // damp scrolling past the newest day
        if (this.offset < 0 && offset > 0) {
            // Drags that go further past the newest day are scaled by offset/(viewWidth/3) + 1.
            // With viewWidth 900 and offset -150 the factor is 0.5, and at -300 it reaches 0, so
            // the overscroll stops near a third of the width.
            offset *= this.offset / (viewWidth / 3) + 1;
            if (offset < 0) {
                offset = 0;
            }
        }

        // distanceX is positive when the finger moves left, so a leftward drag lowers offset and
        // shows newer days.
        this.offset -= offset;

        updateFirstIndex();
        invalidate();
    }

    private void setOffset(float offset) {
        this.offset = offset;

        updateFirstIndex();
        invalidate();
    }

    private void updateFirstIndex() {
        if (offset >= 0) {
            // For itemWidth 100, an offset of 250 gives firstIndex 2.
            firstIndex = (int) (offset / itemWidth);
        } else {
            // The cast truncates toward zero, so an offset of -50 gives 0 - 1 = -1; indexToX and
            // drawContent subtract one more to match this.
            firstIndex = (int) (offset / itemWidth) - 1;
        }
    }

    private int xToIndex(float x) {
        // Converts a tap position into a day index. With offset 0 and itemWidth 100, a tap at the
        // inset plus 650 gives 6.5, and floor(7 - 6.5 + 0) selects index 0.
        float index = (x - (paddingLeft + leftInset) - offset % itemWidth) / itemWidth;
        return (int) Math.floor(visibleCount - index + firstIndex);
    }

    private void animateBackToZero() {
        // Animates offset back to 0 frame by frame through setOffset, which keeps firstIndex in
        // step, then re-fits the range once it stops.
        ValueAnimator animator = ValueAnimator.ofFloat(offset, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset(((Float) animation.getAnimatedValue()).floatValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fitRange();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animDuration);
        runAnimator(animator);
    }

    private void animateRange(final float fromTop, final float fromBottom) {
        // Despite the parameter names, the animator runs from 1 to 0, so value 1 reproduces the
        // current range and value 0 reaches the passed values. With a current top of 80 and a
        // passed top of 90, the top is 85 halfway through.
        final float deltaTop = fromTop - rangeTop;
        final float deltaBottom = fromBottom - rangeBottom;
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setRange(fromTop - deltaTop * value, fromBottom - deltaBottom * value);
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(animDuration);
        runAnimator(animator);
    }

    private void runAnimator(Animator animator) {
        // Every animation in the view goes through here so that the animating flag covers exactly
        // its run.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        // chartHeight is the pixel height of the plotting area, and y0 is its bottom edge, where
        // rangeBottom maps to.
        int chartHeight = viewHeight - paddingBottom - bottomBarHeight - paddingTop;
        int y0 = viewHeight - paddingBottom - bottomBarHeight;

        // Covers the visible columns plus extra ones on both sides, so labels and dividers slide
        // in smoothly while scrolling.
        for (int i = firstIndex - 1; i <= visibleCount + firstIndex + 1; i++) {
            int x;
            // Unlike indexToX, this x is the column's right edge, so the divider sits at the edge
            // and the label is centred half a column to the left.
            if (offset >= 0) {
                x = (int) (paddingLeft + leftInset + (visibleCount - (i - firstIndex)) * itemWidth + offset % itemWidth);
            } else {
                x = (int) (paddingLeft + leftInset + (visibleCount - (i - firstIndex - 1)) * itemWidth + offset % itemWidth);
            }
            // Each column's date is rebuilt from its index, including indices with no data and
            // negative indices past the newest day.
            date.setTime(indexToTime(i));

            calendar.setTime(date);
            if (i == todayIndex) {
                canvas.drawText(dateFormat.format(date), x - itemWidth / 2, viewHeight - paddingBottom + selectedTextOffset, selectedTextPaint);
            } else {
                canvas.drawText(dateFormat.format(date), x - itemWidth / 2, viewHeight - paddingBottom + labelTextOffset, dateTextPaint);
            }

            // Because index 0 is a Saturday, this thicker line marks the end of each week.
            if (Calendar.SATURDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
                canvas.drawLine(x, paddingTop, x, viewHeight - paddingBottom, weekendPaint);
            } else {
                canvas.drawLine(x, paddingTop, x, viewHeight - paddingBottom, dividerPaint);
            }
        }

        // Draws a full-height marker and value tag only when the selected day is inside the drawn
        // window and still has an entry.
        for (int i = firstIndex - 1; i <= visibleCount + firstIndex + 1; i++) {
            if (hasSelection && i == selectedIndex) {
                int x = indexToX(i);
                WeightEntry entry = entries.get(i);
                if (entry != null && entry.weight > 0) {
                    canvas.drawLine(x, 0, x, viewHeight - paddingBottom - bottomBarHeight, selectedLinePaint);

                    // In imperial mode the stored weight is shown as is, otherwise it is divided
                    // by 1000 first; tagUnitText fills the third format argument.
                    String tag = getContext().getString(AppPrefs.isImperial() ? R.string.weight_table_tag_lbs : R.string.weight_table_tag_kg,
                            AppPrefs.isImperial() ? entry.weight : entry.weight / 1000f, tagUnitText);
                    tagTextPaint.getTextBounds(tag, 0, tag.length(), textBounds);
                    // The tag box starts at the top of the view and is the text height plus both
                    // paddings tall, so it sits in the top padding above the curve.
                    tagBackground.setBounds(x - textBounds.width() / 2 - tagPaddingLeft, 0,
                            x + textBounds.width() / 2 + tagPaddingRight, textBounds.height() + tagPaddingTop + tagPaddingBottom);
                    tagBackground.draw(canvas);
                    canvas.drawText(tag, x, textBounds.height() + tagPaddingTop, tagTextPaint);
                }
            }
        }

        // Vertical position of the goal weight, using the same linear mapping as the dots. With
        // range 48–100, chartHeight 200 and y0 300, a value of 74 maps to 300 - 26*200/52 = 200.
        float gx = y0 - (goalWeight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);
        canvas.drawLine(paddingLeft, gx, viewWidth - paddingRight, gx, guidePaint);

        drawChart(canvas, chartHeight, y0);

        // The baseline is drawn last so the chart layer cannot cover it.
        canvas.drawLine(paddingLeft, viewHeight - paddingBottom - bottomBarHeight, viewWidth - paddingRight, viewHeight - paddingBottom - bottomBarHeight, axisPaint);
    }

    private void drawChart(Canvas canvas, int chartHeight, int y0) {

        // The curve and dots go into an offscreen layer, so the CLEAR rectangles below erase only
        // them and leave the grid, labels and tag drawn earlier.
        int saveLayer = canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(), null, Canvas.ALL_SAVE_FLAG);

        drawCurve(canvas, chartHeight, y0);

        for (int i = firstIndex - 1; i <= visibleCount + firstIndex + 1; i++) {
            WeightEntry entry = entries.get(i);
            if (entry != null && entry.weight > 0) {
                int x = indexToX(i);
                float y = y0 - (entry.weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);
                // The selected day's dot gets the larger white ring and inner dot; every other dot
                // uses the small pair.
                int outerRadius = i == selectedIndex ? selectedOuterRadius : pointOuterRadius;
                ovalRect.set(x - outerRadius, y - outerRadius, x + outerRadius, y + outerRadius);
                canvas.drawOval(ovalRect, pointOuterPaint);
                int innerRadius = i == selectedIndex ? selectedPointRadius : pointRadius;
                ovalRect.set(x - innerRadius, y - innerRadius, x + innerRadius, y + innerRadius);
                canvas.drawOval(ovalRect, pointPaint);
            }
        }

        // clear everything drawn outside the chart area
        canvas.drawRect(0, 0, paddingLeft, viewHeight, clearPaint);
        canvas.drawRect(0, 0, viewWidth, paddingTop, clearPaint);
        canvas.drawRect(viewWidth - paddingRight, 0, viewWidth, viewHeight, clearPaint);
        canvas.drawRect(0, viewHeight - paddingBottom - bottomBarHeight, viewWidth, viewHeight, clearPaint);

        // Composites the trimmed layer back onto the view.
        canvas.restoreToCount(saveLayer);
    }

    private void drawCurve(Canvas canvas, int chartHeight, int chartBottom) {
        // Starts two entries beyond the window on the newer side, so the first visible segments
        // get their proper neighbours for smoothing.
        int i0 = findPrevIndex(findPrevIndex(firstIndex - 2));
        if (i0 == -1) {
            // When there are fewer than two entries on that side, the curve starts at the newest
            // entry; -1 there means there is no data at all.
            i0 = rightKnownIndex[0];
        }
        if (i0 == -1) {
            return;
        }

        // Ends two entries beyond the window on the older side, falling back to the oldest entry.
        int i3 = findNextIndex(findNextIndex(visibleCount + firstIndex + 1));
        if (i3 == -1) {
            i3 = leftKnownIndex[leftKnownIndex.length - 1];
        }
        if (i3 == -1) {
            return;
        }

        // With a single entry there is no curve, only a half-column flat stub ending at the point,
        // with its area below.
        if (i0 == i3) {
            float x0 = indexToX(i0);
            float y0 = chartBottom - (entries.get(i0).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);

            canvas.drawRect(x0 - itemWidth / 2, y0, x0, viewHeight, areaPaint);
            canvas.drawLine(x0 - itemWidth / 2, y0, x0, y0, curvePaint);
            return;
        } else if (findNextIndex(i0) == i3) {
            float x0 = indexToX(i0);
            float y0 = chartBottom - (entries.get(i0).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);
            float x1 = indexToX(i3);
            float y1 = chartBottom - (entries.get(i3).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);

            fillPath.reset();
            fillPath.moveTo(x0, viewHeight);
            fillPath.lineTo(x0, y0);
            fillPath.lineTo(x1, y1);
            fillPath.lineTo(x1, viewHeight);
            fillPath.close();
            canvas.drawPath(fillPath, areaPaint);

            curvePath.reset();
            curvePath.moveTo(x0, y0);
            curvePath.lineTo(x1, y1);
            canvas.drawPath(curvePath, curvePaint);
            return;
        }

        // From here on there are at least three entries from i0 to i3, and each segment is filled
        // and stroked on its own, with its area closed down to the view's bottom.
        float x0 = indexToX(i0);
        float y0 = chartBottom - (entries.get(i0).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);
        fillPath.reset();
        curvePath.reset();
        fillPath.moveTo(x0, viewHeight);
        fillPath.lineTo(x0, y0);
        curvePath.moveTo(x0, y0);

        i0 = findNextIndex(i0);
        float x1 = indexToX(i0);
        float y1 = chartBottom - (entries.get(i0).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);

        i0 = findNextIndex(i0);
        float x2 = indexToX(i0);
        float y2 = chartBottom - (entries.get(i0).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);

        // The first segment's end control point lies on the tangent at point 1, whose slope comes
        // from the chord between points 0 and 2, at the height halfway between y0 and y1.
        float slope = computeSlope(x0, y0, x1, y1, x2, y2);
        float c2x, c2y;
        if (slope == 0) {
            c2x = (x0 + x1) / 2;
            c2y = y1;
        } else {
            c2y = (y0 + y1) / 2;
            c2x = (c2y - y1) / slope + x1;
            // Since x falls from point 0 to point 1, a control point at or right of x0 would
            // overshoot the segment, so it moves to the horizontal midpoint on the same tangent.
            if (Math.round(c2x) >= x0) {
                c2x = (x0 + x1) / 2;
                c2y = slope * (c2x - x1) + y1;
            }
        }
        // The first segment's start control point equals its start point, so no tangent is imposed
        // at the curve's first point.
        fillPath.cubicTo(x0, y0, c2x, c2y, x1, y1);
        fillPath.lineTo(x1, viewHeight);
        fillPath.close();

        curvePath.cubicTo(x0, y0, c2x, c2y, x1, y1);
        canvas.drawPath(fillPath, areaPaint);
        canvas.drawPath(curvePath, curvePaint);

        fillPath.reset();
        curvePath.reset();
        fillPath.moveTo(x1, viewHeight);
        fillPath.lineTo(x1, y1);
        curvePath.moveTo(x1, y1);
        // Each pass draws the segment from point 1 to point 2 using tangents at both ends, then
        // shifts the four-point window one entry older, until point 2 reaches i3.
        while (i0 < i3) {
            i0 = findNextIndex(i0);
            float x3 = indexToX(i0);
            float y3 = chartBottom - (entries.get(i0).weight - rangeBottom) * chartHeight / (rangeTop - rangeBottom);

            // c0 leaves point 1 toward point 2 along point 1's tangent; if it would land at or
            // left of x2, it falls back to the midpoint x.
            slope = computeSlope(x0, y0, x1, y1, x2, y2);
            float c0x, c0y, c1x, c1y;
            if (slope == 0) {
                c0x = (x1 + x2) / 2;
                c0y = y1;
            } else {
                c0y = (y1 + y2) / 2;
                c0x = (c0y - y1) / slope + x1;
                if (Math.round(c0x) <= x2) {
                    c0x = (x1 + x2) / 2;
                    c0y = slope * (c0x - x1) + y1;
                }
            }

            // c1 reaches point 2 from point 1's side along point 2's tangent, which comes from the
            // chord between points 1 and 3.
            slope = computeSlope(x1, y1, x2, y2, x3, y3);
            if (slope == 0) {
                c1x = (x1 + x2) / 2;
                c1y = y2;
            } else {
                c1y = (y1 + y2) / 2;
                c1x = (c1y - y2) / slope + x2;
                if (Math.round(c1x) >= x1) {
                    c1x = (x1 + x2) / 2;
                    c1y = slope * (c1x - x2) + y2;
                }
            }

            fillPath.cubicTo(c0x, c0y, c1x, c1y, x2, y2);
            fillPath.lineTo(x2, viewHeight);
            fillPath.close();

            curvePath.cubicTo(c0x, c0y, c1x, c1y, x2, y2);
            canvas.drawPath(fillPath, areaPaint);
            canvas.drawPath(curvePath, curvePaint);

            fillPath.reset();
            curvePath.reset();
            fillPath.moveTo(x2, viewHeight);
            fillPath.lineTo(x2, y2);
            curvePath.moveTo(x2, y2);
            // Shifts the window by one point: the old point 1 becomes point 0, and so on, with the
            // fetched point 3 becoming point 2.
            x0 = x1;
            y0 = y1;
            x1 = x2;
            y1 = y2;
            x2 = x3;
            y2 = y3;
        }

        // The last segment only has a tangent at its start; its end control point equals its end
        // point.
        slope = computeSlope(x0, y0, x1, y1, x2, y2);
        if (slope == 0) {
            c2x = (x1 + x2) / 2;
            c2y = y1;
        } else {
            c2y = (y1 + y2) / 2;
            c2x = (c2y - y1) / slope + x1;
            if (Math.round(c2x) <= x2) {
                c2x = (x1 + x2) / 2;
                c2y = slope * (c2x - x1) + y1;
            }
        }
        fillPath.cubicTo(c2x, c2y, x2, y2, x2, y2);
        fillPath.lineTo(x2, viewHeight);
        fillPath.close();

        curvePath.cubicTo(c2x, c2y, x2, y2, x2, y2);
        canvas.drawPath(fillPath, areaPaint);
        canvas.drawPath(curvePath, curvePaint);
    }

    // slope through the outer points, or 0 when the middle point is a local extreme
    private float computeSlope(float x0, float y0, float x1, float y1, float x2, float y2) {
        // Example: y values 10, 20, 15 make the middle a peak and give 0. Values 10, 20, 30 at x
        // 300, 200, 100 give (30 - 10)/(100 - 300) = -0.1.
        if ((y0 > y1 && y2 > y1) || (y0 < y1 && y2 < y1)) {
            return 0;
        } else {
            return (y2 - y0) / (x2 - x0);
        }
    }

    /**
     * Returns the nearest entry index strictly below index, on the newer side, or -1 when there is
     * none or index lies outside the array.
     */
    private int findPrevIndex(int index) {
        if (index >= leftKnownIndex.length) {
            return -1;
        }
        if (index - 1 >= 0 && index - 1 < leftKnownIndex.length) {
            return leftKnownIndex[index - 1];
        } else {
            return -1;
        }
    }

    /**
     * Returns the nearest entry index strictly above index, on the older side, or -1 for negative
     * input or past the oldest day.
     */
    private int findNextIndex(int index) {
        if (index < 0) {
            return -1;
        }
        if (index + 1 >= 0 && index + 1 < rightKnownIndex.length) {
            return rightKnownIndex[index + 1];
        } else {
            return -1;
        }
    }

    /**
     * Returns the column centre, which works out to inset + (visibleCount - i - 0.5) * itemWidth +
     * offset. For offset 0 and itemWidth 100, index 0 is centred at inset + 650 and index 7 falls
     * off the left edge.
     */
    private int indexToX(int i) {
        if (offset >= 0) {
            return (int) (paddingLeft + leftInset + (visibleCount - (i - firstIndex)) * itemWidth + offset % itemWidth - itemWidth * 0.5);
        } else {
            return (int) (paddingLeft + leftInset + (visibleCount - (i - firstIndex - 1)) * itemWidth + offset % itemWidth - itemWidth * 0.5);
        }
    }

    public void setTagUnitText(String unitText) {
        this.tagUnitText = unitText;
    }

    /**
     * Replaces all data; offset, firstIndex and the selection are kept. Pairs hold a timestamp in
     * milliseconds and a weight.
     */
    public void setData(float goalWeight, List<Pair<Long, Float>> list) {
        this.goalWeight = goalWeight;

        // Starting both bounds at now means the newest day is never before today and the oldest
        // never after it.
        long now = System.currentTimeMillis();
        latestTime = now;
        long earliestTime = now;
        for (Pair<Long, Float> pair : list) {
            if (pair.first > latestTime) {
                latestTime = pair.first;
            }
            if (pair.first < earliestTime) {
                earliestTime = pair.first;
            }
        }
        // Day numbers come from milliseconds per day (86,400,000) after the raw zone offset is
        // added.
        baseDay = (latestTime + timeZone.getRawOffset()) / 86400000;
        updateWeekdayOffset();

        // Sizes the lookup arrays to reach the oldest day. Since every stored time lies between
        // earliest and latest, each entry's index fits.
        int records = dayIndex(earliestTime) + 1;

        rightKnownIndex = new int[records];
        Arrays.fill(rightKnownIndex, -1);
        leftKnownIndex = new int[records];
        Arrays.fill(leftKnownIndex, -1);

        todayIndex = dayIndex(now);

        entries.clear();
        for (Pair<Long, Float> pair : list) {
            // Pairs with weight zero or below still widened the time span above but get no entry.
            if (pair.second > 0) {
                WeightEntry entry = new WeightEntry();
                entry.index = dayIndex(pair.first);
                entry.weight = pair.second;
                rightKnownIndex[entry.index] = entry.index;
                leftKnownIndex[entry.index] = entry.index;

                // When two pairs fall on the same day, the later one in the list replaces the
                // earlier.
                entries.put(entry.index, entry);
            }
        }

        // Fills gaps from the older end. With entries at 3 and 6 and length 8, indices 0–3 map to
        // 3, 4–6 to 6, and 7 stays -1.
        for (int i = rightKnownIndex.length - 2; i >= 0; i--) {
            if (rightKnownIndex[i] == -1) {
                rightKnownIndex[i] = rightKnownIndex[i + 1];
            }
        }

        for (int i = 1; i < leftKnownIndex.length; i++) {
            if (leftKnownIndex[i] == -1) {
                leftKnownIndex[i] = leftKnownIndex[i - 1];
            }
        }

        fitRange();
        invalidate();
    }

    /**
     * Chooses a target vertical range from the entries in the drawn window, with one extra column
     * on each side, plus the goal weight.
     */
    private void fitRange() {
        // Seeding with the goal weight keeps the goal line inside the fitted range.
        float top = goalWeight;
        float bottom = goalWeight;
        boolean found = false;
        int left = firstIndex - 1;
        int right = visibleCount + firstIndex + 1;
        for (int i = left; i <= right; i++) {
            WeightEntry entry = entries.get(i);
            if (entry != null) {
                if (entry.weight > top) {
                    top = entry.weight;
                }
                if (entry.weight < bottom) {
                    bottom = entry.weight;
                }
                found = true;
            }
        }
        // With no entry in the window, the nearest entries on either side still set the scale, so
        // the curve passing through keeps a sensible range.
        if (!found) {
            WeightEntry entry = entries.get(findPrevIndex(left));
            if (entry != null) {
                if (entry.weight > top) {
                    top = entry.weight;
                }
                if (entry.weight < bottom) {
                    bottom = entry.weight;
                }
            }
            entry = entries.get(findNextIndex(right));
            if (entry != null) {
                if (entry.weight > top) {
                    top = entry.weight;
                }
                if (entry.weight < bottom) {
                    bottom = entry.weight;
                }
            }
        }

        // The first fit after construction is applied without animation.
        if (rangeTop < 0 || rangeBottom < 0) {
            setRange(top * topHeadroom, bottom * bottomHeadroom);
            return;
        }

        float rangeSize = rangeTop - rangeBottom;
        // Any one of these four tests on the data's top and bottom against the current range
        // triggers an animated re-fit to the headroom targets. With range 48–100, the size is 52,
        // so a top above 113 or a bottom below 35 qualifies.
        if (top < rangeTop + selectedPointRadius * 2 || top > rangeTop + rangeSize / 4
                || bottom < rangeBottom - rangeSize / 4 || bottom > rangeBottom - selectedPointRadius * 2) {
            float topLimit = top * topHeadroom;
            float bottomLimit = bottom * bottomHeadroom;
            float deltaTop = topLimit - rangeTop;
            float deltaBottom = bottomLimit - rangeBottom;
            // Skips the animation only when the targets equal the current range exactly.
            if (deltaTop == 0f && deltaBottom == 0f) {
                return;
            }
            animateRange(topLimit, bottomLimit);
        }
    }

    /**
     * Public, so callers can also set the range directly; the next fitRange may animate it again.
     */
    public void setRange(float top, float bottom) {
        this.rangeTop = top;
        this.rangeBottom = bottom;
        invalidate();
    }

    /**
     * Maps the latest day's weekday to the number of days until the following Saturday; for
     * example Wednesday gives 3.
     */
    private void updateWeekdayOffset() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(latestTime);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                weekdayOffset = 5;
                break;
            case Calendar.TUESDAY:
                weekdayOffset = 4;
                break;
            case Calendar.WEDNESDAY:
                weekdayOffset = 3;
                break;
            case Calendar.THURSDAY:
                weekdayOffset = 2;
                break;
            case Calendar.FRIDAY:
                weekdayOffset = 1;
                break;
            case Calendar.SATURDAY:
                weekdayOffset = 0;
                break;
            case Calendar.SUNDAY:
                weekdayOffset = 6;
                break;
            default:
                weekdayOffset = 0;
        }
    }

    /**
     * Days back from the latest day, shifted by weekdayOffset. With a Wednesday latest day (offset
     * 3), a time two days earlier gets index 5.
     */
    private int dayIndex(long time) {
        return (int) (baseDay - (time + timeZone.getRawOffset()) / 86400000 + weekdayOffset);
    }

    /**
     * Inverse of dayIndex: returns the start of that local standard-time day. For example
     * indexToTime(5) with offset 3 is the start of day baseDay - 2.
     */
    private long indexToTime(int index) {
        return (baseDay - index + weekdayOffset) * 86400000 - timeZone.getRawOffset();
    }

    public void setOnClickItemListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the start time of the tapped day in milliseconds and the stored weight,
     * unconverted.
     */
    public interface OnItemClickListener {
        public void onItemClick(long timestamp, float value);
    }

    /**
     * One recorded day: its day index and its weight, always above zero.
     */
    private class WeightEntry {
        public int index;
        public float weight;
    }
}
