/*
 * Overlay that switches between a spinning loading indicator and an error panel, both inflated
 * from a layout resource, over a settable background image. showLoading, hideLoading and showError
 * each set both the error panel and the loading view, so whichever was called last decides what is
 * shown. Taps anywhere on the layout reach the registered ErrorClickListener only while the error
 * panel is visible.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;

public class CustomLoadLayout extends FrameLayout
{

	private LoadingView loadingView;
	private LinearLayout errorLayout;
	private AppCompatImageView errorImage;
	private TextView errorText;
	private ErrorClickListener clickListener;
	private AppCompatImageView backgroundImage;

	public CustomLoadLayout(Context context)
	{
		this(context, null);
	}

	public CustomLoadLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CustomLoadLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context)
	{
		// Inflating with this as the root attaches the children directly to this layout, and the
		// lookups below rely on the ids in that layout.
		LayoutInflater.from(context).inflate(R.layout.layout_load, this);
		loadingView = (LoadingView) findViewById(R.id.loading_view);
		errorLayout = (LinearLayout) findViewById(R.id.loading_error_layout);
		errorImage = (AppCompatImageView) findViewById(R.id.loading_error_image);
		errorText = (TextView) findViewById(R.id.loading_error_text);
		backgroundImage = (AppCompatImageView) findViewById(R.id.loading_background_image);
		// One listener covers the whole layout, so a tap anywhere counts as an error click. The
		// visibility check ignores taps while loading or hidden.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (clickListener != null && errorLayout.getVisibility() == VISIBLE)
				{
					clickListener.onErrorClick();
				}
			}
		});
	}

	public void showLoading()
	{
		errorLayout.setVisibility(GONE);
		loadingView.setVisibility(VISIBLE);
		loadingView.startRotation();
	}

	public void hideLoading()
	{
		errorLayout.setVisibility(GONE);
		loadingView.stopRotation();
		// INVISIBLE rather than GONE keeps the loading view's space in the layout.
		loadingView.setVisibility(INVISIBLE);
	}

	public void showError()
	{
		loadingView.stopRotation();
		loadingView.setVisibility(INVISIBLE);
		errorLayout.setVisibility(VISIBLE);
	}

	public void setOnClickErrorListener(ErrorClickListener listener)
	{
		clickListener = listener;
	}

	public void setLoadingBackgroundImage(int resId)
	{
		backgroundImage.setImageResource(resId);
	}

	public void setLoadingErrorText(String errorText)
	{
		// Null or empty text leaves the current text and its visibility unchanged, and nothing
		// here hides the text again.
		if (!TextUtils.isEmpty(errorText))
		{
			this.errorText.setVisibility(VISIBLE);
			this.errorText.setText(errorText);
		}
	}

	public void setLoadingAlpha(float alpha)
	{
		// The background image is left out, so only the indicators in front of it fade.
		loadingView.setAlpha(alpha);
		errorImage.setAlpha(alpha);
		errorText.setAlpha(alpha);
	}

	public interface ErrorClickListener
	{
		void onErrorClick();
	}
}
