/*
 * Text view that counts up from zero to targetValue when startAnimation is called, easing in and
 * out over animationDuration milliseconds. animationStyle chooses how each frame is formatted: one
 * decimal place, a mm:ss clock or a whole number. The three settings come from XML attributes or
 * from the setters.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.telvavo.workoutwoman.weightloss.ResourceStyles;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.text.DecimalFormat;

public class IncreaseAnimTextView extends AppCompatTextView
{

	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private int animationDuration = 2000;
	private int animationStyle = 0;
	private float targetValue;

	public IncreaseAnimTextView(Context context)
	{
		this(context, null);
	}

	public IncreaseAnimTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public IncreaseAnimTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		// Attributes are read only when the view is inflated from XML; a view built in code keeps
		// duration 2000, style 0 and target 0. From XML the target defaults to 2000 when it is not
		// set.
		if (attrs != null)
		{
			TypedArray array = context.obtainStyledAttributes(attrs, ResourceStyles.CircleProgressBarStyleable.IncreaseAnimTextView);
			animationStyle = array.getInt(1, 0);
			animationDuration = array.getInteger(0, animationDuration);
			targetValue = array.getFloat(2, 2000f);
			array.recycle();
		}
	}

	public int getAnimationDuration()
	{
		return animationDuration;
	}

	public void setAnimationDuration(int animationDuration)
	{
		this.animationDuration = animationDuration;
	}

	public int getAnimationStyle()
	{
		return animationStyle;
	}

	public void setAnimationStyle(int animationStyle)
	{
		this.animationStyle = animationStyle;
	}

	public float getTargetValue()
	{
		return targetValue;
	}

	public void setTargetValue(float targetValue)
	{
		this.targetValue = targetValue;
	}

	public void startAnimation()
	{
		// The animator produces a 0..1 fraction, and the listener multiplies it by targetValue on
		// each frame. A change to targetValue after start therefore takes effect on the next
		// frame.
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(animationDuration);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override public void onAnimationUpdate(ValueAnimator animator)
			{
				float value = (float) animator.getAnimatedValue() * targetValue;
				// style 2: decimal, style 1: mm:ss clock, otherwise integer
				if (animationStyle == 2)
					showDecimalText(value);
				else if (animationStyle == 1)
					showClockText((int) value);
				else
					showIntText((int) value);
			}
		});
		animator.start();
	}

	private void showClockText(int value)
	{
		// The value is taken as seconds and converted to milliseconds for the formatter.
		setText(CommonUtils.formatDateUtc(value * 1000, "mm:ss"));
	}

	private void showIntText(int value)
	{
		setText(String.valueOf(value));
	}

	private void showDecimalText(float value)
	{
		// The "0.0" pattern keeps one decimal place, so 7.26 shows as "7.3".
		setText(String.valueOf(decimalFormat.format(value)));
	}
}
