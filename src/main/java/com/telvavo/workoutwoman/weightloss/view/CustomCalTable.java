/*
 * Draws a horizontally scrollable bar chart with one count per day and seven day columns per
 * screen; the newest week is on the right, and dragging right reveals older days. setData turns
 * timestamped counts into chart day indexes, where index 0 is the Saturday closing the latest week
 * and each higher index is one day earlier, then fits a y scale. Touches pass through onTouchEvent
 * to a gesture detector: scrolls move scrollOffset and firstVisibleIndex, taps select a bar and
 * notify the listener, and the finger lift either animates back from overscroll or refits the y
 * axis. drawChart paints everything from this shared state in layered order.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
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
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CustomCalTable extends View {

    // attributes
    private Paint gridPaint;
    private Paint weekdayLinePaint;
    private Paint weekendLinePaint;
    private Paint todayLabelPaint;
    private Paint dateLabelPaint;
    private Paint yLabelPaint;
    private int barWidth;
    private ShapeDrawable barDrawable;

    private Paint backgroundPaint;


    // view attributes
    private int viewWidth, viewHeight;

    private int gridColor = 0xffd8dde4;
    private int backgroundColor = 0xffffffff;
    private int gridStrokeWidth = CommonUtils.dpToPx(0.5f);

    private int weekdayLineColor = 0xffe8ebef;
    private int weekdayStrokeWidth = CommonUtils.dpToPx(0.5f);
    private int weekendStrokeWidth = CommonUtils.dpToPx(1f);

    private int todayLabelTextSize = CommonUtils.dpToPx(11);
    private int todayLabelBaseline = CommonUtils.dpToPx(-3.5f);
    private int dateLabelTextSize = CommonUtils.dpToPx(9);
    private int dateLabelBaseline = CommonUtils.dpToPx(-4);

    private boolean yTextDraw = true;
    private int yLabelTextSize = CommonUtils.dpToPx(7);
    private int yLabelBaselineOffset = CommonUtils.dpToPx(3.5f);
    private int yLabelRightPad = CommonUtils.dpToPx(-2f);

    private float cornerRadius = CommonUtils.dpToPx(2);

    // highlight bar
    private int accentColor = 0xffee4a5d;
    private float tooltipCorner = cornerRadius;
    private Paint tooltipPaint;
    private int highlightStrokeWidth = CommonUtils.dpToPx(2);
    private ShapeDrawable tooltipDrawable;

    private int tooltipTextSize = CommonUtils.dpToPx(12);
    private int tooltipTextColor = 0xffffffff;
    private Rect tooltipBounds = new Rect();
    private int tooltipPadLeft = CommonUtils.dpToPx(3),
        tooltipPadRight = CommonUtils.dpToPx(3),
        tooltipPadTop = CommonUtils.dpToPx(6),
        tooltipPadBottom = CommonUtils.dpToPx(6);
    private float barCorner = cornerRadius;

    // no attrs
    private DateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
    /**
     * tempDate and calendar are reused on every draw pass to format date labels and test for
     * Saturday.
     */
    private Date tempDate = new Date();
    private Calendar calendar = Calendar.getInstance();

    // attributes
    private boolean animating = false;
    /**
     * animating is set by startAnimation while any animator runs; onDown refuses new gestures
     * while it is true.
     */
    private long animDurationMillis = 300;
    private TimeZone timeZone = Calendar.getInstance().getTimeZone();

    private GestureDetectorCompat gestureDetector;

    // chart attributes
    private int daysPerWeek = 7;
    private int chartTop = CommonUtils.dpToPx(22);
    private int rightMargin = CommonUtils.dpToPx(0);
    private int leftMargin = CommonUtils.dpToPx(16);
    private int chartBottomPad = CommonUtils.dpToPx(16);
    /**
     * weekOffset is the number of days from the anchor day forward to the Saturday ending its
     * week; setData recomputes it, so this default only matters before the first call.
     */
    private int weekOffset = 3;
    private int endPadding = CommonUtils.dpToPx(16);
    private int yDefaultMax = 100;
    /**
     * Headroom factor: the y limit is the highest visible count times this, truncated, e.g. 400
     * gives 500.
     */
    private float yRange = 1.25f;
    private int yStepBase = 50;
    /**
     * computeYStep uses base × divisions (250) as its unit, and the grid step is always a multiple
     * of yStepBase.
     */
    private int yStepDivisions = 5;
    private int yLabelWidth = CommonUtils.dpToPx(18);
    private int xAxisHeight = CommonUtils.dpToPx(18);

    // chart data
    private Map<Integer, DayEntry> dayEntries = new HashMap<>();

    /**
     * Local day number since the epoch of the anchor day (the later of now and the newest
     * timestamp), computed with the raw zone offset; toDayIndex and dayIndexToMillis count from
     * it.
     */
    private long todayDayIndex;

    // state
    private long todayMillis;
    /**
     * Chart index of the real current day; its date label gets the bold accent paint.
     */
    private int todayIndex;
    /**
     * Pixels the content is shifted right: positive values reveal older days, and negative values
     * are overscroll past the newest column.
     */
    private float scrollOffset;
    /**
     * Kept in step with scrollOffset by updateIndex; drawing and the y-range scan cover indexes
     * firstVisibleIndex - 1 through firstVisibleIndex + 7.
     */
    private int firstVisibleIndex = 0;
    private int dayWidth;
    private int yGridStep;
    /**
     * The count at the top of the plot area; it stays 0 until setData, and while it is 0
     * updateYRange sets it directly instead of animating.
     */
    private float yUpperLimit = 0;
    private boolean hasSelection = false;
    /**
     * The selection is stored as a chart index, so it follows its day while scrolling.
     */
    private int selectedIndex = -1;

    public CustomCalTable(Context context) {
        this(context, null);
    }

    public CustomCalTable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCalTable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,
            defStyleAttr);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        initPaints();

        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            // Returning false for the down event means this view does not receive the rest of that
            // gesture, so taps and drags are ignored until the animation ends.
            @Override
            public boolean onDown(MotionEvent e) {
                // Cancel on touch when animating
                return !CustomCalTable.this.animating;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX(), y = e.getY();
                int left = leftMargin + yLabelWidth, right = viewWidth - rightMargin;
                // Only taps inside the plot area, right of the y labels and between chartTop and
                // the x axis, are mapped to a day.
                if ((x > left) &&
                    (x < right) &&
                    (y > chartTop) &&
                    (y < viewHeight - chartBottomPad - xAxisHeight)) {
                    int index = dayIndexAt(x);
                    DayEntry dayEntry = dayEntries.get(index);
                    // Days without an entry or with a zero count cannot be selected, and the
                    // previous selection then stays.
                    if (dayEntry != null && dayEntry.count > 0) {
                        selectedIndex = index;
                        hasSelection = true;
                        invalidate();
                        if (listener != null) {
                            // The listener gets the start of that local day in epoch millis, plus
                            // the count.
                            listener.onBarClick(dayIndexToMillis(dayEntry.dayIndex), dayEntry.count);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps a scrolling parent from taking over the drag; onTouchEvent releases this
                // on finger lift.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollBy(distanceX);
                return true;
            }

        });
    }

    private void initPaints(){
        // grid paint
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(gridStrokeWidth);

        // weekday line paint
        weekdayLinePaint = new Paint();
        weekdayLinePaint.setAntiAlias(true);
        weekdayLinePaint.setColor(weekdayLineColor);
        weekdayLinePaint.setStrokeWidth(weekdayStrokeWidth);

        // weekend line paint
        weekendLinePaint = new Paint();
        weekendLinePaint.setAntiAlias(true);
        weekendLinePaint.setColor(gridColor);
        weekendLinePaint.setStrokeWidth(weekendStrokeWidth);

        // today label paint
        todayLabelPaint = new Paint();
        todayLabelPaint.setAntiAlias(true);
        todayLabelPaint.setTextSize(todayLabelTextSize);
        todayLabelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        todayLabelPaint.setColor(accentColor);
        todayLabelPaint.setTextAlign(Paint.Align.CENTER);

        // date label paint
        dateLabelPaint = new Paint();
        dateLabelPaint.setAntiAlias(true);
        dateLabelPaint.setTextSize(dateLabelTextSize);
        dateLabelPaint.setTypeface(Typeface.DEFAULT);
        dateLabelPaint.setColor(Color.BLACK);
        dateLabelPaint.setTextAlign(Paint.Align.CENTER);

        // y label paint
        yLabelPaint = new Paint();
        yLabelPaint.setAntiAlias(true);
        yLabelPaint.setTextSize(yLabelTextSize);
        yLabelPaint.setTypeface(Typeface.DEFAULT);
        yLabelPaint.setColor(Color.BLACK);
        yLabelPaint.setTextAlign(Paint.Align.RIGHT);

        // bar paint
        float[] roundedCorners = new float[8];
        // Only the first four radii, the top-left and top-right corners in RoundRectShape's order,
        // are set, so bars are rounded on top and square where they meet the x axis.
        roundedCorners[0] = tooltipCorner;
        roundedCorners[1] = tooltipCorner;
        roundedCorners[2] = tooltipCorner;
        roundedCorners[3] = tooltipCorner;
        barDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        barDrawable.getPaint().setAntiAlias(true);
        barDrawable.getPaint().setColor(accentColor);
        barDrawable.getPaint().setStyle(Paint.Style.FILL);

        // background paint
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        // The same color fills the erase strips in drawChart, so they blend with the view
        // background.
        setBackgroundColor(backgroundColor);

        // highlight line paint
        highlightLinePaint = new Paint();
        highlightLinePaint.setAntiAlias(true);
        highlightLinePaint.setColor(accentColor);
        highlightLinePaint.setStrokeWidth(highlightStrokeWidth);

        // tooltip paint
        tooltipPaint = new Paint();
        tooltipPaint.setAntiAlias(true);
        tooltipPaint.setTextSize(tooltipTextSize);
        tooltipPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tooltipPaint.setColor(tooltipTextColor);
        tooltipPaint.setTextAlign(Paint.Align.CENTER);

        // tooltip drawable
        float[] roundedCorners2 = new float[8];
        Arrays.fill(roundedCorners2, barCorner);
        tooltipDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners2, null, null));
        tooltipDrawable.getPaint().setAntiAlias(true);
        tooltipDrawable.getPaint().setColor(accentColor);
        tooltipDrawable.getPaint().setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        // calculate dayWidth and barWidth according to layout
        dayWidth = (viewWidth - leftMargin - rightMargin - yLabelWidth - endPadding)/daysPerWeek;
        // Seven columns share the width left after the margins, y labels and endPadding; e.g. 310
        // px left over gives dayWidth 44 and barWidth 22, both truncated by integer division.
        barWidth = dayWidth / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The lift is handled before the detector sees it: an overscrolled chart animates back to
        // offset 0, otherwise the y scale is refitted to the days now visible.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (firstVisibleIndex < 0) {
                snapToStart();
            } else {
                updateYRange();
            }
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * distanceX is the previous x minus the current x, so dragging right is negative and raises
     * scrollOffset. When the chart is already overscrolled and the drag pulls further, the step is
     * scaled by 1 + scrollOffset / (viewWidth / 3): with viewWidth 900 and an offset of -150, a 10
     * px step becomes 5 px; at -300 it reaches 0, which caps overscroll near a third of the width.
     */
    private void scrollBy(float distanceX){
        float scroll = distanceX;
        if (scrollOffset < 0 && distanceX > 0) {
            scroll *= 1f + scrollOffset / (viewWidth / 3);
            if (scroll < 0) {
                scroll = 0;
            }
        }
        scrollOffset -= scroll;
        updateIndex();
        invalidate();
    }

    private void setScrollOffset(float scrollOffset){
        this.scrollOffset = scrollOffset;
        updateIndex();
        invalidate();
    }

    /**
     * The cast truncates toward zero, so the negative branch subtracts one: with dayWidth 100,
     * offset -30 gives -1 and offset 130 gives 1; the draw formulas add that one back for negative
     * offsets.
     */
    private void updateIndex(){
        if (scrollOffset >= 0) {
            firstVisibleIndex = (int) (scrollOffset / dayWidth);
        } else {
            firstVisibleIndex = ((int) (scrollOffset / dayWidth)) - 1;
        }
    }

    /**
     * Maps an x pixel back to a column: with dayWidth 100, offset 130 (first visible index 1) and
     * x 750 px right of the y labels, dayNum = (750 - 30) / 100 = 7.2 and floor(7 - 7.2 + 1) = 0,
     * the newest column, which spans 730 to 830 there.
     */
    private int dayIndexAt(float viewLeftPos) {
        float dayNum = viewLeftPos - (leftMargin + yLabelWidth) - scrollOffset % dayWidth;
        dayNum /= dayWidth;
        return (int) Math.floor(daysPerWeek - dayNum + firstVisibleIndex);
    }

    /**
     * Goes through setScrollOffset on every frame so firstVisibleIndex follows the offset, and
     * refits the y scale only once the chart has settled.
     */
    private void snapToStart() {
        // scroll back to first index
        ValueAnimator scrollAnim = ValueAnimator.ofFloat(scrollOffset, 0);
        scrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScrollOffset((Float) animation.getAnimatedValue());
            }
        });
        scrollAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updateYRange();
            }
        });
        scrollAnim.setInterpolator(new DecelerateInterpolator());
        scrollAnim.setDuration(animDurationMillis);
        startAnimation(scrollAnim);
    }

    /**
     * computeYStep has already set yGridStep for the new range, so only the limit is tweened; y
     * labels are hidden during the tween because their positions move with the limit.
     */
    private void animateYUpperLimit(int newLimit) {
        ValueAnimator yAnim = ValueAnimator.ofFloat(yUpperLimit, newLimit);
        yAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setYUpperLimit((Float) animation.getAnimatedValue());
            }
        });
        yAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        yAnim.setDuration(animDurationMillis);
        yAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setYTextDraw(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setYTextDraw(true);
            }
        });
        startAnimation(yAnim);
    }

    /**
     * Both animations go through here, so the animating flag covers each run and onDown can ignore
     * touches meanwhile.
     */
    private void startAnimation(Animator anim) {
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawChart(canvas);
    }

    /**
     * Layers are drawn in order so later ones cover earlier ones: grid and bars first, then a
     * background strip along the top hides bars taller than the limit, the tooltip goes over that
     * strip, and the left strip hides columns scrolled under the y labels.
     */
    private void drawChart(Canvas canvas){
        int yChartHeight = viewHeight - chartBottomPad - xAxisHeight - chartTop;
        // chartZero is the pixel row of the x axis; a count c is drawn at chartZero - c ×
        // yChartHeight / yUpperLimit.
        int chartZero = viewHeight - chartBottomPad - xAxisHeight;

        // Draw y-grid
        int yTick = 1;
        // Grid lines sit at each multiple of yGridStep below the limit, e.g. limit 500 with step
        // 100 gives lines at 100 through 400.
        while (yGridStep * yTick < yUpperLimit) {
            float yPos = chartZero - yGridStep * yTick * yChartHeight / yUpperLimit;
            canvas.drawLine(leftMargin, yPos, viewWidth - rightMargin, yPos, gridPaint);
            yTick += 1;
        }

        // Draw vertical grid and date label
        for (int i = firstVisibleIndex - 1; i <= daysPerWeek + firstVisibleIndex; i++) {
            int x;
            // Both branches give the right edge of column i as the plot's left edge + (7 - i) ×
            // dayWidth + scrollOffset: Java's % keeps the sign of the dividend, and the negative
            // branch undoes the extra one that updateIndex subtracted. The loop runs one column
            // past each side so partly scrolled columns still draw.
            if (scrollOffset >= 0) {
                x = (int) (leftMargin + yLabelWidth + (daysPerWeek - (i - firstVisibleIndex)) * dayWidth + scrollOffset % dayWidth);
            } else {
                x = (int) (leftMargin + yLabelWidth + (daysPerWeek - (i - firstVisibleIndex - 1)) * dayWidth + scrollOffset % dayWidth);
            }
            tempDate.setTime(dayIndexToMillis(i));
            calendar.setTime(tempDate);
            if (i == todayIndex) {
                // Date labels are centered half a dayWidth left of the column's right edge.
                canvas.drawText(dateFormat.format(tempDate), (int) (x - dayWidth/ 2), viewHeight - chartBottomPad + todayLabelBaseline, todayLabelPaint);
            } else {
                canvas.drawText(dateFormat.format(tempDate), (int) (x - dayWidth/ 2), viewHeight - chartBottomPad + dateLabelBaseline, dateLabelPaint);
            }
            // A Saturday column's right edge is the week boundary, so it gets the thicker
            // grid-colored line.
            if (Calendar.SATURDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
                canvas.drawLine(x, chartTop, x, viewHeight - chartBottomPad, weekendLinePaint);
            } else {
                canvas.drawLine(x, chartTop, x, viewHeight - chartBottomPad, weekdayLinePaint);
            }
        }

        // Draw bars
        for (int i = firstVisibleIndex - 1; i <= daysPerWeek + firstVisibleIndex; i++) {
            int x;
            if (scrollOffset>=0) {
                // The bar is barWidth wide and centered in its column, starting half of dayWidth +
                // barWidth left of the column's right edge.
                x = (int) (leftMargin + yLabelWidth + (daysPerWeek - (i - firstVisibleIndex)) * dayWidth + scrollOffset % dayWidth - 0.5 * (dayWidth + barWidth));
            } else {
                x = (int) (leftMargin + yLabelWidth + (daysPerWeek - (i - firstVisibleIndex - 1)) * dayWidth + scrollOffset % dayWidth - 0.5 * (dayWidth + barWidth));
            }
            DayEntry entry = dayEntries.get(i);
            if (entry != null && entry.count > 0) {
                // Heights are not capped, so a bar above the current limit runs past chartTop and
                // is hidden by the top strip drawn next.
                float barHeight = entry.count * yChartHeight / yUpperLimit;
                barDrawable.setBounds(x, (int) (chartZero - barHeight), x + barWidth, chartZero);
                barDrawable.draw(canvas);
            }
        }

        // erase chart top
        canvas.drawRect(0, 0, viewWidth, chartTop, backgroundPaint);

        // draw tooltip
        for (int i = firstVisibleIndex - 1; i <= daysPerWeek + firstVisibleIndex; i++) {
            // The selection is drawn only while its index is in the drawn range and its entry
            // still has a positive count.
            if (hasSelection && i == selectedIndex) {
                int xForTick;
                if (scrollOffset >= 0) {
                    xForTick = (int) (leftMargin + yLabelWidth + (daysPerWeek - (i - firstVisibleIndex)) * dayWidth + scrollOffset % dayWidth - 0.5 * (dayWidth));
                }else{
                    xForTick = (int) (leftMargin + yLabelWidth + (daysPerWeek - (i - firstVisibleIndex - 1)) * dayWidth + scrollOffset % dayWidth - 0.5 * (dayWidth));
                }
                DayEntry entry = dayEntries.get(i);
                if (entry != null && entry.count > 0) {
                    // The highlight line runs from the top of the view down to the x axis through
                    // the column center; the tooltip box is sized from the measured text plus
                    // padding and anchored at the top.
                    canvas.drawLine(xForTick, 0, xForTick, viewHeight - chartBottomPad - xAxisHeight, highlightLinePaint);
                    String cal = getContext().getString(R.string.cal_table_cal, entry.count);
                    tooltipPaint.getTextBounds(cal, 0, cal.length(), tooltipBounds);
                    tooltipDrawable.setBounds((int) (xForTick - tooltipBounds.width() / 2 - tooltipPadLeft), 0,
                        (int) (xForTick + tooltipBounds.width() / 2 + tooltipPadRight), tooltipBounds.height() + tooltipPadTop + tooltipPadBottom);
                    tooltipDrawable.draw(canvas);
                    canvas.drawText(cal, xForTick, tooltipBounds.height() + tooltipPadTop, tooltipPaint);
                }
            }
        }

        // draw x-axis
        canvas.drawLine(leftMargin, viewHeight - chartBottomPad - xAxisHeight, viewWidth - rightMargin, viewHeight - chartBottomPad - xAxisHeight, gridPaint);

        // erase chart side
        canvas.drawRect( 0, 0, leftMargin + yLabelWidth, viewHeight - chartBottomPad, backgroundPaint);
        // Redraws the left plot border over the strip just erased.
        canvas.drawLine(leftMargin + yLabelWidth, chartTop, leftMargin + yLabelWidth, viewHeight - chartBottomPad, weekendLinePaint);

        // draw y-label
        if (yTextDraw) {
            // Labels include 0 and are right-aligned just left of the plot border, each offset
            // slightly below its grid line.
            int i = 0;
            while (yGridStep * i < yUpperLimit) {
                int x = leftMargin + yLabelWidth + yLabelRightPad;
                float y = chartZero - yGridStep * i * yChartHeight / yUpperLimit + yLabelBaselineOffset;
                canvas.drawText(String.valueOf(yGridStep * i), x, y, yLabelPaint);
                i++;
            }
        }

    }

    /**
     * Takes (epoch millis, count) pairs. Because the anchor is the later of now and the newest
     * timestamp, every entry gets an index of at least weekOffset, which is at least 0. Entries on
     * the same local day overwrite each other, and the later one in list order wins.
     */
    public void setData(List<Pair<Long, Integer>> data) {
        long now = todayMillis = System.currentTimeMillis();

        // find the latest date in data list
        for (Pair<Long, Integer> entry : data) {
            if (entry.first > todayMillis) {
                todayMillis = entry.first;
            }
        }

        // calculate a anchor date for calculating the day index in data
        todayDayIndex = (todayMillis + timeZone.getRawOffset()) / (24 * 60 * 60 * 1000);

        // calculate week offset
        updateWeekOffset();

        // calculate the day index in real date
        todayIndex = toDayIndex(now);

        // map day index and entry
        dayEntries.clear();
        for (Pair<Long, Integer> entry : data) {
            DayEntry dayEntry = new DayEntry();
            dayEntry.dayIndex = toDayIndex(entry.first);
            dayEntry.count = entry.second;
            dayEntries.put(dayEntry.dayIndex, dayEntry);
        }

        // The y fit uses whatever columns are currently visible, since scrollOffset is not reset
        // here.
        updateYRange();
        invalidate();
    }

    /**
     * Scans the same columns that drawChart draws, starting from yDefaultMax (100), so the limit
     * never falls below 125. The scale is refitted only when the peak comes within a third of a
     * step of the limit or drops more than a full step below it: with limit 125 and step 50 (a
     * third truncates to 16), peaks of 100 to 109 keep the scale, while 110 refits it to 137.
     */
    private void updateYRange(){
        int highestCal = yDefaultMax;
        for (int i = firstVisibleIndex - 1; i <= daysPerWeek + firstVisibleIndex; i++) {
            DayEntry dayEntry = dayEntries.get(i);
            if (dayEntry != null && dayEntry.count > highestCal) {
                highestCal = dayEntry.count;
            }
        }

        if (highestCal > yUpperLimit - yGridStep / 3 || highestCal < yUpperLimit - yGridStep) {
            int range = (int) (highestCal * yRange);
            computeYStep(range);
            // The first fit, while the limit is still 0, is applied at once; later fits animate
            // from the old limit.
            if (yUpperLimit > 0) {
                animateYUpperLimit(range);
            } else {
                setYUpperLimit(range);
            }
        }
    }

    /**
     * The step is 50 × the smallest power of two that is at least range / 250 (minimum 1): range
     * 125 gives 50, 500 gives 100 and 1000 gives 200, so there are never more than five intervals
     * below the limit.
     */
    private void computeYStep(float yPixelRange){
        float yStepInit = yStepBase * yStepDivisions;
        int multiGrid = 1;
        while (multiGrid < (yPixelRange / yStepInit)) {
            multiGrid *= 2;
        }
        yGridStep = yStepBase * multiGrid;
    }

    /**
     * Also the per-frame target of animateYUpperLimit; the grid step is not recomputed here.
     */
    public void setYUpperLimit(float upperLimit){
        yUpperLimit = upperLimit;
        invalidate();
    }

    /**
     * Uses the anchor day's weekday in the default-zone calendar: the offset reaches forward to
     * the Saturday ending its Sunday-to-Saturday week, so that Saturday becomes index 0.
     */
    private void updateWeekOffset(){
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(todayMillis);
        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                weekOffset = 5;
                break;
            case Calendar.TUESDAY:
                weekOffset = 4;
                break;
            case Calendar.WEDNESDAY:
                weekOffset = 3;
                break;
            case Calendar.THURSDAY:
                weekOffset = 2;
                break;
            case Calendar.FRIDAY:
                weekOffset = 1;
                break;
            case Calendar.SATURDAY:
                weekOffset = 0;
                break;
            case Calendar.SUNDAY:
                weekOffset = 6;
                break;
            default:
                weekOffset = 0;
        }
    }

    private int toDayIndex(long millis) {
        // calculate day index corresponding to chart system
        long dayIndexSinceEpoch = (millis + timeZone.getRawOffset()) / (24 * 60 * 60 * 1000);
        // Earlier days get larger indexes. Example: with the anchor on a Wednesday, weekOffset is
        // 3, so Wednesday is 3, the following Saturday 0 and the Sunday before 6, and the
        // unscrolled page shows that Sunday-to-Saturday week from left to right.
        return (int)(todayDayIndex - dayIndexSinceEpoch + weekOffset);
    }

    /**
     * Inverse of toDayIndex, giving the start of that day counted from the epoch. The raw
     * time-zone offset is subtracted, so the result falls on that local day.
     */
    private long dayIndexToMillis(int dayIndex) {
        // return day index to millis from date
        return (todayDayIndex - dayIndex + weekOffset) * 24 * 60 * 60 * 1000 - timeZone.getRawOffset();
    }

    public void setYTextDraw(boolean draw){
        yTextDraw = draw;
        invalidate();
    }

    /**
     * dayIndex repeats the map key so the tap handler can turn the entry back into millis.
     */
    private class DayEntry {
        public int dayIndex; // chart day index
        public int count;
    }

    public interface OnBarClickListener{
        void onBarClick(long id, int count);//id:timeMills,count:cal
    }

    /**
     * Only one listener is kept; passing null stops tap notifications, because the tap handler
     * checks for null.
     */
    public void setOnClickItemListener(OnBarClickListener listener){
        this.listener=listener;
    }

    private OnBarClickListener listener;

    private Paint highlightLinePaint;
}
