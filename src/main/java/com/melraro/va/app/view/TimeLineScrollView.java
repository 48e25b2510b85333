/*
 * Turns the horizontal scroll view's touch and scroll events into begin, changed and finish
 * callbacks for one listener. A scroll session begins at the first scroll change while a finger is
 * down. Each later scroll change, and each release or cancel, reposts an 800 ms runnable, and
 * finish fires once 800 ms pass with neither. So a fling that keeps moving after release delays
 * the finish until it settles.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeLineScrollView extends HorizontalScrollView
{
	/**
	 * Set on the first scroll change during a touch and cleared only by the finish runnable, so
	 * onScrollBegin fires once per session.
	 */
	private boolean		mScrollBegin;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean		mGuestureBegin;
	private boolean		mFling;
	public TimeLineScrollView(final Context context)
	{
		this(context, null);
	}
	
	public TimeLineScrollView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public TimeLineScrollView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public TimeLineScrollChangeListener getScrollChangeListener()
	{
		return mScrollChangeListener;
	}
	
	public void setOnScrollChangeListener(final TimeLineScrollChangeListener scrollChangeListener)
	{
		mScrollChangeListener = scrollChangeListener;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		final boolean ret = super.onTouchEvent(ev);
		// Masking strips the pointer index bits, so secondary-pointer events give bare action
		// codes.
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				mGuestureBegin = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mGuestureBegin = false;
				// Removing first keeps one pending detector. A tap with no scroll still posts it,
				// so onScrollFinish fires 800 ms after release even when onScrollBegin never did.
				removeCallbacks(mScrollFinishDetector);
				postDelayed(mScrollFinishDetector, 800);
				break;
		}
		return ret;
	}
	
	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (mScrollChangeListener != null)
		{
			// Scroll changes with no finger down, such as programmatic scrolls, are reported but
			// never open a session.
			if (mGuestureBegin && !mScrollBegin)
			{
				mScrollBegin = true;
				mScrollChangeListener.onScrollBegin();
			}
			mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
		}
		if (mScrollBegin && mScrollChangeListener != null)
		{
			removeCallbacks(mScrollFinishDetector);
			postDelayed(mScrollFinishDetector, 800);
		}
	}
	
	@Override
	public void fling(final int velocityX)
	{
		super.fling(velocityX);
		mFling = true;
	}
	
	private Runnable				mScrollFinishDetector	= new Runnable()
															{
																@Override
																public void run()
																{
																	mScrollBegin = false;
																	if (mScrollChangeListener != null)
																	{
																		mScrollChangeListener.onScrollFinish();
																	}
																}
															};
	TimeLineScrollChangeListener	mScrollChangeListener;
	
	/**
	 * Within a session the order is begin, any number of changes, then finish; onScrollChanged
	 * also fires outside sessions.
	 */
	public interface TimeLineScrollChangeListener
	{
		void onScrollBegin();
		
		void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop);
		
		void onScrollFinish();
	}
	
}
