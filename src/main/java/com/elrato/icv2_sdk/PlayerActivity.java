/*
 * Full-screen player that reads connection and stream settings from a JSON string extra, logs in
 * on a LOGIN thread, and then renders a stream onto a surface on a REND thread. mThread holds
 * whichever worker is current (LOGIN, then REND) or null when stopped, and the render loop exits
 * once it sees null. stopRend clears mThread and joins the worker. A lost surface or a
 * channel-broken broadcast calls stopRend, and switchState toggles rendering once login has set
 * mMC. onDestroy unregisters the receiver, logs out and cleans up the client.
 */
package com.elrato.icv2_sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.va.StreamParam;
import com.melraro.va.TSSurfaceView;
import com.melraro.va.VAHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PlayerActivity extends Activity {
	private static final String TAG = "PlayerActivity";

	private BroadcastReceiver mReceiver;

	/**
	 * Session returned by VAHelper.start on the REND thread; nextStep, getState and stop all take
	 * it.
	 */
	private VAHelper.VABundle mBundle;

	/**
	 * Set by the LOGIN thread on success; a non-null value is the logged-in state that switchState
	 * and onDestroy check.
	 */
	private MC mMC;

	private TSSurfaceView mSurfaceView;

	/**
	 * Volatile because the UI, LOGIN and REND threads all read or write it.
	 */
	private volatile Thread mThread;

	public static final String ADDRESS_KEY = "address";
	public static final String PORT_KEY = "port";
	public static final String USER_KEY = "user";
	public static final String PASSWORD_KEY = "password";
	public static final String EPID_KEY = "epid";
	public static final String FIXADDRESS_KEY = "fixaddress";
	public static final String REND_PUID_KEY = "puid";
	public static final String REND_IDX_KEY = "idx";
	public String address;
	public int port;
	public String user;
	public String password;
	public String epid;
	public boolean fixaddress;
	public String puid;
	public int idx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题，设置全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_player);
		// Without the extra nothing starts: no receiver, no surface lookup, no login.
		String optionsString = getIntent().getStringExtra("options");
		if (optionsString != null) {
			JSONObject options = JSONObject.parseObject(optionsString);
			address = options.getString(ADDRESS_KEY);
			// getInteger and getBoolean return boxed values, so port, fixaddress and idx must be
			// present in the JSON or unboxing throws.
			port = options.getInteger(PORT_KEY);
			user = options.getString(USER_KEY);
			password = options.getString(PASSWORD_KEY);
			epid = options.getString(EPID_KEY);
			fixaddress = options.getBoolean(FIXADDRESS_KEY);
			puid = options.getString(REND_PUID_KEY);
			idx = options.getInteger(REND_IDX_KEY);
			// This must run first, because startPlay uses mSurfaceView.
			initViewAndSdk();
			startPlay();
		}
	}

	private void initViewAndSdk() {
		MCHelper.startUp();
		mSurfaceView = (TSSurfaceView) findViewById(R.id.playerSurface);
	}

	private void startPlay() {
		// A broken channel shows a toast and stops rendering, while received events are only
		// logged.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("action_channel_broken".equals(intent.getAction())) {
					Toast.makeText(PlayerActivity.this, "通道异常断开", Toast.LENGTH_SHORT).show();

					stopRend();
				} else if ("action_receive_event".equals(intent.getAction())) {
					Log.i(TAG, intent.getStringExtra("extra_event_body"));
				}
			}
		};

		IntentFilter filter = new IntentFilter("action_channel_broken");
		filter.addAction("action_receive_event");
		LocalBroadcastManager.getInstance(PlayerActivity.this).registerReceiver(mReceiver, filter);

		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) { }

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Rendering must not outlive the surface it draws on.
				stopRend();
			}
		});

		// Guards against a second login while a worker or session already exists.
		if (null != mThread)
			return;

		if (null != mMC)
			return;

		mThread = new Thread("LOGIN") {

			@Override
			public void run() {

				// login fills this one-element array as an out parameter, and a nonzero return
				// means failure.
				final MC[] mc = new MC[1];
				// stays true until login succeeds; then the thread reference is kept
				boolean loginFailed = true;
				try {
					if (MCHelper.login(PlayerActivity.this, address, port, user, password,
							epid, fixaddress, mc) != 0) {
						return;
					}

					mMC = mc[0];

					loginFailed = false;

					// Replaces the LOGIN thread reference, so from here on stopRend and
					// switchState act on rendering. A stopRend during login (surface lost,
					// channel broken) has cleared it already, and then nothing renders.
					synchronized (PlayerActivity.this) {
						if (mThread == this)
							mThread = startRend(puid, idx);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// After a failed or interrupted login, stopRend and switchState see no worker.
					if (loginFailed)
						mThread = null;
				}

			}
		};

		mThread.start();
	}

	/**
	 * Starts a REND thread that opens a stream for puid and idx over mMC and steps it until it is
	 * stopped or an error occurs; returns the started thread.
	 */
	private Thread startRend(String puid, int idx) {

		Thread t =  new Thread("REND") {

			@Override
			public void run() {

				StreamParam streamParam = new StreamParam();
				// Uses stream 0 and a 300 ms video delay (300 * 1000 µs); the fixed address is
				// passed only when fixaddress is set.
				streamParam.setInteger(StreamParam.KEY_INT_STREAM_ID, 0);
				streamParam.setInteger(StreamParam.KEY_INT_VIDEO_DELAY_US, 300 * 1000);
				streamParam.setString(StreamParam.KEY_STR_FIXED_ADDRESS, fixaddress ? address : null);

				mBundle = VAHelper.start(PlayerActivity.this, mSurfaceView, puid, "IV", idx, mMC, streamParam);

				try {

					while (true) {

						// stopRend nulls mThread before interrupting, so this check ends the loop
						// even when no sleep is interrupted.
						if (mThread == null)
							break;

						int result = VAHelper.nextStep(mBundle);


						// With no data yet, the loop sleeps 10 ms and treats the result as E_OK so
						// it polls again; an interrupt from stopRend lands in this sleep.
						if (result == DTC.E_WOULDBLOCK) {
							Thread.sleep(10);
							result = DTC.E_OK;
						}

						if (result != DTC.E_OK) {
							Log.w(TAG, "nextStep return : " + result);
							break;
						}

						VAHelper.getState(mBundle);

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

					// stop runs however the loop ended: a break, an exception or an interrupt.
					try {
						VAHelper.stop(mBundle);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Published before the thread runs, so that its loop does not take a switchState restart,
		// where mThread is still null, for a stop.
		mThread = t;
		t.start();

		return t;
	}

	/**
	 * Detaches the current worker and waits for it to end; a repeated call finds null and returns
	 * at once.
	 */
	private void stopRend() {
		Thread t;
		// Under the lock that a finished login starts rendering under, so that one of them wins.
		synchronized (this) {
			if (mThread == null)
				return;

			t = mThread;
			mThread = null;
		}
		// The interrupt wakes a sleeping REND loop, so the join does not wait out its polling.
		t.interrupt();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After login, stops a running worker or starts a new REND thread.
	 */
	public void switchState() {

		if (mMC == null)
			return;

		if (mThread != null) {
			stopRend();
		} else {
			mThread = startRend(puid, idx);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != mReceiver) {
			LocalBroadcastManager.getInstance(PlayerActivity.this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mMC != null) {
			MCHelper.logout(mMC);
			mMC = null;
		}
		MCHelper.cleanUp();
	}

	public void backAction(View view){
		finish();
	}
}
