/*
 * Draws a horizontal time ruler, either a 24-hour day with a tick per hour or one hour with a tick
 * per minute, and overlays colored bars for time intervals. onMeasure derives pixels per unit from
 * display density and adds one screen width, half at each end, so the first and last ticks can
 * scroll to the screen centre. onLayout then fixes the baseline that onDraw uses. markInterval
 * clips an interval in seconds to the window starting at mOffsetSecond, converts it to pixels
 * using the seconds-per-pixel from the last measure, and stores it; existing markers are not
 * rescaled when the mode changes.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TimeLineView extends View
{
	public TimeLineView(final Context context)
	{
		this(context, null);
	}
	
	public TimeLineView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public TimeLineView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		mPaint.setColor(Color.GRAY);
		// 10 dp rounded to pixels; at density 2.0 this is 20 px.
		mPaint.setTextSize((int) (10 * getResources().getDisplayMetrics().density + 0.5f));
		mTextHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setShowOneHour(final boolean showOneHour)
	{
		mShowOneHour = showOneHour;
		// Width depends on the mode, so a layout pass is needed as well as a redraw.
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w;
		if (mShowOneHour)
		{
			// One-hour mode uses 24 dp per minute. At density 2.0 that is 48 px per minute, 2880
			// px for the hour plus one screen width, and 1.25 seconds per pixel.
			mLengthPerUnit = (int) (24f * getResources().getDisplayMetrics().density + 0.5f);
			
			w = mLengthPerUnit * 60 + getResources().getDisplayMetrics().widthPixels;
			
			mSecondsPerPixel = 60f / mLengthPerUnit;
		}
		else
		{
			// Day mode uses 60 dp per hour. At density 2.0 that is 120 px per hour, 2880 px for
			// the day plus one screen width, and 30 seconds per pixel.
			mLengthPerUnit = (int) (60f * getResources().getDisplayMetrics().density + 0.5f);
			
			w = mLengthPerUnit * 24 + getResources().getDisplayMetrics().widthPixels;
			
			mSecondsPerPixel = 3600f / mLengthPerUnit;
		}
		
		setMeasuredDimension(w, getMeasuredHeight());
	}
	
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		final int leftOffset = getLeftOffset();
		
		// A single line across the vertical middle, inset at both ends by the left offset, which
		// equals the right offset. The bounds are the parent's; the view draws in its own.
		mPoints = new float[] { leftOffset, (bottom - top) / 2, right - left - leftOffset, (bottom - top) / 2 };
	}
	
	public void setOffsetSecond(final int offsetSecond)
	{
		mOffsetSecond = offsetSecond;
	}
	
	public int getOffsetSecond()
	{
		
		return mOffsetSecond;
	}
	
	public long getEndSecond()
	{
		return mOffsetSecond + (mShowOneHour ? 3600 : 86400);
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawLines(mPoints, mPaint);
		Integer hour = 0, minute = 0;
		float textWidth;
		final float x = mPoints[0];
		final float y = mPoints[1] + mTextHeight;
		
		final int lineHeight = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
		
		// Label baseline sits one text height below the line plus one and a half tick lengths.
		final int textOffset = (int) (y + lineHeight * 1.5 + 0.5);
		// Every label has the five-character HH:MM shape, so one width array sized from a sample
		// fits them all.
		String text = String.format("%02d:%02d", 1, 0);
		int textLength = text.length();
		final float r_textWidths[] = new float[textLength];
		float xx;
		
		if (!mShowOneHour)
		{
			// Twenty-five ticks, so both the 00:00 and 24:00 ends are marked; minute stays 0.
			for (int i = 0; i < 25; i++)
			{
				xx = x + mLengthPerUnit * i;
				canvas.drawLine(xx, mPoints[1], xx, mPoints[1] + lineHeight, mPaint);
				hour = i;
				text = String.format("%02d:%02d", hour, minute);
				mPaint.getTextWidths(text, r_textWidths);
				textWidth = 0;
				for (float r_textWidth : r_textWidths)
				{
					textWidth += r_textWidth;
				}
				// Centres the label on its tick by subtracting half the summed glyph widths.
				canvas.drawText(text, xx - textWidth / 2, textOffset, mPaint);
			}
		}
		else
		{
			for (int i = 0; i < 60 + 1; i++)
			{
				xx = x + mLengthPerUnit * i;
				canvas.drawLine(xx, mPoints[1], xx, mPoints[1] + lineHeight, mPaint);
				// Labels appear every fifth minute, with the minute in the first field; minute 35
				// reads "35:00".
				if (i % 5 == 0)
				{
					
					minute = i ;
					text = String.format("%02d:%02d", minute, 0);
					mPaint.getTextWidths(text, r_textWidths);
					textWidth = 0;
					for (final float r_textWidth : r_textWidths)
					{
						textWidth += r_textWidth;
					}
					canvas.drawText(text, xx - textWidth / 2, textOffset, mPaint);
				}
			}
		}
		
		if (mMarkers != null)
		{
			final int markerHeight = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
			for (final TimeLineMarker marker : mMarkers)
			{
				mMarkerPaint.setColor(marker.mColor);
				// Bars are 20 dp tall and end one pixel above the line. Their x positions add the
				// left offset, the same origin as the first tick.
				canvas.drawRect(getLeftOffset() + marker.mBegin, mPoints[1] - markerHeight, getLeftOffset() + marker.mEnd,
						mPoints[1] - 1, mMarkerPaint);
			}
		}
		
	}
	
	public float getSecondsPerPixel()
	{
		return mSecondsPerPixel;
	}
	
	public float getLengthPerSecond()
	{
		// Inverse of seconds per pixel; 120 px per hour gives 1/30 px per second.
		return mShowOneHour ? (mLengthPerUnit * 1f) / 60f : (mLengthPerUnit * 1f) / 3600f;
	}
	
	public int getLeftOffset()
	{
		// Half the screen width, which matches the extra screen width in onMeasure split between
		// both ends.
		return (int) (0.5 * getResources().getDisplayMetrics().widthPixels + 0.5);
	}
	
	public int getRightOffset()
	{
		return (int) (0.5 * getResources().getDisplayMetrics().widthPixels + 0.5);
	}
	
	/**
	 * Seconds are on the same absolute scale as setOffsetSecond. Because invalidate sits in the
	 * finally block, immdiate redraws even when the interval is dropped.
	 */
	public void markInterval(int beginSecond, int lengthSecond, final int color, final boolean immdiate)
	{
		if (mMarkers == null)
		{
			mMarkers = new ArrayList<TimeLineMarker>();
		}
		try
		{
			int viewRange = 86400;
			if (mShowOneHour)
			{
				viewRange = 3600;
			}
			
			final int end = getOffsetSecond() + viewRange;
			final int intervalEnd = beginSecond + lengthSecond;
			if (beginSecond >= end)
			{
				return;
			}
			if (intervalEnd <= getOffsetSecond())
			{
				return;
			}
			
			// Clips the start; with offset 3600, begin 3000 and length 1200 become begin 3600 and
			// length 600.
			if (beginSecond < getOffsetSecond())
			{
				lengthSecond -= getOffsetSecond() - beginSecond;
				beginSecond = getOffsetSecond();
			}
			if (beginSecond + lengthSecond > end)
			{
				lengthSecond = end - beginSecond;
			}
			
			beginSecond -= getOffsetSecond();
			
			final TimeLineMarker marker = new TimeLineMarker();
			// In day mode at 30 s/px, a relative begin of 5400 s and length of 1800 s give mBegin
			// 180 and mEnd 240.
			marker.mBegin = (int) (beginSecond / getSecondsPerPixel());
			marker.mEnd = marker.mBegin + (int) (lengthSecond / getSecondsPerPixel());
			marker.mColor = color;
			mMarkers.add(marker);
		}
		finally
		{
			if (immdiate)
			{
				invalidate();
			}
		}
	}
	
	public void clearMarker(final boolean immdiate)
	{
		if (mMarkers != null)
		{
			mMarkers.clear();
			// Set to null rather than left empty, so markInterval allocates afresh; with no
			// markers, nothing is redrawn.
			mMarkers = null;
			if (immdiate)
			{
				invalidate();
			}
		}
	}
	
	/**
	 * Begin and end are pixels from the left offset, not seconds.
	 */
	class TimeLineMarker
	{
		int	mBegin;
		int	mEnd;
		int	mColor;
	}
	
	private float[]				mPoints;
	private Paint				mPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private ArrayList<TimeLineMarker> mMarkers;
	private Paint				mMarkerPaint;
	
	private boolean				mShowOneHour	= false;
	private int					mLengthPerUnit;
	private float				mSecondsPerPixel	= 0;
	private int					mOffsetSecond	= 0;
	private float				mTextHeight;
	
}
