/*
 * Shows a row of stars that each flash a yellow highlight once when the view is created. When the
 * last star's intro ends, its gray star starts pulsing and clicks are accepted. An accepted click
 * logs an analytics event and sets isRating, which stops the pulse from restarting. It also
 * replays the yellow grow-and-fade on every star from the first up to the clicked one. When those
 * animations end, the listener gets the clicked star's 0-based index and is then cleared, so later
 * clicks are ignored. The ratingDone, isRating and isDetached flags are shared between click
 * handling and the animator callbacks.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class RatingBarView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Receives the 0-based index of the clicked star, so index 4 means the fifth of five stars.
	 */
	interface RatingListener
	{
		void onRatingSelected(int rating);
	}

	/**
	 * Pixel sizes converted from dp once, when the class loads; the instance fields below start
	 * from these values.
	 */
	private static final int STAR_MARGIN = CommonUtils.dpToPx(5);
	private static final int STAR_WIDTH = CommonUtils.dpToPx(35);
	private static final int STAR_HEIGHT = CommonUtils.dpToPx(35);
	private RatingListener listener;
	private Context context;
	private String flurryTag;
	/**
	 * Number of stars that initStars builds; the intro and click code treat the child at starCount
	 * - 1 as the last star.
	 */
	private int starCount = 5;
	private int starMargin = STAR_MARGIN;
	private int starWidth = STAR_WIDTH;
	private int starHeight = STAR_HEIGHT;
	/**
	 * Set only when the last star's intro sequence ends; until then onClick ignores every tap.
	 */
	private boolean ratingDone = false;
	/**
	 * Set by the first accepted click; it stops the pulse loop from restarting and lets the fill
	 * animations deliver the rating.
	 */
	private boolean isRating = false;
	/**
	 * Set when the view leaves the window, so the pulse loop drops its listener instead of
	 * starting again.
	 */
	private boolean isDetached = false;

	/**
	 * Two stacked image views of the same size: child 0 is the gray star and child 1 is the yellow
	 * star, which starts fully transparent. The animation code finds them by these positions.
	 */
	class RatingStar extends FrameLayout
	{

		public RatingStar(Context context)
		{
			super(context);
			initChildren();
		}

		private void initChildren()
		{
			// Lets the yellow star draw beyond the frame's bounds while it is scaled up to 1.2.
			setClipChildren(false);
			LayoutParams paramsStar = new LayoutParams(starWidth, starHeight);

			AppCompatImageView grayStar = new AppCompatImageView(context);
			grayStar.setImageResource(R.drawable.rating_star_unselected);
			grayStar.setLayoutParams(paramsStar);
			addView(grayStar);

			AppCompatImageView yellowStar = new AppCompatImageView(context);
			yellowStar.setImageResource(R.drawable.rating_star_selected);
			yellowStar.setAlpha(0.0f);
			yellowStar.setLayoutParams(paramsStar);
			addView(yellowStar);
		}
	}

	public RatingBarView(Context context)
	{
		this(context, null);
	}

	public RatingBarView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RatingBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		initStars();
	}

	/**
	 * Builds the stars left to right and tags each with its index for onClick. Each intro starts
	 * right after its star is added, so all intros run at the same time.
	 */
	private void initStars()
	{
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setClipChildren(false);
		for (int i = 0; i < starCount; i++)
		{
			RatingStar star = new RatingStar(context);
			LayoutParams paramsStar = new LayoutParams(starWidth, starHeight);
			paramsStar.setMargins(starMargin, starMargin, starMargin, starMargin);
			star.setLayoutParams(paramsStar);
			// The Integer tag is cast back to int in onClick and animateStarIn; it is the rating
			// index.
			star.setTag(i);
			star.setOnClickListener(this);

			addView(star);

			animateStarIn(star);
		}
	}

	/**
	 * Grows the yellow star from scale 0 through 1.2 to 1 while fading it to full opacity over
	 * 1000 ms. It then fades the star out in 100 ms, which leaves the gray star visible again.
	 */
	private void animateStarIn(RatingStar view)
	{
		if (view == null || view.getChildCount() < 2)
		{
			return;
		}

		final AppCompatImageView grayStar = (AppCompatImageView) view.getChildAt(0);
		final AppCompatImageView yellowStar = (AppCompatImageView) view.getChildAt(1);

		if (grayStar == null || yellowStar == null)
		{
			return;
		}

		final AnimatorSet sequenceSet = new AnimatorSet();
		AnimatorSet AnimatorSet = new AnimatorSet();
		ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(yellowStar, "scaleX", 0f, 1.2f, 1f);
		scaleDownX.setDuration(1000);
		ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(yellowStar, "scaleY", 0f, 1.2f, 1f);
		scaleDownY.setDuration(1000);
		ObjectAnimator alphaIn = ObjectAnimator.ofFloat(yellowStar, "alpha", 0f, 0.8f, 1f);
		alphaIn.setDuration(1000);
		AnimatorSet.playTogether(scaleDownX, scaleDownY, alphaIn);

		ObjectAnimator alphaOut = ObjectAnimator.ofFloat(yellowStar, "alpha", 1f, 0f);
		alphaOut.setDuration(100);


		sequenceSet.playSequentially(AnimatorSet, alphaOut);
		sequenceSet.start();
		// Only the last star's sequence gets this end listener, so pulsing and click acceptance
		// start once, about 1100 ms after creation.
		if ((int) view.getTag() == starCount - 1)
		{
			sequenceSet.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					pulseStar(grayStar);
					ratingDone = true;
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			});
		}
	}

	/**
	 * Scales the gray star from 1 to 1.2 and back to 1 over 750 ms. The end callback restarts the
	 * same set, so the loop continues until a rating is chosen or the view is detached.
	 */
	private void pulseStar(final AppCompatImageView grayStar)
	{
		final AnimatorSet pulseSet = new AnimatorSet();
		ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(grayStar, "scaleX", 1.0f, 1.2f, 1f);
		scaleDownX.setDuration(750);
		ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(grayStar, "scaleY", 1.0f, 1.2f, 1f);
		scaleDownY.setDuration(750);
		pulseSet.playTogether(scaleDownX, scaleDownY);
		pulseSet.start();
		pulseSet.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (isDetached)
				{
					// Removing the listener ends the loop for good, because no end callback is
					// left to restart the set.
					pulseSet.removeAllListeners();
					return;
				}

				// keep pulsing until the user picks a rating
				if (!isRating)
				{
					animation.start();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
	}

	/**
	 * Replays the yellow grow-and-fade on stars 0 through index and leaves them at full opacity;
	 * for index 2 with five stars, stars 0, 1 and 2 turn yellow. The outer check skips any index
	 * past the last star, and a missing or malformed child stops the loop early.
	 */
	private void animateStarsUpTo(final int index)
	{
		if (starCount >= index + 1)
		{


			for (int i = 0; i < index + 1; i++)
			{
				final RatingStar star = (RatingStar) getChildAt(i);
				if (star == null || star.getChildCount() < 2)
				{
					return;
				}


				final AppCompatImageView yellowStar = (AppCompatImageView) star.getChildAt(1);

				if (yellowStar == null)
				{
					return;
				}

				AnimatorSet AnimatorSet = new AnimatorSet();
				ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(yellowStar, "scaleX", 0f, 1.2f, 1f);
				scaleDownX.setDuration(1000);
				ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(yellowStar, "scaleY", 0f, 1.2f, 1f);
				scaleDownY.setDuration(1000);
				ObjectAnimator alphaIn = ObjectAnimator.ofFloat(yellowStar, "alpha", 0f, 0.8f, 1f);
				alphaIn.setDuration(1000);
				AnimatorSet.playTogether(scaleDownX, scaleDownY, alphaIn);

				AnimatorSet.start();
				AnimatorSet.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{

					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Every filled star ends after the same 1000 ms, but the listener is
						// nulled after its first call, so onRatingSelected fires only once.
						if (isRating && listener != null)
						{
							listener.onRatingSelected(index);
							listener = null;
						}
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{

					}
				});
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		isDetached = true;
	}

	@Override
	public void onClick(View v)
	{
		// Ignores clicks that come before the intro has finished or after the rating has been
		// delivered.
		if (listener == null || !ratingDone)
		{
			return;
		}
		final int index = (int) v.getTag();
		// Reports the 1-based star number, so a click on index 0 logs "1", together with the tag
		// given to setStrForFlurry.
		com.tormerio.app.analytics.AnalyticsFacade.logEvent("Rating_Click", "star", String.valueOf(index + 1), "from", flurryTag);
		// This is set before the checks below, so the pulse stops restarting even when those
		// checks return early.
		isRating = true;
		RatingStar lastStar = (RatingStar) getChildAt(starCount - 1);
		if (lastStar == null || lastStar.getChildCount() < 2)
		{
			return;
		}
		AppCompatImageView lastYellowStar = (AppCompatImageView) lastStar.getChildAt(1);
		if (lastYellowStar == null)
		{
			return;
		}
		lastYellowStar.clearAnimation();
		animateStarsUpTo(index);
	}

	public void setRatingClickListener(RatingListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets the source tag attached to the click analytics event; it stays null unless this is
	 * called.
	 */
	public void setStrForFlurry(String s)
	{
		flurryTag = s;
	}
}
