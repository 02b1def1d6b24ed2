/*
 * Draws a horizontal slider made of a draggable cursor label above a track whose filled part
 * follows the cursor. The cursor snaps to evenly spaced steps, one for each entry in scaleValues.
 * Track ends, step width and point positions depend on measured widths, so they are computed in a
 * post to the cursor after its first layout. The inner CursorTextView turns touch moves into a
 * clamped translationX and reports it through CursorDragListener. The outer view turns that offset
 * into an index and updates the label; on release it notifies ScaleValueListener and animates the
 * cursor to the snapped step. A label and a dot mark recommendIndex.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class ScaleSelectorView extends LinearLayout
{
	private Drawable cursorDrawable = null;
	private Paint paint;
	private int currentIndex = 0;
	private CursorTextView cursor;
	/**
	 * Distance in pixels of the cursor from the track start. onDraw uses it as the length of the
	 * filled track; drag moves and animator updates both write it.
	 */
	private float cursorOffset = 0;

	private int recommendIndex = 0;
	private TextView recommendText;

	/**
	 * The value shown for each step. Layout depends only on the array length; stepWidth divides by
	 * length - 1, so it is finite only with two or more entries.
	 */
	private int[] scaleValues = {0, 1};
	private PointF[] scalePoints;

	private int themeColor = Color.BLUE;
	/**
	 * Track thickness in pixels. It is also the gap between topY and bottomY and the stroke width
	 * used for the dots.
	 */
	private int paintWidth = CommonUtils.dpToPx(3);

	/**
	 * Track geometry in view pixels. The track runs from centerX (half the cursor width) to
	 * rightX, so the cursor's centre stays over the track at both ends. Vertically it spans topY
	 * to bottomY, below the cursor.
	 */
	private float centerX;
	private float rightX;
	private float topY;
	private float bottomY;

	private float trackLength;

	private boolean showScalePoint = false;
	private boolean showRecommendPoint = true;

	/**
	 * Distance in pixels between adjacent steps, equal to trackLength / (scaleValues.length - 1);
	 * for a 300 px track and 4 values it is 100 px.
	 */
	private float stepWidth;

	private ScaleValueListener listener;

	public interface ScaleValueListener
	{
		void onScaleChanged(int currentValue);
	}

	public ScaleSelectorView(Context context)
	{
		this(context, null);
	}

	public ScaleSelectorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, -1);
	}

	public ScaleSelectorView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOrientation(LinearLayout.VERTICAL);
		setWillNotDraw(false);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		cursorDrawable = ContextCompat.getDrawable(context, R.drawable.icon_cursor_time);
		// Tints the cursor background with the theme colour; setThemeColor later retints this same
		// drawable.
		cursorDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);

		setupCursor();

		setupRecommendText();

		setupPaint();
	}

	private void setupCursor()
	{
		cursor = new CursorTextView(getContext());
		if (cursorDrawable != null)
		{
			cursor.setBackground(cursorDrawable);
		}
		cursor.setGravity(Gravity.CENTER_HORIZONTAL);
		cursor.setText(String.valueOf(scaleValues[currentIndex]));
		cursor.setTextColor(Color.WHITE);
		cursor.setTextSize(18);
		LayoutParams cursorLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		cursor.setLayoutParams(cursorLp);
		addView(cursor);

		// Runs after the cursor and this view have been measured, because every position below
		// comes from their sizes. The order matters: stepWidth must exist before moveCursorTo and
		// updateRecommendPosition run, and the track coordinates must exist before computePoints.
		cursor.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Uses integer division, so an odd cursor width of 61 px gives centerX = 30.
				centerX = cursor.getWidth() / 2;
				rightX = getWidth() - centerX;
				topY = cursor.getHeight() + CommonUtils.dpToPx(8);
				bottomY = topY + paintWidth;

				trackLength = rightX - centerX;
				stepWidth = trackLength / (scaleValues.length - 1);
				// Limits dragging so translationX stays between 0 and trackLength.
				cursor.setMaxX(trackLength);
				cursorOffset = currentIndex * stepWidth;
				moveCursorTo(currentIndex,false);

				updateRecommendPosition();

				computePoints();
			}
		});

		cursor.setDragListener(new CursorDragListener()
		{
			@Override
			public void onDragStart()
			{

			}

			@Override
			public void onDragMove(float translationX)
			{
				cursorOffset = translationX;
				// During a drag the label shows the nearest step's value, while the cursor follows
				// the finger without snapping.
				cursor.setText(String.valueOf(scaleValues[indexForOffset(cursorOffset)]));

				postInvalidate();
			}

			@Override
			public void onDragEnd(float translationX)
			{
				// Snaps to the nearest step, reports that step's value, and then animates the
				// cursor there over 200 ms.
				currentIndex = indexForOffset(translationX);
				if(listener != null)
					listener.onScaleChanged(scaleValues[currentIndex]);

				moveCursorTo(currentIndex,true);
			}
		});
	}

	/**
	 * Rounds the offset to the nearest step: with 100 px steps, 149 px gives 1 and 150 px gives 2.
	 * An index outside the array falls back to 0 instead of being clamped.
	 */
	private int indexForOffset(float offset)
	{
		int index = Math.round(offset / stepWidth);
		if(index < 0 || index >= scaleValues.length)
			index = 0;

		return index;
	}

	private void setupRecommendText()
	{
		recommendText = new TextView(getContext());
		recommendText.setTextColor(Color.BLACK);
		recommendText.setTextSize(12);
		recommendText.setText(R.string.recommend);
		LayoutParams recommendLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		recommendLp.topMargin = CommonUtils.dpToPx(16);
		recommendText.setLayoutParams(recommendLp);
		addView(recommendText);
	}

	private void setupPaint()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(paintWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	private void computePoints()
	{
		scalePoints = new PointF[scaleValues.length];
		for (int i = 0; i < scaleValues.length; i++)
		{
			PointF p = new PointF(centerX + i * stepWidth, (topY + bottomY) / 2);
			scalePoints[i] = p;
		}
	}

	private void updateRecommendPosition()
	{
		// Centres the label under the recommended step. If it would start left of the view it
		// moves to 0; if it would overflow on the right it is pulled back to the view width minus
		// its own width and the right padding.
		float recommendX = centerX + recommendIndex * stepWidth - recommendText.getWidth() / 2;
		if(recommendX < 0)
			recommendX = 0;
		else if(recommendX > getWidth() - recommendText.getWidth())
			recommendX = getWidth() - recommendText.getWidth() - getPaddingRight();
		LayoutParams rawLp = (LayoutParams) recommendText.getLayoutParams();
		rawLp.leftMargin = (int) recommendX;
		recommendText.setLayoutParams(rawLp);
	}

	/**
	 * Animates translationX from its current value to index * stepWidth, updating cursorOffset and
	 * redrawing on every frame. The label switches to the target value only when the animation
	 * ends. A move without animation still runs as a 1 ms animation.
	 */
	private void moveCursorTo(final int index, boolean animate)
	{
		float targetOffset = index * stepWidth;
		ObjectAnimator offsetAnimator =
				ObjectAnimator.ofFloat(cursor, "translationX", cursor.getTranslationX(),
						targetOffset);
		offsetAnimator.setDuration(animate ? 200 : 1);
		offsetAnimator.start();
		offsetAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				cursor.setText(String.valueOf(scaleValues[index]));
			}
		});
		offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				cursorOffset = (float) valueAnimator.getAnimatedValue();
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// draw background track
		paint.setColor(0xffd8dde4);
		// Widens the track by half the paint width on each side, so its rounded ends reach past
		// the first and last step centres.
		canvas.drawRoundRect(
				new RectF(centerX - paintWidth / 2.0f, topY, rightX + paintWidth / 2.0f, bottomY), 5, 5,
				paint);
		// draw selected track
		paint.setColor(themeColor);
		// The filled part ends at centerX + cursorOffset, which is under the cursor's centre.
		canvas.drawRoundRect(new RectF(centerX - paintWidth / 2.0f, topY,
						centerX + cursorOffset + paintWidth / 2.0f, bottomY), 5, 5,
				paint);

		// draw points
		paint.setColor(0x33000000);
		// Builds the points here if a draw happens before the posted setup code has run.
		if (scalePoints == null)
		{
			computePoints();
		}

		// Each point is drawn as a round dot with a diameter of paintWidth, because setupPaint
		// sets a round stroke cap.
		if(showScalePoint)
		{
			for (PointF point : scalePoints)
			{
				canvas.drawPoint(point.x, point.y, paint);
			}
		}

		if(showRecommendPoint)
		{
			canvas.drawPoint(scalePoints[recommendIndex].x,
					scalePoints[recommendIndex].y, paint);
		}
	}

	/**
	 * Tints the new drawable with the current theme colour before installing it; passing null
	 * removes the cursor background.
	 */
	public void setCursorDrawable(Drawable drawable)
	{
		this.cursorDrawable = drawable;
		if(drawable != null)
			cursorDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		this.cursor.setBackground(drawable);
	}

	/**
	 * Out-of-range indexes fall back to 0. If this runs before the posted setup, stepWidth is
	 * still 0, so the cursor stays at offset 0 until the setup moves it to currentIndex.
	 */
	public void setCurrentScaleIndex(int index)
	{
		if (index < 0 || index >= scaleValues.length)
			index = 0;
		this.currentIndex = index;
		moveCursorTo(index,false);
	}

	public void setCursorPadding(int left, int top, int right, int bottom)
	{
		cursor.setPadding(left, top, right, bottom);
	}

	public int getCurrentScaleIndex()
	{
		return currentIndex;
	}

	public int getCurrentScaleValue(){return scaleValues[currentIndex];}

	public void setRecommendScaleIndex(int index)
	{
		recommendIndex = index < 0 || index >= scaleValues.length ? 0 : index;
	}

	/**
	 * Rebuilds the point positions in a post, using whatever stepWidth holds when that post runs.
	 */
	public void setScaleValues(int[] array)
	{
		scaleValues = array;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				computePoints();
			}
		});
	}

	/**
	 * Retints the cursor drawable; the filled track uses the new colour on the next draw.
	 */
	public void setThemeColor(int color)
	{
		this.themeColor = color;

		if (cursorDrawable != null)
		{
			cursorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Changes the stroke width for later draws; topY and bottomY keep the thickness they had at
	 * setup.
	 */
	public void setScalePaintWidth(int paintWidth)
	{
		this.paintWidth = paintWidth;
	}

	public void setOnScaleValueChangedListener(ScaleValueListener listener)
	{
		this.listener = listener;
	}

	public void setShowScalePoint(boolean showPoint)
	{
		showScalePoint = showPoint;
	}

	public void setShowRecommendPoint(boolean showPoint)
	{
		showRecommendPoint = showPoint;
	}

	public interface CursorDragListener
	{
		void onDragStart();

		void onDragMove(float translationX);

		void onDragEnd(float translationX);
	}

	/**
	 * The label the user drags. It moves itself by setting its translationX within the parent and
	 * reports positions through its CursorDragListener.
	 */
	private class CursorTextView extends AppCompatTextView
	{
		private CursorDragListener listener;
		private float downX;
		private float maxX;

		public CursorTextView(Context context)
		{
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// The superclass result is ignored; an enabled cursor always consumes the event, so it
			// keeps receiving the move and up events.
			super.onTouchEvent(event);
			if (isEnabled())
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						if (listener != null)
							listener.onDragStart();
						break;
					case MotionEvent.ACTION_UP:
						if (listener != null)
							listener.onDragEnd(getTranslationX());
						break;
					case MotionEvent.ACTION_MOVE:
						// event.getX() is relative to the view, which moves with the finger, so
						// the change from downX is added to getX() (left plus translation). With
						// left 0, a view at 40 and a finger 5 px right of its down point give 45,
						// which is then clamped to the range 0 to maxX.
						float newX = getX() + (event.getX() - downX);
						if (newX < 0)
						{
							newX = 0f;
						}
						else if (newX > maxX)
						{
							newX = maxX;
						}
						setTranslationX(newX);

						if (listener != null)
							listener.onDragMove(getTranslationX());

						break;
				}
				return true;
			}
			return false;
		}

		public void setMaxX(float maxX)
		{
			this.maxX = maxX;
		}

		public void setDragListener(CursorDragListener listener)
		{
			this.listener = listener;
		}
	}
}
