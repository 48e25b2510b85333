/*
 * Plays back recorded video from the source passed in the Intent, one day at a time, with a
 * scrollable timeline that picks the moment to play. An AsyncTask asks onBackgroundQuery for the
 * day's StoredFileInfo list and marks each recording on the TimeLineView. ReplayAsyncTask then
 * plays the file that covers mDate by stepping a VAHelper bundle from onBackgrondStartRend, and
 * moves on to the next file when one ends. Scrolling writes the chosen time into mDate, and
 * playback progress scrolls the timeline back, except while the user drags. mDate, mFiles, mBundle
 * and the two task fields are shared state, and a query must finish before playback can start.
 */
package com.melraro.va.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.DTC;
import com.melraro.client.MCHelper.ResInfo;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.VAHelper.OnProgressChangedListener;
import com.melraro.va.VAHelper.VABundle;
import com.melraro.va.app.view.TimeLineScrollView;
import com.melraro.va.app.view.TimeLineScrollView.TimeLineScrollChangeListener;
import com.melraro.va.app.view.TimeLineView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 视频回放界面
 */
public class ReplayActivity extends Activity implements TimeLineScrollChangeListener, Callback, OnClickListener, OnProgressChangedListener, OnCheckedChangeListener{
	private static final String tag = "TAG";

	/**
	 * Tag for the debug logs of scroll and progress positions and for the warning when nextStep
	 * fails.
	 */
	public static final String TAG = "HistoryVideoActivity";
	
	/**
	 * 在启动此Activity时通过Intent传递过来一个MCHelper.ResInfo类型的Extra，通过此Extra获取此Activity对应的视频设备
	 */
	public static final String EXTRA_SOURCE = "key_camera";
	/**
	 * 在启动此Activity时通过Intent传递过来一个String类型的Extra，通过此Extra可以知道Activity对应的视频设备的名称
	 */
	public static final String EXTRA_SOURCE_NAME = "key_camera-name";
	
	/**
	 * Recordings of mDate's day, filled in place by the query task. Null means the day has not
	 * been queried yet, or its list was dropped, and doQueryOrRend then starts a new query instead
	 * of playing.
	 */
	protected ArrayList<StoredFileInfo> mFiles;
	/**
	 * Non-null while a query runs. doQueryOrRend and the date picker do nothing while it is set,
	 * and onPostExecute or a cancel sets it back to null.
	 */
	private AsyncTask<Long, Integer, Integer> mQueryAsycTask;
	private GestureDetector mGD;

	private CheckBox mPlayOrPause;
	private TextView mTimeDisplayer;
	private TextView mDayDisplayer;
	private TimeLineView mTimeLineView;
	private SimpleDateFormat mSdf;
	/**
	 * The selected moment. Its date chooses the day to query, and its time of day chooses the file
	 * and the start offset in getCurrentFile. Scrolling, navigation and the date picker write it,
	 * and the query thread reads the date from it.
	 */
	private Calendar mDate = null;
	/**
	 * Playback handle written by the replay thread and set to null when playback stops. Readers
	 * copy it into a local first.
	 */
	private VABundle mBundle;
	private TSRenderView mRenderView;

	/**
	 * Current playback thread. Setting it to null is the stop signal that the thread's loop polls.
	 */
	private ReplayAsyncTask mRendAsycTask;

	/**
	 * Created on the UI thread, so the runnables posted from progress callbacks run there too.
	 */
	private Handler mUpdateTimeLinePosHandler;

	/**
	 * Volatile because the playback thread reads it in onProgressChanged while the UI thread
	 * writes it. It is false while the user drags the timeline.
	 */
	private volatile boolean mShoudUpdateTimeLinePos = true;

	/**
	 * Request code used when the date menu item starts RemoteFileDatePicker.
	 */
	private static final int REQUEST_PICK_DAY = 17;

	/**
	 * Scratch calendar that onProgressChanged reuses to find midnight of mDate's day.
	 */
	Calendar mUpdateTimeLineCalendar = null;
	
	/**
	 * Source read from EXTRA_SOURCE and handed to every onBackgroundQuery call.
	 */
	private ResInfo mResInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window shows video.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_history_video);
		final TimeLineScrollView hsv = (TimeLineScrollView) findViewById(R.id.time_line_scroller);
		// 滚动到时间轴中间，然后开始查询
		hsv.post(new Runnable() {

			@Override
			public void run() {
				// The scroll range is the view width less both edge offsets, and half of it places
				// the scroller in the middle of the timeline.
				int scrollOffset = mTimeLineView.getWidth()
						- mTimeLineView.getLeftOffset()
						- mTimeLineView.getRightOffset();
				hsv.scrollTo(scrollOffset / 2, 0);
				// The listener is attached only after scrollTo, so this first programmatic scroll
				// is not reported to onScrollChanged and does not overwrite mDate.
				hsv.setOnScrollChangeListener(ReplayActivity.this);
				doQueryOrRend();
			}
		});
		// Assigned after the runnable above is queued. That is fine, because the runnable runs
		// after onCreate returns.
		mTimeLineView = (TimeLineView) findViewById(R.id.time_line);
		mTimeDisplayer = (TextView) findViewById(R.id.time_displayer);
		mDayDisplayer = (TextView) findViewById(R.id.history_video_render_time_day);
		mSdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
		mDate = Calendar.getInstance();
		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.set(Calendar.SECOND, 0);
		// Midnight plus 12 hours sets the start time to 12:00:00 today.
		mDate.add(Calendar.HOUR_OF_DAY, 12);
		mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
		mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
		ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mResInfo = getIntent().getParcelableExtra(EXTRA_SOURCE);
		
		mRenderView = (TSRenderView) findViewById(R.id.history_video_render_view);
		// Only surfaceDestroyed acts: it stops the query and playback when the surface goes away.
		mRenderView.getHolder().addCallback(this);

		((RadioButton) findViewById(R.id.time_line_show_day))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// 当前显示的是一整天，偏移量为0
							mTimeLineView.setOffsetSecond(0);
						} else {
							// 当前显示的是一小时，此时显示的开始时间就是当前的小时
							int offsetSecond = mDate.get(Calendar.HOUR_OF_DAY) * 3600;
							mTimeLineView.setOffsetSecond(offsetSecond);
						}

						mTimeLineView.setShowOneHour(!isChecked);
						// Posted so the position is worked out after the new mode has been applied
						// to the view.
						mTimeLineView.post(new Runnable() {

							@Override
							public void run() {
								// Seconds since midnight, less the view's offset. At 14:25:30 in
								// hour mode that is 51930 - 50400 = 1530, and the +0.5F rounds the
								// pixel position to the nearest whole pixel.
								int startSecond = (mDate.get(Calendar.MINUTE) * 60 + mDate
										.get(Calendar.SECOND))
										+ mDate.get(Calendar.HOUR_OF_DAY)
										* 3600 - mTimeLineView.getOffsetSecond();
								// The listener is detached so this programmatic scroll does not
								// flow back into onScrollChanged and rewrite mDate.
								hsv.setOnScrollChangeListener((TimeLineScrollChangeListener) null);
								hsv.scrollTo(
										(int) (startSecond
												* mTimeLineView
														.getLengthPerSecond() + 0.5F),
										0);
								hsv.setOnScrollChangeListener(ReplayActivity.this);
								
								// Markers are redrawn from mFiles at the new scale.
								mTimeLineView.clearMarker(false);
								markTimeLine();
							}
						});
					}
				});
		// The timeline starts in whole-day mode.
		mTimeLineView.setShowOneHour(false);

		findViewById(R.id.time_line_previous).setOnClickListener(this);
		findViewById(R.id.time_line_next).setOnClickListener(this);


		mUpdateTimeLinePosHandler = new Handler();

		mUpdateTimeLineCalendar = Calendar.getInstance();

		String cameraName = getIntent().getStringExtra(EXTRA_SOURCE_NAME);
		if(!TextUtils.isEmpty(cameraName))
		{
			setTitle(cameraName);
		}
		
		final View view = findViewById(R.id.history_render_ctrl_overlay);
		// On newer platforms the overlay fades. The end listener sets visibility from the final
		// alpha, so a fade-out ends as GONE and a fade-in ends as VISIBLE.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			view.animate().setListener(new AnimatorListenerAdapter()
			{
	
				@Override
				public void onAnimationEnd(Animator animation) {
					if(view.getAlpha()==0)
					{
						view.setVisibility(View.GONE);
					}
					else
					{
						view.setVisibility(View.VISIBLE);
					}			
					super.onAnimationEnd(animation);
				}
				
			});
		}

		mGD = new GestureDetector(this, new SimpleOnGestureListener()
		{

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
			
				View view = findViewById(R.id.history_render_ctrl_overlay);
				if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					// Stops a fade that is still running, so the check below sees the visibility
					// state it left.
					view.animate().cancel();
				}
				if(view.getVisibility()==View.VISIBLE)
				{
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
					{
						view.animate().alpha(0.0F);
					}
					else
					{
						view.setVisibility(View.GONE);
					}
				}
				else
				{
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
					{
						view.animate().alpha(1.0F);
					}
					else
					{
						view.setVisibility(View.VISIBLE);
					}
				}

				// Each single tap is consumed and toggles the overlay.
				return true;
			}
			
			
		});
		
		mPlayOrPause = (CheckBox) findViewById(R.id.history_video_play_or_pause);
		mPlayOrPause.setOnCheckedChangeListener(this);
		
		// Applies the current orientation at startup as well, not only when the configuration
		// changes.
		changeWithConfig(getResources().getConfiguration());
	}

	@Override
	public void onClick(View v) {
		// Both arrow buttons come here, and only the next button steps forward.
		int id = v.getId();
		if (id == R.id.time_line_previous || id == R.id.time_line_next) {
			gotoNext(v.getId()==R.id.time_line_next);
		}

	}
	
	private void gotoNext(boolean next)
	{
		boolean isDayMode = ((RadioButton) findViewById(R.id.time_line_show_day))
				.isChecked();
		if (isDayMode) {
			// Day mode moves a whole day. The file list is dropped and queried again, and a query
			// still running for the day left is cancelled first.
			mDate.add(Calendar.DAY_OF_MONTH, next?1:-1);
			if (mQueryAsycTask != null) {
				mQueryAsycTask.cancel(true);
				mQueryAsycTask = null;
			}

			synchronized (this) {
				if (mFiles != null) {
					mFiles.clear();
					mFiles = null;
				}
			}
			mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
			doQueryOrRend();
		} else {
			// The day is read before the step, so crossing midnight can be detected. Example: next
			// at 23:30 gives 00:30 of the following day, which needs a new query.
			int day = mDate.get(Calendar.DAY_OF_MONTH);
			mDate.add(Calendar.HOUR_OF_DAY, next?1:-1);
			int offsetSecond = mDate.get(Calendar.HOUR_OF_DAY) * 3600;
			// The hour window follows the new hour, and its old markers are cleared.
			mTimeLineView.setOffsetSecond(offsetSecond);
			mTimeLineView.clearMarker(false);
			// Past midnight the hour is another day's: its files are queried, as in day mode.
			if (day != mDate.get(Calendar.DAY_OF_MONTH)) {
				if (mQueryAsycTask != null) {
					mQueryAsycTask.cancel(true);
					mQueryAsycTask = null;
				}
				synchronized (this) {
					mFiles = null;
				}
				mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
			}
			// If mFiles was just dropped this marks nothing, and the markers appear when the
			// query's onPostExecute runs.
			markTimeLine();
			// Either starts the new day's query or restarts playback at the shifted mDate.
			doQueryOrRend();
		}

		// The time label is updated here, because the programmatic change of mDate does not go
		// through onScrollChanged.
		mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches that no child view consumes reach the gesture detector, which toggles the
		// control overlay.
		return mGD.onTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeWithConfig(newConfig);
	}
	
	private void changeWithConfig(Configuration config)
	{
		// Landscape goes full screen without the ActionBar, the day label or the timeline
		// reference, and shows the rotate-back control. Any other orientation restores those
		// views. The fullscreen flag is cleared only in portrait.
		boolean HorizontalLayout = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (HorizontalLayout) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Read once into a local, because the playback thread may set mBundle to null. Landscape
		// fills the window, otherwise the video keeps its ratio.
		VABundle nvb = mBundle;
		if (nvb != null) {
			// 更改缩放模式
			VAHelper.postNewScallMode(
					nvb,
					HorizontalLayout ? VAHelper.SCALE_MODE_FILL_WINDOW
							: VAHelper.SCALE_MODE_FIT_RATIO);
		}
		
		findViewById(R.id.history_replay_time_line_ref).setVisibility(HorizontalLayout?View.GONE:View.VISIBLE);
		findViewById(R.id.history_video_render_time_day).setVisibility(HorizontalLayout?View.GONE:View.VISIBLE);
		findViewById(R.id.live_video_rotate_screen).setVisibility(HorizontalLayout?View.VISIBLE:View.GONE);
		if(HorizontalLayout)
		{
			getActionBar().hide();
		}
		else
		{
			getActionBar().show();
		}
		
	}
	

	@Override
	public void onScrollFinish() {
		Log.e(ReplayActivity.tag, "滑动结束");

		// Cancel a pending query so the non-null check in doQueryOrRend does not skip the new
		// request. A cancelled AsyncTask never reaches onPostExecute, so the list it was filling
		// is dropped and the day queried again.
		if (mQueryAsycTask != null) {
			mQueryAsycTask.cancel(true);
			mQueryAsycTask = null;
			synchronized (this) {
				mFiles = null;
			}
		}

		// Progress updates may move the timeline again. doQueryOrRend then plays from the time
		// that onScrollChanged left in mDate.
		this.mShoudUpdateTimeLinePos = true;
		doQueryOrRend();
	}

	@Override
	public void onScrollBegin() {

		// While the user drags, playback progress no longer moves the scroller.
		this.mShoudUpdateTimeLinePos = false;

		// Drops position updates that were posted before the drag began, so the scroller does not
		// jump under the finger.
		mUpdateTimeLinePosHandler.removeCallbacksAndMessages(null);

	}

	private void doQueryOrRend()
	{
		// At most one query runs at a time. Its onPostExecute starts playback for whatever mDate
		// holds by then.
		if(mQueryAsycTask!=null)
		{
			return;
		}
		if(mFiles==null)
		{
			mQueryAsycTask = new AsyncTask<Long, Integer, Integer>() {

				@Override
				protected void onPreExecute() {
					
					// Shows the progress indicator while the query runs.
					findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
					
					super.onPreExecute();
					// Stops playback on the UI thread before querying. cancel joins the thread, so
					// this blocks until the thread has exited.
					if(mRendAsycTask!=null)
					{
						try {
							mRendAsycTask.cancel(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mRendAsycTask = null;
					}
					mTimeLineView.clearMarker(true);
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					
					// Marks run on the UI thread once the list is complete.
					markTimeLine();
					// -1: the query failed, which is told apart from a day without recordings
					if (result < 0) {
						Toast.makeText(ReplayActivity.this, "录像查询失败", Toast.LENGTH_SHORT).show();
						findViewById(android.R.id.progress).setVisibility(View.GONE);
					} else {
						// A result of 0 means an empty day, and doRend then shows the no-recording
						// toast.
						doRend();
					}
					// Cleared last, so a new call can start another query.
					mQueryAsycTask = null;
				}
				
				@Override
				protected Integer doInBackground(Long... params) {
					int ret = 0;
			
					ArrayList<StoredFileInfo> dest = null;
					boolean firstQuery;
					
					// mFiles is created under the same lock gotoNext uses to drop it. Only the
					// first query fills the list, and a cancelled one leaves it to the next.
					synchronized (ReplayActivity.this) {
						// False when another query has already created the list or this task was
						// cancelled. The task then skips the query and reports the size of the
						// existing list.
						firstQuery = mFiles==null && !isCancelled();
						if(firstQuery)
						{
							mFiles = new ArrayList<StoredFileInfo>();
							dest = mFiles;
						}
					}

					
					Calendar calendar;
					if(firstQuery)
					{
						// clear() and then setting year, month and day gives local midnight of
						// mDate's day, and begin and end are whole epoch seconds. On a day without
						// a clock change, end - begin = 86400.
						calendar = Calendar.getInstance();
						calendar.clear();
						calendar.set(mDate.get(Calendar.YEAR),
								mDate.get(Calendar.MONTH),
								mDate.get(Calendar.DAY_OF_MONTH));
						
						long begin = calendar.getTimeInMillis();
						begin/=1000L;
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						long end = calendar.getTimeInMillis();
						end/=1000L;
						
						try {
							// dest is the list shared as mFiles, so the hook fills it in place.
							// Any return value other than 0 counts as failure.
							ret = onBackgroundQuery(mResInfo, begin, end, true, dest);
						} catch (Exception e) {
							e.printStackTrace();
							ret = -1;
						}
						// A failed query keeps no list, so the day is queried again, and reports -1.
						if(ret!=0)
						{
							synchronized (ReplayActivity.this) {
								// Cleared only if mFiles still holds this task's list, because
								// another path may have swapped it out in the meantime.
								if (mFiles == dest)
									mFiles = null;
							}
							return -1;
						}
					}
					
					synchronized (ReplayActivity.this) {
						if (mFiles != null) {
							// Counted under the lock, because gotoNext may drop the list at the
							// same time.
							ret = mFiles.size();
						}
					}
					return ret;
				}

			};
			mQueryAsycTask.execute();
		}
		else
		{
			if(mRendAsycTask!=null)
			{
				try {
					mRendAsycTask.cancel(true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mRendAsycTask = null;
			}
			doRend();
		}
	}
	

	/**
	 * Turns each file's UTC-second span into a start in seconds from midnight of mDate's day and a
	 * length, then marks it. Example: a file from midnight+3600 to midnight+5400 is marked at 3600
	 * with length 1800. A file that began the day before gets a negative start.
	 */
	protected void markTimeLine() {
		if (mFiles == null) {
			return;
		}

		for (Iterator<StoredFileInfo> iterator = mFiles.iterator(); iterator
				.hasNext();) {
			StoredFileInfo sfi = iterator.next();

			try {
				long beginSecond = sfi.mBeginUTCSecond;
				long endSecond = sfi.mEndUTCSecond;

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mDate.getTime());
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);

				beginSecond -= calendar.getTimeInMillis() / 1000L;
				endSecond -= calendar.getTimeInMillis() / 1000L;
				
				endSecond -= beginSecond;

				// The last argument is true only for the final file in the list.
				mTimeLineView.markInterval((int) beginSecond, (int) endSecond,
						getResources().getColor(R.color.my_blue),
						!iterator.hasNext());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		
		// Calls that do not move horizontally change nothing.
		if (l == oldl) {
			return;
		}

		// Clamps the position to the scroll range worked out as in onCreate.
		if (l < 0) {
			l = 0;
		} else {
			int maxScrollOffset = mTimeLineView.getWidth() - mTimeLineView.getRightOffset() - mTimeLineView.getLeftOffset();
			if (l > maxScrollOffset) {
				l = maxScrollOffset;
			}
		}
		// Pixels are converted to seconds of the day, rounded. Example: an offset of 50400, 2 px
		// per second and l = 600 give 300 + 50400 = 50700, which is 14:05:00.
		int second = (int) (l / mTimeLineView.getLengthPerSecond()
				+ mTimeLineView.getOffsetSecond() + 0.5F);
		if (com.melraro.log.Log.DEBUG) {
			Log.i(ReplayActivity.TAG, String.format("onScrollChanged seconds:%d,left : %d", second, l));
		}
		// The last pixel would give 24:00:00, which is the next day, so it is pulled back to
		// 23:59:59.
		if (second == 86400) {
			second = 86399;
		}
		// Resets mDate to midnight and adds the seconds, so the date stays the same and only the
		// time changes.
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.add(Calendar.SECOND, second);


		
		// The label follows the scroll only during a drag. Otherwise the progress runnable writes
		// it.
		if (!mShoudUpdateTimeLinePos) {

			mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
		}
	}

	@Override
	public void onProgressChanged(long begin, long current, long duration,
			boolean playing) {
		
		if(com.melraro.log.Log.DEBUG)
		{
			Log.d(ReplayActivity.TAG, String.format("onProgressChanged : %d,%d,%d;should update time line? %d", begin, current, duration, mShoudUpdateTimeLinePos?1:0));
		}
		if (this.mShoudUpdateTimeLinePos) {
			
			// current is in epoch seconds, and subtracting midnight of mDate's day gives the
			// second of the day used for the timeline.
			mUpdateTimeLineCalendar.setTime(mDate.getTime());
			mUpdateTimeLineCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mUpdateTimeLineCalendar.set(Calendar.MINUTE, 0);
			mUpdateTimeLineCalendar.set(Calendar.SECOND, 0);

			final long fCurrent = (current
					- (mUpdateTimeLineCalendar.getTimeInMillis() / 1000L));

			mUpdateTimeLinePosHandler.post(new Runnable() {

				@Override
				public void run() {
					// Checked again because the user may have started dragging after this was
					// posted.
					if(!mShoudUpdateTimeLinePos) return;
					
					TimeLineScrollView hsv = (TimeLineScrollView) findViewById(R.id.time_line_scroller);

					long seconds = (fCurrent - mTimeLineView.getOffsetSecond());
					int left = (int) (seconds
							* mTimeLineView.getLengthPerSecond() + 0.5F);
					
					if (com.melraro.log.Log.DEBUG) {
						Log.i(ReplayActivity.TAG, String.format("seconds:%d,scrollTo : %d", seconds, left));
					}
					
					// Once playback passes the last second the timeline shows, the view moves to
					// the next hour or day through gotoNext.
					if(fCurrent>mTimeLineView.getEndSecond())
					{
						hsv.scrollTo(0,0);
						gotoNext(true);
					}
					else
					{				
						// The listener stays attached here, so this scroll also runs
						// onScrollChanged, which moves mDate to the playback time.
						hsv.scrollTo(left, 0);
					}

					// The text shows the playback time, not mDate; the calendar belongs to the
					// playback thread.
					mTimeDisplayer.setText(mSdf
							.format(new Date(current * 1000L)));
				}
			});

		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width,
			int height) {
	}

	/**
	 * Plays one stored file on its own thread. It stops when mRendAsycTask is set to null or the
	 * thread is interrupted. When a file ends, its finally block starts a thread for the next file
	 * in mFiles.
	 */
	class ReplayAsyncTask extends Thread
	{
		private StoredFileInfo mSfi;

		public ReplayAsyncTask(StoredFileInfo sfi) {
			super("ReplayTHREAD");
			this.mSfi = sfi;
		}

		@Override
		public synchronized void start() {

			findViewById(android.R.id.progress).setVisibility(View.VISIBLE);

			super.start();
			Thread.yield();
			
			mPlayOrPause.setOnCheckedChangeListener(null);
			mPlayOrPause.setChecked(true);
			mPlayOrPause.setOnCheckedChangeListener(ReplayActivity.this);
		}

		/**
		 * Clears the field first so the loop stops, interrupts to break the 10 ms sleep, then
		 * joins, so the caller waits until VAHelper.stop has run. Call it on the UI thread,
		 * because it updates views.
		 */
		public void cancel(boolean b) throws InterruptedException {
			mRendAsycTask = null;
			if (b && isAlive()) {
				interrupt();
			}
			this.join();
		
			findViewById(android.R.id.progress).setVisibility(View.GONE);
			
			mPlayOrPause.setOnCheckedChangeListener(null);
			mPlayOrPause.setChecked(false);
			mPlayOrPause.setOnCheckedChangeListener(ReplayActivity.this);
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			boolean canceledMannually = false;
			int error = 0;

			// The subclass hook opens the file, and the bundle it returns is what this loop steps,
			// sets the speed on and stops.
			mBundle = onBackgrondStartRend(ReplayActivity.this, mRenderView, mSfi);
			VABundle nvb = mBundle;

			TextView forwardSpeed = (TextView) (findViewById(R.id.history_video_forward_speed));
			// The tag holds the speed last chosen in onSetPlaySpeed as text, for example "0.5", so
			// a new file keeps the user's speed.
			String sSpeed = (String)forwardSpeed.getTag();
			if(sSpeed.length()>1)
			{
				float speed = Float.parseFloat(sSpeed);
				VAHelper.setSpeed(nvb, speed);
			}
			VAHelper.setOnProgressChangedListener(nvb,
					ReplayActivity.this);
			
			try {
				for (;;) {
					// This is the stop signal set by cancel, surfaceDestroyed or the date change.
					if (mRendAsycTask == null) {
						break;
					}
					error = VAHelper.nextStep(nvb);
					// E_WOULDBLOCK is not an error here. Wait 10 ms and step again.
					if(error==DTC.E_WOULDBLOCK)
					{
						
						Thread.sleep(10);
						error = 0;
					}	
					// 进入播放状态后隐藏进度条
					if(VAHelper.getState(nvb) == VAHelper.STEP_KEY_REND_BEGIN)
					{
						ReplayActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								findViewById(android.R.id.progress).setVisibility(View.GONE);
								
							}
						});
						
					}
					
					// E_END ends the loop without a warning. The finally block then starts the next
					// file in mFiles, or shows the end toast after the last one.
					if (error == DTC.E_END) {
						break;
					}
					if (error != 0) {
						Log.w(TAG, "nextStep return : " + error);
						break;
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// The bundle is stopped and cleared, and pending timeline updates are dropped,
					// before any UI follow-up.
					VAHelper.stop(mBundle);
					mBundle = null;
					mUpdateTimeLinePosHandler.removeCallbacksAndMessages(null);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Nothing further is done while the activity is finishing.
				if (!ReplayActivity.this.isFinishing()) {

					// True when the field was cleared from outside. The posted runnable then only
					// hides the progress bar and does not chain to another file.
					final boolean closeManualy = mRendAsycTask == null ? true : canceledMannually;

					final int result = error;
					ReplayActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							findViewById(android.R.id.progress).setVisibility(View.GONE);
							
							if (closeManualy) {
								return;
							}

							if (result == DTC.E_END) {
								StoredFileInfo sfi = getCurrentFile();
								// Finds this thread's file in the current list to decide whether a
								// next file exists.
								int index = mFiles.indexOf(mSfi);
								if (index == mFiles.size() - 1) {
									Toast.makeText(ReplayActivity.this,
											"文件播放结束", Toast.LENGTH_SHORT).show();
									mRendAsycTask = null;
								} else {
									sfi = mFiles.get(index + 1);
									mRendAsycTask = new ReplayAsyncTask(sfi);
									mRendAsycTask.start();
								}
							} else {
								// Any other error ends playback with a toast that translates the
								// error code.
								Toast.makeText(
										ReplayActivity.this,
										String.format("播放视频不成功，系统信息:%s",
												DisplayFilter.translate(ReplayActivity.this,
														result)),
										Toast.LENGTH_SHORT).show();
								
								// 播放文件出现问题
								mRendAsycTask = null;
							}
							
							// Only when nothing plays on: the next file's task has checked the box.
							if (mRendAsycTask == null)
								mPlayOrPause.setChecked(false);
							
						}
					});


				}

			}

		}
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The play box pauses or resumes the current bundle and does nothing when no file is
		// playing.
		VABundle nvb = mBundle;
		if (nvb != null) {
			if (isChecked) {
				VAHelper.resume(nvb);
			} else {
				VAHelper.pause(nvb);
			}
		}
	}
	
	protected void doRend() {
		// Callers stop any running playback first, so this starts the only playback thread. If no
		// file covers mDate, the progress indicator is hidden.
		StoredFileInfo sfi = getCurrentFile();
		if(sfi==null)
		{
			Toast.makeText(ReplayActivity.this, "在这个时间段没有录像",
					Toast.LENGTH_SHORT).show();
			findViewById(android.R.id.progress).setVisibility(View.GONE);
		}
		else
		{
			mRendAsycTask = new ReplayAsyncTask(sfi);
			mRendAsycTask.start();
		}
	}

	protected StoredFileInfo getCurrentFile() {
		if (mFiles == null) {
			return null;
		}

		long beginSecond;
		long endSecond;
		// Returns the first file whose range contains mDate, with the start inclusive and the end
		// exclusive. Example: a file from 3600 to 5400 with mDate at 4000 gets mOffset = 400, the
		// seconds into the file to start from.
		for (StoredFileInfo sfi : mFiles) {
			try {

				beginSecond = sfi.mBeginUTCSecond;
				endSecond = sfi.mEndUTCSecond;
				long seconds = (int) (mDate.getTimeInMillis() / 1000L);

				if (beginSecond <= seconds && endSecond > seconds) {
					sfi.mOffset = (int) (seconds - beginSecond);
					return sfi;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// Both tasks are stopped when the surface is destroyed. cancel blocks until the playback
		// thread has finished.
		if (mQueryAsycTask != null) {
			mQueryAsycTask.cancel(true);
			mQueryAsycTask = null;
		}

		if (mRendAsycTask != null) {
			try {
				mRendAsycTask.cancel(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mRendAsycTask = null;
		}

	}

	// 加载了remote_file.xml Menu项

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the menu from the remote_file and rotate_screen resources.
		menu.clear();
		getMenuInflater().inflate(R.menu.remote_file, menu);
		getMenuInflater().inflate(R.menu.rotate_screen, menu);
		return true;
	}
	
	
	/**
	 * 在后台线程中开始播放指定的录像文件，由子类实现
	 */
	protected VABundle onBackgrondStartRend(Context context, TSRenderView view, StoredFileInfo sfi) {
		// Runs on the playback thread. The base returns null.
		return null;
	}

	/**
	 * Runs on the query task's thread with the day's bounds in epoch seconds. It must add the
	 * found recordings to files and return 0. Any other value, or an exception, counts as a failed
	 * query.
	 */
	protected int onBackgroundQuery(ResInfo Source, long beginTime, long endTime, boolean desc, List<StoredFileInfo> files) throws InterruptedException, ParserConfigurationException, SAXException, IOException
	{
		return 0;
	}

	public void onSetPlaySpeed(View view)
	{
		VABundle nav = mBundle;
		if(nav==null) return;
		
		// The speed halves or doubles within 1/8 to 8. Example: 1, 0.5, 0.25, 0.125, and after
		// that a slower press keeps 0.125.
		float old = VAHelper.getSpeed(nav);
		float newSpeed = old;
		
		if(view.getId()==R.id.history_video_slower_forward)
		{
			if(old>0.125)
			{
				newSpeed = (float) (old*0.5);
				VAHelper.setSpeed(nav, newSpeed);
			}
		}
		else
		{
			if(old<8.0F)
			{
				newSpeed = old*2F;
				VAHelper.setSpeed(nav, newSpeed);
			}
		}
		
		TextView speedView = (TextView)findViewById(R.id.history_video_forward_speed);
		// Labels read, for example, "2倍速度" for 2.0 and "1/4速度" for 0.25. The tag keeps the value
		// for the next file's thread.
		if(newSpeed==1.0F)
		{
			speedView.setText("正常播放");
		}
		else if(newSpeed>1.0F)
		{
			speedView.setText(String.format("%d倍速度", (int)newSpeed));
		}
		else
		{
			speedView.setText(String.format("1/%d速度", (int)(1.0F/newSpeed)));
		}
		speedView.setTag(String.valueOf(newSpeed));
	}
	
	public void onReturnFromFullScreen(View view)
	{
		// Forcing portrait takes the screen out of the landscape full-screen layout.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The ActionBar's up button closes the activity.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		
		if(id==R.id.action_rotate_screen)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (id==R.id.action_set_query_date) {
			DatePickerDialog dialog = new DatePickerDialog(ReplayActivity.this, new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int month,
						int dayOfMonth) {
					// A date change is ignored while a query runs. A different date keeps the
					// current time of day, drops the list and queries the new day.
					if(mQueryAsycTask!=null)return;
					if(mDate.get(Calendar.YEAR)!=year||mDate.get(Calendar.MONTH)!=month||mDate.get(Calendar.DAY_OF_MONTH)!=dayOfMonth)
					{
						mDate.set(year, month, dayOfMonth);
						mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
						mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
						if(mFiles!=null)
						{
							mFiles.clear();
							mFiles = null;
						}
						doQueryOrRend();
						
					}
				}
			}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
			dialog.show();
			// Besides the dialog, the date item also starts RemoteFileDatePicker with
			// REQUEST_PICK_DAY.
			startActivityForResult(new Intent(this, RemoteFileDatePicker.class), REQUEST_PICK_DAY);
		}
		// Every item is reported as handled.
		return true;
	}
	
}
