/*
 * Spinner built from an inflated layout whose outer ring image turns using a rotation animation
 * loaded from resources. startRotation starts that animation and stopRotation clears it, while
 * alpha and rotation calls go to the ring alone.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.telvavo.workoutwoman.weightloss.R;

public class LoadingView extends RelativeLayout
{

	private static final String TAG = "LoadingView";

	private Animation rotateAnimation;
	private AppCompatImageView outerRing;

	public LoadingView(Context context)
	{
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		LayoutInflater.from(context).inflate(R.layout.layout_loading_view, this);
		outerRing = (AppCompatImageView) findViewById(R.id.header_progress_outer);
		rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.refresh_rotate_clockwise);
		// A linear interpolator keeps the turning speed constant and replaces whatever
		// interpolator the resource set.
		rotateAnimation.setInterpolator(new LinearInterpolator());
	}

	public void startRotation()
	{
		// Resetting the rotation first makes each start begin from the same angle.
		setOuterRingRotation(0f);
		if (rotateAnimation != null)
		{
			outerRing.startAnimation(rotateAnimation);
		}
	}

	public void stopRotation()
	{
		outerRing.clearAnimation();
	}

	/**
	 * Overridden so only the ring fades, and the view's own alpha is never changed.
	 */
	@Override public void setAlpha(float alpha)
	{
		outerRing.setAlpha(alpha);
	}

	public void setOuterRingRotation(float rotation)
	{
		outerRing.setRotation(rotation);
	}
}
