/*
 * Holds a card as its first child that the user can swipe left, right or up to dismiss; the
 * direction is reported through SlideListener. The layout starts invisible, and showWithAnimation
 * drops the child in from above and only then enables sliding. Once movement passes the paging
 * slop, touch handling locks the gesture to one axis and moves the content with scrollBy. On
 * release, a Scroller either returns the content to rest or carries it a full child size away.
 * onScrollChanged fades the layout as it moves; when the offset reaches the child's width or
 * height, it fires the end callback and disables further slides.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ScrollerLayout extends FrameLayout {

	public interface SlideListener {

		void onSlideEnd(int direction);
	}

	/**
	 * Direction codes passed to onSlideEnd: a positive x scroll maps to LEFT and a negative one to
	 * RIGHT.
	 */
	public static int DIRECTION_UP = 0;
	public static int DIRECTION_LEFT = 1;
	public static int DIRECTION_RIGHT = 2;
	private SlideListener slideListener;
	private Scroller scroller;
	private int touchSlop;
	private int childWidth;
	private int childHeight;
	private float downRawX;
	private float downRawY;
	private float moveRawX;
	private float moveRawY;
	private float lastX;
	private float lastY;
	/**
	 * A down event is accepted only when its raw screen Y lies between childHeight * minRatio and
	 * childHeight * maxRatio; with the defaults 0 and 1, that is the band from the screen top down
	 * to one child height.
	 */
	private float minRatio;
	private float maxRatio = 1f;
	/**
	 * Axis lock for the current gesture. It is chosen on the first move past touchSlop, and
	 * cleared on cancel or on a release below a third of the child size.
	 */
	private boolean horizontalLocked;
	private boolean verticalLocked;
	private boolean slideEnabled;
	private int childTop;

	public ScrollerLayout(Context context) {
		this(context, null);
	}

	public ScrollerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScroller(context);
	}

	private void initScroller(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledPagingTouchSlop();
		setVisibility(INVISIBLE);
	}

	public void showWithAnimation() {
		// Uses childHeight from an earlier layout pass: the child starts one child height above
		// its place, and translationY animates back to 0 over 300 ms.
		getChildAt(0).setTranslationY(-childHeight);
		ValueAnimator animator =
				ValueAnimator.ofInt((int) getChildAt(0).getTranslationY(), 0);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				getChildAt(0).setTranslationY((int) valueAnimator.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				slideEnabled = true;
			}
		});
		animator.start();
		setVisibility(VISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int left = getChildAt(0).getLeft();
		int right = getChildAt(0).getRight();
		int bottom = getChildAt(0).getBottom();
		// Caches the first child's bounds; the gesture thresholds and fade fractions all use these
		// values.
		childTop = getChildAt(0).getTop();
		childWidth = right - left;
		childHeight = bottom - childTop;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Until showWithAnimation finishes, or after a slide has ended, every event is intercepted
		// and consumed, so the child gets no touches.
		if (!slideEnabled) {
			return true;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (ev.getRawY() < childHeight * minRatio ||
						ev.getRawY() > childHeight * maxRatio) {
					return true;
				}
				downRawX = ev.getRawX();
				downRawY = ev.getRawY();
				lastX = downRawX;
				lastY = downRawY;
				break;
			case MotionEvent.ACTION_MOVE:
				moveRawX = ev.getRawX();
				moveRawY = ev.getRawY();
				float diffX = Math.abs(moveRawX - downRawX);
				float diffY = Math.abs(moveRawY - downRawY);
				lastX = moveRawX;
				lastY = moveRawY;
				// Once movement passes the slop, the gesture is taken from the child, and the
				// larger of the two distances picks the axis: 20 px across and 10 px down locks
				// horizontal.
				if (diffX > touchSlop || diffY > touchSlop) {
					if (!horizontalLocked && !verticalLocked) {
						if (diffX > diffY) {
							horizontalLocked = true;
						}
						else {
							verticalLocked = true;
						}
					}
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!slideEnabled) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveRawX = event.getRawX();
				moveRawY = event.getRawY();
				// Deltas are measured from the previous event, so a finger moving left gives a
				// positive deltaX, which raises scrollX and moves the content left with the
				// finger.
				int deltaX = (int) (lastX - moveRawX);
				int deltaY = (int) (lastY - moveRawY);
				if (horizontalLocked) {
					scrollBy(deltaX, 0);
					lastX = moveRawX;
				}
				else {
					// Clamps vertical scrolling at childTop, so the card cannot be pulled down
					// past its resting offset.
					if (getScrollY() + deltaY < childTop) {
						scrollTo(0, childTop);
						return true;
					}
					else {
						scrollBy(0, deltaY);
						lastY = moveRawY;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// On release, a move past a third of the child size is carried on to a full child
				// width or height; otherwise the content returns to 0. For a 600 px wide child
				// released at scrollX 250, 250 is at least 200, so dx = 600 - 250 = 350.
				int dx =
						(getScrollX() > 0 ? childWidth : -childWidth) -
								getScrollX();
				if (Math.abs(getScrollX()) < childWidth / 3) {
					dx = -getScrollX();
					horizontalLocked = false;
				}
				int dy = childHeight - getScrollY();
				if (getScrollY() < childHeight / 3) {
					dy = -getScrollY();
					verticalLocked = false;
				}

				// A positive scrollY means an upward slide, which takes priority; otherwise the
				// horizontal settle runs.
				if (getScrollY() > 0) {
					scroller.startScroll(0, getScrollY(), 0, dy);
				}
				else {
					scroller.startScroll(getScrollX(), 0, dx, 0);
				}

				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				horizontalLocked = false;
				verticalLocked = false;
				// On cancel, both axes scroll back to rest and both locks are cleared.
				scroller.startScroll(getScrollX(), getScrollY(), -getScrollX(), -getScrollY());
				invalidate();
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {//返回true表示动画没有结束
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();//再次执行
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (!slideEnabled) {
			return;
		}
		// Reaching a full child width in either direction ends the slide. Before that, alpha falls
		// linearly with the offset: 150 px on a 600 px child gives 0.75.
		if (l > 0 && Math.abs(l) >= childWidth) {
			slideListener.onSlideEnd(DIRECTION_LEFT);
			slideEnabled = false;
			net.vallara.land.utils.Logger.debug("GBQ_slide_end_direction", "LEFT");
		}
		else if (l < 0 && Math.abs(l) >= childWidth) {
			slideListener.onSlideEnd(DIRECTION_RIGHT);
			slideEnabled = false;
			net.vallara.land.utils.Logger.debug("GBQ_slide_end_direction", "RIGHT");
		}
		else if (l != 0) {
			setAlpha((float) (childWidth - Math.abs(l)) / (float) (childWidth));
		}

		// An upward slide completes at one child height, and a positive t fades the layout the
		// same way. Full opacity comes back only when the scroll returns to (0, 0).
		if (Math.abs(t) >= childHeight) {
			slideListener.onSlideEnd(DIRECTION_UP);
			slideEnabled = false;
			net.vallara.land.utils.Logger.debug("GBQ_slide_end_direction", "UP");
		}
		else if (t > 0) {
			setAlpha(
					(float) (childHeight - Math.abs(t)) / (float) (childHeight));
		}
		else if (t == 0 && l == 0) {
			setAlpha(1f);
		}
	}

	public void setOnSlideListener(SlideListener listener) {
		slideListener = listener;
	}
}
