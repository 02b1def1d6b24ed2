/*
 * Circular countdown: a ring drawn in dispatchDraw fills clockwise from the top as progress grows,
 * with a centered number showing the seconds left. startCountdown cancels any running countdown,
 * then plays one ValueAnimator inside an AnimatorSet. The inner animator updates progress,
 * currentLeftTime and the text on each frame, and it calls resetViews when it ends or is
 * cancelled. The set's own listener reports completion to the CountdownFinishListener.
 * pauseCountdown and resumeCountdown act on that set and do nothing when none exists.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.Keep;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class CustomTimerView extends FrameLayout
{

	private float progress;
	private int strokeWidth;
	private int ringBackgroundColor;
	private int ringProgressColor;
	private RectF arcBounds;
	private TextView timeText;
	private View dotView;
	private AppCompatImageView pauseIcon;
	private AnimatorSet animatorSet;
	private Paint backgroundPaint;
	private Paint progressPaint;
	private CountdownFinishListener countdownFinishListener;
	private int currentLeftTime = 0;
	/**
	 * Fixed pixel sizes for the pause icon, converted once from dp for the whole class.
	 */
	private static final int iconWidth = CommonUtils.dpToPx(46f);
	private static final int iconHeight = CommonUtils.dpToPx(46f);

	public CustomTimerView(Context context)
	{
		this(context, null);
	}

	public CustomTimerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CustomTimerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.strokeWidth = CommonUtils.dpToPx(4.7f);
		this.backgroundPaint = new Paint();
		this.progressPaint = new Paint();
		this.arcBounds = new RectF();
		this.progress = 0F;
		this.ringBackgroundColor = 0xffd8dde4;
		this.ringProgressColor = 0xfff6635f;
		// A hardware layer renders the view through an offscreen buffer, and the same is set on
		// the text and the dot below.
		setLayerType(LAYER_TYPE_HARDWARE, null);
		setBackground(null);
		initViews(context);
		// Children are added in this order, so the pause icon draws above the text and the text
		// above the dot.
		addView(dotView);
		addView(timeText);
		addView(pauseIcon);
	}

	private void initViews(Context context)
	{
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setColor(ringBackgroundColor);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(ringProgressColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);

		timeText = new TextView(context);
		timeText.setLayerType(LAYER_TYPE_HARDWARE, null);
		timeText.setTextColor(0xff000000);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
		timeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		timeText.setGravity(Gravity.CENTER);
		timeText.setVisibility(GONE);

		ShapeDrawable dotDrawable = new ShapeDrawable(new OvalShape());
		dotDrawable.getPaint().setColor(ringProgressColor);
		dotView = new View(context);
		dotView.setLayerType(LAYER_TYPE_HARDWARE, null);
		dotView.setBackground(dotDrawable);
		dotView.setVisibility(GONE);

		pauseIcon = new AppCompatImageView(context);
		FrameLayout.LayoutParams iconPara = new FrameLayout.LayoutParams(iconWidth, iconHeight, Gravity.CENTER);
		pauseIcon.setLayoutParams(iconPara);
		pauseIcon.setImageResource(R.drawable.training_pause);
		pauseIcon.setVisibility(GONE);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The text and the dot are resized to the full view on each size change, which keeps the
		// number centered in the ring.
		timeText.setLayoutParams(new LayoutParams(w, h, Gravity.CENTER));
		dotView.setLayoutParams(new LayoutParams(w, h, Gravity.CENTER));
		// Insetting by half the stroke keeps the whole stroke inside the view: a 100-pixel-wide
		// view with a 4-pixel stroke gets bounds from 2 to 98.
		arcBounds.set(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f);
	}

	/**
	 * Drawing here rather than in onDraw still works although a ViewGroup skips onDraw by default.
	 * Painting before super.dispatchDraw puts the ring beneath the children.
	 */
	@Override protected void dispatchDraw(Canvas canvas)
	{
		// Both arcs start at -90 degrees, the top. The second sweeps 360 * progress, so a progress
		// of 0.25 covers a quarter turn clockwise.
		canvas.drawArc(arcBounds, -90f, 360f, false, backgroundPaint);
		canvas.drawArc(arcBounds, -90f, 360f * progress, false, progressPaint);
		super.dispatchDraw(canvas);
	}

	public void pauseCountdown()
	{
		if (animatorSet != null)
		{
			animatorSet.pause();
		}
	}

	public void resumeCountdown()
	{
		if (animatorSet != null)
		{
			animatorSet.resume();
		}
	}

	private Animator createCountdownAnimator(final int duration)
	{
		final int durationMs = duration * 1000;
		// The value runs from just under the full duration down to 1 ms. For duration 3 that is
		// 2999 to 1 over 3000 ms, so progress goes from about 0.0003 to about 0.9997. The left
		// time (int)v / 1000 + 1 reads 3 from 2999 down to 2000, then 2, then 1, and never shows
		// 0.
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(durationMs - 1f, 1f);
		valueAnimator.setInterpolator(new LinearInterpolator());
		valueAnimator.setDuration(durationMs);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override public void onAnimationUpdate(ValueAnimator animator)
			{
				float animatedValue = (float) animator.getAnimatedValue();
				setProgress(1f - animatedValue / durationMs);
				currentLeftTime = ((int) animatedValue) / 1000 + 1;
				timeText.setText(String.valueOf(currentLeftTime));
			}
		});
		valueAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override public void onAnimationStart(Animator animation)
			{
				timeText.setVisibility(VISIBLE);
			}

			@Override public void onAnimationEnd(Animator animation)
			{
				resetViews();
			}

			@Override public void onAnimationCancel(Animator animation)
			{
				resetViews();
			}
		});
		return valueAnimator;
	}

	public void startCountdown(int duration)
	{
		// Ending any earlier countdown first means only one set runs, and a replaced countdown
		// cannot call the finish listener.
		cancelCountdown();
		animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new LinearInterpolator());
		animatorSet.play(createCountdownAnimator(duration));
		animatorSet.addListener(new AnimatorListenerAdapter()
		{
			@Override public void onAnimationEnd(Animator animation)
			{
				if (countdownFinishListener != null)
				{
					countdownFinishListener.onCountdownFinish();
				}
			}
		});
		animatorSet.start();
	}

	public void cancelCountdown()
	{
		if (animatorSet != null)
		{
			// Listeners are removed before cancel because cancel also delivers onAnimationEnd,
			// which would otherwise call the finish listener. The inner animator keeps its own
			// listener, so cancelling still resets the views.
			animatorSet.removeAllListeners();
			animatorSet.cancel();
			animatorSet = null;
		}
	}

	public void resetViews()
	{
		// Restores the text to its starting look (opacity, scale and color), then hides it along
		// with the dot and the icon and empties the ring.
		setProgress(0f);
		timeText.setText(null);
		timeText.setAlpha(1f);
		timeText.setScaleX(1f);
		timeText.setScaleY(1f);
		timeText.setTextColor(0xff000000);
		timeText.setVisibility(GONE);
		dotView.setVisibility(GONE);
		pauseIcon.setVisibility(GONE);
	}

	public float getProgress()
	{
		return progress;
	}

	@Keep
	public void setProgress(float progress)
	{
		this.progress = progress;
		invalidate();
	}

	public void setTimeTextSize(float dp)
	{
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
	}

	public void setTimeTextColor(int timeTextColor)
	{
		timeText.setTextColor(timeTextColor);
	}

	/**
	 * Only the paint changes and no invalidate is made, so the new color appears on the next
	 * redraw.
	 */
	public void setProgressBackgroundColor(int progressBackgroundColor)
	{
		backgroundPaint.setColor(progressBackgroundColor);
	}

	public void setOnCountdownFinishListener(CountdownFinishListener countdownFinishListener)
	{
		this.countdownFinishListener = countdownFinishListener;
	}

	public int getCurrentLeftTime()
	{
		return currentLeftTime;
	}

	public String getTimeText()
	{
		// Returns "0" when there is no text, as after resetViews has cleared it.
		if (timeText != null && !TextUtils.isEmpty(timeText.getText()))
		{
			return timeText.getText().toString();
		}
		return "0";
	}

	public interface CountdownFinishListener
	{
		void onCountdownFinish();
	}
}
