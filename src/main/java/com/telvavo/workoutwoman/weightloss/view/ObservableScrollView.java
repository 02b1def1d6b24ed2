/*
 * Scroll view that forwards each change of scroll position to one optional ScrollListener, passing
 * itself along with the new and old horizontal and vertical offsets. Setting a listener replaces
 * the previous one, and with none set scrolling works as in a plain ScrollView.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView
{
	public static interface ScrollListener
	{
		public void onScrollChanged2(ObservableScrollView sv, int l, int t, int oldl, int oldt);
	}


	private ScrollListener scrollListener = null;


	public void setScrollViewListener(ScrollListener l)
	{

		this.scrollListener = l;
	}

	public ObservableScrollView(Context context)
	{
		super(context);
	}


	public ObservableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The listener is called after the base class has handled the change.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null)
		{
			// 向外公布此滚动view的滚动事件
			scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
		}
	}


}
