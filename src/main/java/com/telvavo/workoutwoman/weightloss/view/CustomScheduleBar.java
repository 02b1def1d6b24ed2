/*
 * Horizontal bar split into segments whose lengths are proportional to the integers in dataList,
 * with a filled stroke showing progress through one segment. setDataList and addData keep
 * cumulativeList as running totals and total as their sum. onDraw scales those against total to
 * place thin divider lines between segments and to find where the progress stroke ends.
 * setProgressAt picks the current segment and a fraction through it.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomScheduleBar extends View
{
	private int viewWidth, viewHeight;
	/**
	 * Running totals of dataList: for [30, 60, 10] it holds [30, 90, 100].
	 */
	private List<Integer> cumulativeList = new ArrayList<>();
	private int lineWidth = CommonUtils.dpToPx(1f);
	private int lineColor = 0xffffffff;
	private int backgroundColor = 0xffd8dde4;
	private int progressColor = 0xffee4a5d;
	private List<Integer> dataList = new ArrayList<>();
	private int total = 0;
	private int index = 0;
	private float progress = 0;
	private Paint linePaint = new Paint();
	private Paint progressPaint = new Paint();

	public CustomScheduleBar(Context context)
	{
		this(context, null);
	}

	public CustomScheduleBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CustomScheduleBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		// The background is painted by onDraw with backgroundColor instead.
		setBackground(null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		viewWidth = w;
		viewHeight = h;
		refreshPaints();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(backgroundColor);
		if (index >= cumulativeList.size())
		{
			return;
		}
		// Length in data units up to the current point. With data [30, 60, 10], index 1 and
		// progress 0.5 this is 60 * 0.5 + 30 = 60, which the next line scales to 60% of viewWidth.
		float progressWidth = (float) (dataList.get(index) * progress + (index > 0 ? cumulativeList.get(index - 1) : 0));
		progressWidth = progressWidth / total * viewWidth;
		canvas.drawLine(0, viewHeight / 2f, progressWidth, viewHeight / 2f, progressPaint);
		// The loop stops one short, so no divider is drawn at the right edge; for [30, 60, 10] the
		// lines fall at 30% and 90% of the width.
		for (int i = 0; i < cumulativeList.size() - 1; i++)
		{
			float x = (float) cumulativeList.get(i) / total * viewWidth;
			canvas.drawLine(x, 0, x, viewHeight, linePaint);
		}
	}

	private void refreshPaints()
	{
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(lineWidth);
		linePaint.setColor(lineColor);
		linePaint.setStyle(Paint.Style.STROKE);

		progressPaint.setAntiAlias(true);
		// A stroke as thick as the view, drawn along its middle, fills the full height. This is
		// why onSizeChanged refreshes the paints.
		progressPaint.setStrokeWidth(viewHeight);
		progressPaint.setColor(progressColor);
		linePaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		invalidate();
	}

	public void setProgressAt(int index, float progress)
	{
		// Out-of-range requests are dropped, and the previous index and progress are kept.
		if (index >= dataList.size())
		{
			return;
		}
		if (progress < 0 || progress > 1)
		{
			return;
		}
		this.index = index;
		this.progress = progress;
		invalidate();
	}

	public void setDataList(List<Integer> dataList)
	{
		// Copying first keeps the loop working when the caller passes the list returned by
		// getDataList, which the clear below would otherwise empty.
		dataList = new ArrayList<>(dataList);
		cumulativeList.clear();
		this.dataList.clear();
		total = 0;
		this.dataList.addAll(dataList);
		for (Integer integer : dataList)
		{
			total += integer;
			cumulativeList.add(total);
		}
		invalidate();
	}

	public void addData(Integer data)
	{
		dataList.add(data);
		total += data;
		cumulativeList.add(total);
		invalidate();
	}

	public List<Integer> getDataList()
	{
		return dataList;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public void setLineWidth(int lineWidth)
	{
		this.lineWidth = lineWidth;
		refreshPaints();
	}

	public int getLineColor()
	{
		return lineColor;
	}

	public void setLineColor(int lineColor)
	{
		this.lineColor = lineColor;
		refreshPaints();
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	 * Overridden so the color is stored and painted by onDraw rather than set as a view
	 * background.
	 */
	@Override public void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		invalidate();
	}

	public int getProgressColor()
	{
		return progressColor;
	}

	public void setProgressColor(int progressColor)
	{
		this.progressColor = progressColor;
		refreshPaints();
	}

	public int getIndex()
	{
		return index;
	}

	public float getProgress()
	{
		return progress;
	}
}
