/*
 * Draws a water-progress gauge: an outer arc, a shape (a circle by default, or a square) filled
 * with a moving two-layer wave whose height tracks intake over goal, and the current and goal
 * values as text. onSizeChanged builds a one-period wave bitmap, a vertical gradient and the arc
 * rectangle, and onDraw combines them each frame. A looping waveAnimator shifts the wave sideways
 * and invalidates on each frame, which also shows the values written by the level animations.
 * setCurrentWater and setGoalWater keep targets while animatedCurrent and animatedGoal are what
 * gets drawn, and both level animations share levelAnimator.
 */
package com.telvavo.workoutwoman.weightloss.water;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.ResourceStyles;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class WaveView extends View {
    // drawing tools
    private RectF progressRect;

    private TextPaint valuePaint;
    private TextPaint subTextPaint;
    private Paint waveBorderPaint;
    private Paint waveFillPaint;

    // attributes
    private ShapeType shapeType;

    /**
     * Wave amplitude as a fraction of view height; in a 400 px view the wave swings 20 px either
     * side of its level.
     */
    private float waveScaleY = 0.05f;
    /**
     * Recomputed in every onDraw from animatedCurrent / animatedGoal.
     */
    private float progress = 0.5f;
    private float amplitude; // wave's amplitude
    private float waveScaleX = 1f;
    /**
     * Horizontal shift in view widths, from 0 to 1, written by waveAnimator.
     */
    private float waveOffset = 0f;

    private boolean showText = true;
    private boolean showProgress = true;

    private boolean strokeBorder = true;
    private int gradientStartColor = Color.GRAY;
    private int gradientEndColor = Color.GRAY;

    // animation

    private ValueAnimator waveAnimator;
    /**
     * Holds whichever current or goal animation was started last; starting either ends the other.
     */
    private ValueAnimator levelAnimator;

    /**
     * Vertical gradient from gradientStartColor to gradientEndColor, used for the wave fill and,
     * when progressColor is transparent, for the progress arc.
     */
    private Shader gradient;

    // shader containing repeated waves
    private BitmapShader waveShader;
    // scale matrix for the BitmapShader
    private Matrix waveMatrix;
    /**
     * Radians per pixel, so one sine period spans exactly the view width and the repeated shader
     * tiles without a seam.
     */
    private double angularStep;


    /**
     * Rest height of the wave inside the bitmap, at half the view height; drawWave moves it with
     * the matrix.
     */
    private float waterLevelY;
    private float viewWidth;


    /**
     * Targets last set by callers; the animated fields below move toward them and are what onDraw
     * uses.
     */
    private float currentWater;
    private float goalWater;
    private float animatedCurrent;
    private float animatedGoal;
    /**
     * Built by refreshUnits from a number pattern plus the unit name; the goal format adds a
     * leading from.
     */
    private String valueFormat;
    private String goalFormat;
    private int unitType;

    private static final int DEFAULT_WAVE_COLOR = Color.parseColor("#FFF7F7F7");
    private static final float DEFAULT_PROGRESS_WIDTH = CommonUtils.dpToPx(5.0F);

    /**
     * Transparent (0) makes drawProgress paint the arc with the gradient instead of a flat color.
     */
    private int progressColor = Color.TRANSPARENT;
    private int strokeColor = DEFAULT_WAVE_COLOR;
    private float progressWidth = DEFAULT_PROGRESS_WIDTH;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        shapeType = ShapeType.CIRCLE;

        if (attrs != null) {
            // Styleable indexes used here: 6 shape, 4 show text, 3 show progress, 5 stroke border,
            // 8 and 7 gradient start and end, 2 arc width, 1 progress color, 0 track color.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceStyles.CircleProgressBarStyleable.WaveView);
            shapeType = ShapeType.fromValue(typedArray.getInt(
                    6, /* default */ShapeType.CIRCLE.value));

            showText = typedArray.getBoolean(4, true);
            showProgress = typedArray.getBoolean(3, true);

            strokeBorder = typedArray.getBoolean(5, true);
            gradientStartColor = typedArray.getColor(8, Color.GRAY);
            gradientEndColor = typedArray.getColor(7, Color.GRAY);

            progressWidth = typedArray.getDimension(2, DEFAULT_PROGRESS_WIDTH);
            progressColor = typedArray.getColor(1, Color.TRANSPARENT);
            strokeColor = typedArray.getColor(0, DEFAULT_WAVE_COLOR);
            typedArray.recycle();
        }

        waveMatrix = new Matrix();

        // Must run before any drawing, because drawText formats with valueFormat and goalFormat.
        refreshUnits();

        // Runs after the attributes are read, because the border paint takes strokeColor and
        // progressWidth from them.
        initPaints();
        startWaveAnimation();


    }

    private void initPaints() {

        waveFillPaint = new Paint();
        waveFillPaint.setAntiAlias(true);

        waveBorderPaint = new Paint();
        waveBorderPaint.setAntiAlias(true);
        waveBorderPaint.setStyle(Paint.Style.STROKE);
        waveBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        waveBorderPaint.setColor(strokeColor);
        waveBorderPaint.setStrokeWidth(progressWidth);

        valuePaint = new TextPaint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(Color.parseColor("#FF1465C0"));
        valuePaint.setTextSize(CommonUtils.dpToPx(40));
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setTextAlign(Paint.Align.CENTER);


        subTextPaint = new TextPaint();
        subTextPaint.setAntiAlias(true);
        subTextPaint.setColor(Color.parseColor("#661465C0"));
        subTextPaint.setTextSize(CommonUtils.dpToPx(18));
        subTextPaint.setTypeface(Typeface.DEFAULT);
        subTextPaint.setTextAlign(Paint.Align.CENTER);
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Order matters: createWaveShader reads angularStep, amplitude, waterLevelY and viewWidth,
        // which updateSizes sets.
        updateSizes();
        createWaveShader();
        updateProgressRect();
    }

    private void updateSizes() {
        angularStep = 2 * Math.PI / getWidth();
        amplitude = getHeight() * waveScaleY / 1.0f;
        waterLevelY = 0.5f * getHeight();
        viewWidth = getWidth();
    }

    /**
     * region of the progress bar
     */
    private void updateProgressRect() {
        float strokeWidth = waveBorderPaint.getStrokeWidth();
        // Inset by half the stroke so the arc's full width stays inside the view.
        progressRect = new RectF(strokeWidth / 2f, strokeWidth / 2f, getWidth() - strokeWidth / 2f, getHeight() - strokeWidth / 2f);
    }

    /**
     * Create the shader that will contain the wave.
     */
    private void createWaveShader() {
        // Bitmap.createBitmap rejects zero sizes, so nothing is built before the view has a size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // generate one period of the wave path
        Bitmap mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);

        Paint wavePaint = new Paint();
        wavePaint.setStrokeWidth(2);
        wavePaint.setAntiAlias(true);


        final int endX = getWidth() + 1;
        final int endY = getHeight() + 1;

        float[] waveY = new float[endX];

        wavePaint.setAlpha(102);
        // Each column is a line from the sine curve down to the bottom, so everything under the
        // wave is filled. This first layer uses alpha 102, and its heights are kept for the second
        // layer.
        for (int beginX = 0; beginX < endX; beginX++) {
            double wx = beginX * angularStep;
            float beginY = (float) (waterLevelY + amplitude * Math.sin(wx));
            mCanvas.drawLine(beginX, beginY, beginX, endY, wavePaint);
            waveY[beginX] = beginY;
        }

        wavePaint.setAlpha(178);
        // second wave is the first one shifted by a quarter of the width
        int dx2 = (int) (viewWidth / 4f);

        for (int beginX = 0; beginX < endX; beginX++) {
            // Reuses the saved heights a quarter width ahead, wrapping with the modulo, and draws
            // them at alpha 178 over the first layer, so the overlap is more opaque than either
            // layer alone.
            mCanvas.drawLine(beginX, waveY[(beginX + dx2) % endX], beginX, endY, wavePaint);
        }


        // vertical gradient used for the fill and the progress arc
        gradient = new LinearGradient(0, 0, 0,
                getHeight(), gradientStartColor, gradientEndColor,
                Shader.TileMode.CLAMP);


        // use the bitmap to create the shader
        waveShader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startWaveAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // end() runs the level animation's end listener, which snaps the drawn value to its
        // target.
        cancelLevelAnimation();
        cancelWaveAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // progress is not capped, so 3000 of 2500 gives 1.2. A zero goal gives 0, and then no fill
        // is drawn.
        if(animatedGoal > 0) {
            progress = animatedCurrent / animatedGoal;
        } else {
            progress = 0;
        }

        if (progressWidth > 0) {
            drawProgress(canvas);
        }
        // The fill radius is half the width less one stroke width, or two stroke widths when
        // strokeBorder is set, leaving room for the arc.
        float radius = getWidth() / 2f;

        if(strokeBorder) {
           radius = radius - waveBorderPaint.getStrokeWidth() * 2;
        } else {
            radius = radius - waveBorderPaint.getStrokeWidth();
        }
        drawWave(canvas, radius);

        if (showText) {
            drawText(canvas);
        }
    }

    private void drawProgress(Canvas canvas) {
        if (progressWidth > 0) {
            // Clears the gradient a previous frame may have left on the shared border paint before
            // drawing the full-circle track.
            waveBorderPaint.setShader(null);
            waveBorderPaint.setColor(strokeColor);
            canvas.drawArc(progressRect, -90, 360, false, waveBorderPaint);

            if (showProgress) {
                if (progressColor == 0) {
                    waveBorderPaint.setShader(gradient);
                } else {
                    waveBorderPaint.setColor(progressColor);
                }

                // Starts at 12 o'clock (−90°) and sweeps clockwise by progress × 360, so 0.25
                // draws a quarter circle over the track.
                canvas.drawArc(progressRect, -90, progress * 360, false, waveBorderPaint);
            }

        }
    }

    private void drawWave(Canvas canvas, float minValue) {

        if (progress <= 0) {
            return;
        }
        // With the default scales both factors are 1, so the bitmap keeps its size.
        waveMatrix.setScale(waveScaleX / 1.0f, waveScaleY / 0.05f, 0, waterLevelY);

        waveMatrix.postTranslate(waveOffset * getWidth(), (0.5f - progress) * getHeight());
        waveShader.setLocalMatrix(waveMatrix);

        // DST_IN keeps the gradient only where the wave bitmap has alpha, so the fill shows the
        // gradient colors at the wave's two opacities. A new ComposeShader is built on every
        // frame.
        waveFillPaint.setShader(new ComposeShader(gradient, waveShader, PorterDuff.Mode.DST_IN));

        // The square's side is twice the fill radius, centered in the view.
        if (shapeType == ShapeType.SQUARE) {
            float left = getWidth() / 2f - minValue;
            float top = getHeight() / 2f - minValue;
            canvas.drawRect(left, top, left + minValue * 2, top+ minValue * 2, waveFillPaint);
        } else {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, minValue, waveFillPaint);
        }
    }

    private void drawText(Canvas canvas) {
        String value;
        String goalValue;

        // Millilitres are truncated to whole numbers and grouped by CommonUtils.formatThousands;
        // ounces go as floats to the float pattern.
        if (unitType != WaterPrefs.UNIT_TYPE_OUNCE) {
            int c = (int) animatedCurrent;
            int g = (int) animatedGoal;

            value = String.format(valueFormat, CommonUtils.formatThousands((double) c));
            goalValue =  String.format(goalFormat, CommonUtils.formatThousands((double) g));
        } else {
            value = String.format(valueFormat, animatedCurrent);
            goalValue = String.format(goalFormat, animatedGoal);
        }


        Paint.FontMetrics fm1 = valuePaint.getFontMetrics();
        float vh = fm1.bottom - fm1.top;

        Paint.FontMetrics fm2 = subTextPaint.getFontMetrics();
        float sh = fm2.bottom - fm2.top;

        // Both lines stack as one block centered vertically. With height 400, value height 50 and
        // goal height 25, space is 325: the value spans 162.5 to 212.5 and the goal 212.5 to
        // 237.5.
        float space = getHeight() - vh - sh;


        // fm1.top is negative, so subtracting it puts the top of the value text at space / 2.
        float valueBaseLine = space / 2 - fm1.top;
        canvas.drawText(value, getWidth() / 2, valueBaseLine, valuePaint);

        // Puts the bottom of the goal text at the bottom edge of the block.
        float subTextBaseLine = (getHeight() + vh + sh) / 2 - fm2.bottom;
        canvas.drawText(goalValue, getWidth() / 2, subTextBaseLine, subTextPaint);
    }

    /**
     * Runs from 0 to 1 each second, forever. Because the bitmap holds one period per width, the
     * wave moves one width per second and wraps seamlessly. The level animators never invalidate,
     * so their progress shows only through these redraws.
     */
    private ValueAnimator createWaveAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {

                waveOffset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        return animator;
    }

    private ValueAnimator createCurrentAnimator(final float from, final float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        // Duration scales with the change as a share of the goal, 10 s for a full goal, capped at
        // 10 s; with goal 2500 a 250 ml change takes 1000 ms. With animatedGoal 0 the quotient is
        // infinite and casts to Long.MAX_VALUE, so the cap applies; 0 / 0 is NaN and casts to 0
        // ms.
        final long duration = (long) ((Math.abs(to - from) / animatedGoal) * 10000);

        animator.setDuration(duration > 10000 ? 10000 : duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // The start and end listeners set the exact endpoints, so ending early still
                // leaves animatedCurrent at to.
                if (animation.isRunning()) {
                    animatedCurrent = (float) animation.getAnimatedValue();
                }
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                animatedCurrent = from;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animatedCurrent = to;
            }
        });

        return animator;
    }

    private ValueAnimator createGoalAnimator(final float from, final float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);

        // Duration scales with the change in progress. With a current of 1250, moving the goal
        // from 2500 to 1250 takes progress from 0.5 to 1.0, giving 5000 ms. A zero from or to
        // makes the term infinite, so the cap gives 10 s.
        final long duration = (long) ((Math.abs(animatedCurrent / from - animatedCurrent / to)) * 10000);
        animator.setDuration(duration > 10000 ? 10000 : duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                if (animation.isStarted()) {
                    animatedGoal = (float) animation.getAnimatedValue();
                }
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                animatedGoal = from;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animatedGoal = to;
            }
        });

        return animator;
    }

    private void startWaveAnimation() {
        // post defers the work to the view's message queue. The cancel inside keeps one animator
        // when both the constructor and onAttachedToWindow call this.
        post(new Runnable() {
            @Override
            public void run() {
                cancelWaveAnimation();
                waveAnimator = createWaveAnimator();

                waveAnimator.start();
            }
        });
    }

    public void cancelWaveAnimation() {
        if (waveAnimator != null) {
            // Clearing the reference makes resumeWave and pauseWave do nothing until
            // startWaveAnimation runs again.
            waveAnimator.end();
            waveAnimator = null;
        }
    }

    /**
     * from and to are captured at the call, but the animator starts only when the posted runnable
     * runs.
     */
    private void animateCurrentTo(final float from, final float to) {
        post(new Runnable() {
            @Override
            public void run() {
                // Ending the shared animator snaps a running goal animation to its target, so an
                // animated goal change followed by an animated current change can see the goal
                // part cut short.
                cancelLevelAnimation();
                levelAnimator = createCurrentAnimator(from, to);

                levelAnimator.start();
            }
        });
    }

    private void animateGoalTo(final float from, final float to) {
        post(new Runnable() {
            @Override
            public void run() {
                cancelLevelAnimation();
                levelAnimator = createGoalAnimator(from, to);

                levelAnimator.start();
            }
        });
    }

    public void cancelLevelAnimation() {
        if (levelAnimator != null) {
            levelAnimator.end();
            levelAnimator = null;
        }
    }

    public float getCurrentWater() {
        return currentWater;
    }


    public void setCurrentWater(float currentWater, boolean useAnimaion) {

        // Caps at WaterPrefs.getMaxWaterAmount in the current unit and shows the water_limit
        // toast.
        if(currentWater > WaterPrefs.getMaxWaterAmount()) {
            currentWater = WaterPrefs.getMaxWaterAmount();
            Toast.makeText(getContext(), getContext().getString(R.string.water_limit), Toast.LENGTH_SHORT).show();
        }

        if (useAnimaion) {
            // Animates from the previous target, not from animatedCurrent, so a change made
            // mid-animation starts from where the last one was heading.
            animateCurrentTo(this.currentWater, currentWater);
        } else {

            // Without animation the drawn value jumps at once, and postInvalidate requests the
            // redraw from any thread.
            animatedCurrent = currentWater;
            postInvalidate();
        }

        this.currentWater = currentWater;
    }

    public void refreshUnits() {
        unitType = WaterPrefs.getUnitType();
        // Call again after WaterPrefs.setUnitType, since the unit, the format choice and the unit
        // name are read only here.
        valueFormat = getContext().getString(unitType == WaterPrefs.UNIT_TYPE_OUNCE ? R.string.format_float_capacity_value : R.string.format_int_capacity_value) + WaterPrefs.getUnitName(getContext());
        goalFormat = "from " + valueFormat;
    }

    /**
     * Adds to the target, not to the drawn value, so quick repeated calls add up in full.
     */
    public void addWater(int water, boolean useAnimaion) {
        setCurrentWater(currentWater + water, useAnimaion);
    }

    public float getGoalWater() {
        return goalWater;
    }

    public void setGoalWater(float goalWater, boolean useAnimaion) {

        if (useAnimaion) {
            animateGoalTo(this.goalWater, goalWater);
        } else {
            // No invalidate here; the new goal shows on the next wave frame.
            animatedGoal = goalWater;
        }

        this.goalWater = goalWater;
    }

    /**
     * Updates the border paint and the arc rectangle; the change shows on the next frame.
     */
    public void setProgressWidth(float width) {
        progressWidth = width;
        waveBorderPaint.setStrokeWidth(progressWidth);
        updateProgressRect();
    }


    public void setShapeType(ShapeType value) {
        if (shapeType != value) {
            shapeType = value;
            requestLayout();
        }
    }

    public void setShowText(boolean value) {
        showText = value;
        postInvalidate();
    }


    public enum ShapeType {
        /**
         * The values 1 and 2 match the integer read from the shape attribute in the constructor.
         */
        CIRCLE(1), SQUARE(2);

        ShapeType(int ordinal) {
            this.value = ordinal;
        }

        int value;

        /**
         * Get ShapeType from int value.
         */
        public static ShapeType fromValue(int value) {
            switch (value) {
                case 1:
                    return CIRCLE;
                case 2:
                    return SQUARE;
                // Any other value falls back to CIRCLE, the constructor default.
                default:
                    return CIRCLE;
            }
        }
    }

    public void resumeWave() {
        if (waveAnimator != null && waveAnimator.isPaused()) {
            waveAnimator.resume();
        }
    }

    /**
     * Pausing stops the waveOffset updates and the per-frame invalidate with them, so level
     * animations stop showing until resumeWave.
     */
    public void pauseWave() {
        if (waveAnimator != null && waveAnimator.isRunning()) {
            waveAnimator.pause();
        }
    }
}
