/*
 * Wraps a native channel handle (mHMC) behind Java methods and runs it from a background
 * HandlerThread, where MCHandler works as a message-driven state machine. The states go create,
 * then poll the connect status, then loop receiving notifications, which are rebroadcast
 * in-process through LocalBroadcastManager. requestWithResponse sends a request, files a
 * RequestResponseInfo in mArray under its transaction id, and blocks on it while the handler polls
 * for the matching response and wakes it. Nonzero native statuses are shifted by E_OFFSET before
 * they reach callers. startLoop must run before requestWithResponse, because that method posts to
 * mHandler. When auto-reconnect is on, a connectivity receiver and a broken notify loop both lead
 * to tryAutoReconnect, which rebuilds the handle.
 */
package com.melraro.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.log.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MC implements TSChannel {
	public static final int E_OK	= 0;
	/**
	 * Moves nonzero native statuses away from zero so they cannot be mistaken for raw values:
	 * positive s becomes 3000+s and negative s becomes -3000+s, so native 2 gives 3002 and native
	 * -5 gives -3005.
	 */
	private static final int E_OFFSET = 3000;

	/**
	 * Equals -3010, the mapped form of a native -10.
	 */
	public static final int E_UNREACHABLE = -(E_OFFSET + 10);
	/**
	 * Equals 3001, the mapped form of a native 1; the handler reads it as "not ready yet" and
	 * polls again after 100 ms.
	 */
	public static final int E_WOULDBLOCK = E_OFFSET + 1;
	public static final int E_REQTIMEOUT = E_OFFSET + 3;

	private static final String TAG_REQ = "MC_REQ";
	private static final String TAG_RSP = "MC_RSP";

	/**
	 * Holds the connection parameters so create() and tryAutoReconnect can rebuild the handle.
	 * mStatus counts logins: each OK from getConnectStatus adds one and each negative recvNotify
	 * takes one away, and isLogined treats any value above 0 as logged in.
	 */
	public static class MCInfo {
		int mStatus;

		int mHMC;

		String mAddr;
		int mPort;
		String mUsr;
		/**
		 * Both the constructor and create copy exactly 16 bytes into this array, so a shorter
		 * source array throws ArrayIndexOutOfBoundsException.
		 */
		byte[] mBinPwdHash = new byte[16];
		String mEpid;
		String mClientType;
		boolean mFixAddr;

		boolean mAutoReconnect;

		boolean mIsPlatform;
		int mPriority;
		String mCuid;
		int mUsrIdx;

		public MCInfo() {
			mStatus = 0;
		}
	}
	/**
	 * Holds MC only weakly, so messages still queued do not keep the channel alive; once MC is
	 * collected, each message is dropped.
	 */
	static class MCHandler extends Handler{
		public static final int WHAT_ERROR = 0;
		public static final int WHAT_CREATE = 1;
		public static final int WHAT_PROB_CREATE = 2;
		public static final int WHAT_RECV_NOTIFY = 3;
		public static final int WHAT_RECV_RESPONSE = 4;
		public static final int WHAT_DESTORY = -1;

		WeakReference<MC> mMCRef;
		public MCHandler(MC mqChannel){
			mMCRef = new WeakReference<>(mqChannel);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final MC mqChannel = mMCRef.get();
			if(mqChannel==null)
				return;

			try {
				String notifyMsg[] = null;
				String[] msgRsp = null;
				int code = 0;
				switch (msg.what) {
					// While the status is E_WOULDBLOCK, this case sleeps 100 ms on the handler
					// thread itself and requeues, which delays other queued messages such as
					// response polls. On E_OK it starts the notify loop with a one-slot array.
					// Every outcome except E_WOULDBLOCK broadcasts the result code.
					case WHAT_PROB_CREATE:
						code = mqChannel.getConnectStatus();
						if( code == E_WOULDBLOCK ){
							Thread.sleep(100);
							obtainMessage(WHAT_PROB_CREATE).sendToTarget();
						}else if( code == E_OK ){
							obtainMessage(WHAT_RECV_NOTIFY, new String[1]).sendToTarget();

							Intent intent = new Intent("action_mc_created");
							intent.putExtra("extra_create_result", code);
							intent.putExtra("extra_context", mqChannel.mHMC);
							mqChannel.sendBroadcast(intent);
						}else{
							Intent intent = new Intent("action_mc_created");
							intent.putExtra("extra_create_result", code);
							intent.putExtra("extra_context", mqChannel.mHMC);
							mqChannel.sendBroadcast(intent);
						}
						break;

					// On success this moves on to probing the connection; on failure it posts
					// WHAT_ERROR, whose onErrorOccur does nothing here.
					case WHAT_CREATE:
						code = mqChannel.create();
						if (code == E_OK) {
							obtainMessage(WHAT_PROB_CREATE, msg.what,
									code).sendToTarget();
						} else {
							obtainMessage(WHAT_ERROR, msg.what,
									code).sendToTarget();
						}
						break;

					// The one-slot array is reused on every pass. On E_OK the body is broadcast
					// and the case requeues at once, so queued notifications are drained. On
					// E_WOULDBLOCK it retries after 100 ms. Any other code broadcasts that the
					// channel broke and ends this loop; a successful reconnect restarts it through
					// WHAT_PROB_CREATE.
					case WHAT_RECV_NOTIFY:
						notifyMsg = (String[])msg.obj;
						code = mqChannel.recvNotify(notifyMsg);
						if( code == E_OK ){
							onEventOccur(notifyMsg[0]);
							// Clears the slot so a later pass cannot broadcast the previous body
							// again.
							notifyMsg[0] = null;
							obtainMessage(WHAT_RECV_NOTIFY, notifyMsg).sendToTarget();
						}else if( code == E_WOULDBLOCK ){
							sendMessageDelayed(obtainMessage(WHAT_RECV_NOTIFY, notifyMsg), 100);
						}else {
							Intent intent = new Intent("action_channel_broken");
							intent.putExtra("extra_context", mqChannel.mHMC);
							mqChannel.sendBroadcast(intent);

							mqChannel.tryAutoReconnect();
						}
						break;

					// arg1 carries the transaction id. Polling repeats every 100 ms while the
					// result is E_WOULDBLOCK. Any other code is stored in the waiting
					// RequestResponseInfo, and the response text is stored only when the code is
					// 0. If the requester already timed out and removed the entry, the result is
					// dropped.
					case WHAT_RECV_RESPONSE:
						msgRsp = new String[1];
						code = mqChannel.recvResponse(msg.arg1, msgRsp);
						if( code == E_WOULDBLOCK ){
							sendMessageDelayed(obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0), 100);
						}else {
							RequestResponseInfo respInfo = null;
							synchronized (mqChannel.mArray) {
								respInfo = mqChannel.mArray.get(msg.arg1);
							}
							if( respInfo!=null ){
								synchronized (respInfo) {
									respInfo.mErrorCode = code;
									if(code==0){
										respInfo.mMsgResp = msgRsp[0];
									}
									// Notifies under respInfo's monitor, which is the same monitor
									// requestWithResponse waits on.
									respInfo.notify();
								}
							}
						}
						break;
					// Runs delete() on the handler thread, after every message queued ahead of
					// this one.
					case WHAT_DESTORY:
						mqChannel.delete();
						break;

					case WHAT_ERROR:
						onErrorOccur(msg.arg1, msg.arg2);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onEventOccur(String eventBody){
			MC mqChannel = mMCRef.get();
			if(mqChannel==null)
				return ;

			Intent intent=new Intent("action_receive_event");
			intent.putExtra("extra_context", mqChannel.mHMC);
			intent.putExtra("extra_event_body", eventBody);
			mqChannel.sendBroadcast(intent);
		}
		protected void onErrorOccur(int what, int errorCode){

		}
	}

	/**
	 * Meeting point between a requesting thread and the handler thread; its monitor guards
	 * mErrorCode and mMsgResp.
	 */
	public static class RequestResponseInfo {
		byte mDstType;
		String mDstID;
		String mMsgReq;

		String mMsgResp;
		int mErrorCode;

		public RequestResponseInfo(byte dsttype, String dstId, String msgReq) {
			mErrorCode = 0;
			mDstType = dsttype;
			mDstID = dstId;
			mMsgReq = msgReq;
		}
	}

	private Context mContext;
	private HandlerThread mHandleThread;
	private Handler mHandler;
	private int mHMC;

	private BroadcastReceiver mNetworkInfoReceiver;
	private MCInfo mInfo;

	/**
	 * Pending requests keyed by transaction id. Both the requesting threads and the handler thread
	 * use it, so every access locks the array itself.
	 */
	SparseArray<RequestResponseInfo> mArray = new SparseArray<>();

	/**
	 * Only stores the parameters; no native handle exists until create() runs, normally through
	 * startLoop posting WHAT_CREATE.
	 */
	public MC(Context context, String addr, int port, String usr,
			  byte[] binPwdHash, String epid, String clientType, boolean fixAddr, boolean autoReconnect) {
		mContext = context.getApplicationContext();

		mInfo = new MCInfo();
		mInfo.mAddr = addr;
		mInfo.mPort = port;
		mInfo.mUsr = usr;
		System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
		mInfo.mEpid = epid;
		mInfo.mClientType = clientType;
		mInfo.mFixAddr = fixAddr;
		mInfo.mAutoReconnect = autoReconnect;
	}

	/**
	 * Acts only when auto-reconnect is on and the active network reports connected. It removes
	 * every pending handler message, including notify and response polls, then after 1 s deletes
	 * and recreates the handle. Requesters whose polls were removed get no wake-up and wait out
	 * their timeout. If creation fails, mHMC stays 0 and no loop restarts.
	 */
	private void tryAutoReconnect() {
		if( !mInfo.mAutoReconnect )
			return ;

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			final Handler mqHandler = mHandler;
			if( mqHandler==null )
				return ;

			mqHandler.removeCallbacksAndMessages(null);
			mqHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					//do recreate, under the lock that the senders take, so none uses the old handle
					synchronized (MC.this) {
						MC.Delete(mHMC);
						// Zeroed before llCreate, so if creation fails checkValid rejects the
						// handle that was just deleted.
						mHMC = 0;
						int[] hMC = new int[1];

						// Passes the same fixed extra arguments that create() does, so a reconnect
						// rebuilds an equivalent connection from the saved mInfo.
						int status = MC.llCreate(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid,
								"", mInfo.mClientType, "", 1, mInfo.mFixAddr ? 1 : 0, "", hMC);
						if( status==MC.E_OK ){
							mHMC = hMC[0];
							mInfo.mHMC = mHMC;
							mqHandler.obtainMessage(MCHandler.WHAT_PROB_CREATE, 0, 0).sendToTarget();
						}
					}
				}
			}, 1000);
		}
	}

	public MC(Context context, String addr, int port, String usr,
			byte[] binPwdHash, String epid, String clientType, boolean fixAddr) {
		this(context, addr, port, usr, binPwdHash, epid, clientType, fixAddr, false);
	}
	/**
	 * Broadcasts stay inside the app process; without a context nothing is sent and false is
	 * returned.
	 */
	private boolean sendBroadcast(Intent intent){
		if( mContext!=null ){
			return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		return false;
	}
	public int create() {
		return create(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid, mInfo.mClientType, mInfo.mFixAddr);
	}
	/**
	 * On success, stores the handle and overwrites mInfo with these parameters so later reconnects
	 * use them. When auto-reconnect is on, it also registers a connectivity receiver on the
	 * application context.
	 */
	public int create(String addr, int port, String usr,
			byte[] binPwdHash, String epid, String clientType, boolean fixAddr) {
		int hmc[] = new int[1];

		int status = llCreate(addr, port, usr, binPwdHash, epid,
				"", clientType, "", 1, fixAddr ? 1 : 0, "", hmc);

		if (status == 0) {
			mHMC = hmc[0];

			mInfo.mHMC = mHMC;
			mInfo.mAddr = addr;
			mInfo.mPort = port;
			mInfo.mUsr = usr;
			System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
			mInfo.mEpid = epid;
			mInfo.mClientType = clientType;
			mInfo.mFixAddr = fixAddr;

			if( mInfo.mAutoReconnect ){
				mNetworkInfoReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
							boolean connectivity = false;
							ConnectivityManager connectivityManager = (ConnectivityManager) mContext
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeInfo = connectivityManager
									.getActiveNetworkInfo();
							if (activeInfo != null && activeInfo.isConnected()) {
								connectivity = true;
							}
							if (!connectivity) {
								Log.i(TAG_REQ, "connection lost...");
							} else {
								// A reconnect is tried only while mStatus is below 1, which means
								// no login is currently counted.
								int status = mInfo.mStatus;
								// The state held when registering is no loss of the login.
								if (status < 1 && !isInitialStickyBroadcast()) {
									tryAutoReconnect();
								}
							}
						}
					}
				};

				IntentFilter m_NetworkInfoIntentFilter = new IntentFilter();
				m_NetworkInfoIntentFilter
						.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mContext.registerReceiver(mNetworkInfoReceiver,
						m_NetworkInfoIntentFilter);
			}
			return E_OK;
		}else{
			// Example: a native status of 1 becomes 3001, which is E_WOULDBLOCK.
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}

	@Override
	public void startLoop() {
		mHandleThread = new HandlerThread("MC"){
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}
			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				mHandler = new MCHandler(MC.this);
				synchronized (MC.this) {
					MC.this.notify();
				}
			}
		};
		mHandleThread.start();

		Thread.yield();
		synchronized (this) {
			while (mHandler==null) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		boolean logined = isLogined();
		if( logined ){
			mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
		}else{
			mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
		}

	}
	/**
	 * Queues WHAT_DESTORY before quitting so delete() runs on the handler thread before the looper
	 * ends. On API 18 and up quitSafely does this; on older versions quit is posted as a runnable
	 * behind the destroy message.
	 */
	public void stopLoopSafely() {
		if( mHandleThread!=null ){
			mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				mHandleThread.quitSafely();
			}else{
				final HandlerThread ht = mHandleThread;
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						ht.quit();
					}
				});
			}

			mHandler = null;
			mHandleThread.interrupt();
			mHandleThread = null;
		}
	}
	@Override
	public void stopLoop() throws InterruptedException {
		if (mHandleThread != null) {
			mHandler = null;
			mHandleThread.quit();
			mHandleThread.interrupt();
			mHandleThread.join();
		}
	}

	@Override
	public int requestWithResponse(byte dsttype, String dstId, String[] msgReq) throws InterruptedException{
		int tranId[] = new int[1];
		if (dstId == null) {
			dstId = "";
		}
		int status = sendRequest(dsttype, dstId, msgReq[0], tranId);
		if( status != E_OK ){
			Log.w(TAG_REQ,
					String.format("send request error! code : %d\n%s", status,
							msgReq[0]));
			return status;
		}else{
			Log.d(TAG_REQ,
					String.format("request : %d send.\n%s", tranId[0],
							msgReq[0]));
		}
		final int REQUEST_TIMEOUT = 30000;

		RequestResponseInfo respInfo = new RequestResponseInfo(dsttype, dstId, msgReq[0]);
		// Preset so that a wait ending without a handler result reports E_REQTIMEOUT.
		respInfo.mErrorCode = E_REQTIMEOUT;

		synchronized (mArray) {
			mArray.append(tranId[0], respInfo);
		}
		// Posted while holding respInfo, so the handler cannot notify before this thread waits.
		synchronized (respInfo) {
			mHandler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, tranId[0], 0).sendToTarget();
			respInfo.wait(REQUEST_TIMEOUT);
		}
		// The entry is removed on every path. A null entry means delete() cleared the array while
		// this thread waited, and that case is also reported as E_REQTIMEOUT.
		synchronized (mArray) {
			respInfo = mArray.get(tranId[0]);
			if (respInfo != null) {
				mArray.remove(tranId[0]);
				status = respInfo.mErrorCode;

				if (respInfo.mErrorCode != E_OK) {
					Log.w(TAG_RSP,
							String.format("recv  resp %d error! code : %d",
									tranId[0], respInfo.mErrorCode));
				} else {
					msgReq[0] = respInfo.mMsgResp;
					Log.d(TAG_RSP,
							String.format("resp %d recvd,\n%s", tranId[0],
									respInfo.mMsgResp));
				}
			} else {
				Log.w(TAG_RSP,
						String.format("recv  resp %d timeout! code : %d",
								tranId[0], status));
				status = E_REQTIMEOUT;
			}
		}

		return status;
	}

	public boolean isMyContext(int context) {
		return mHMC == context;
	}

	/**
	 * Wakes every waiting requester before clearing mArray, so their lookups find nothing and they
	 * return E_REQTIMEOUT. It then releases the handle and zeroes mHMC, so later calls that go
	 * through checkValid throw.
	 */
	public void delete() {
		checkValid();

		if(mNetworkInfoReceiver!=null) {
			mContext.unregisterReceiver(mNetworkInfoReceiver);
		}

		synchronized(mArray) {
			for (int i = 0; i < mArray.size(); i++) {
				RequestResponseInfo respInfo = mArray.valueAt(i);
				synchronized (respInfo) {
					respInfo.notify();
				}
			}
			mArray.clear();
		}
		Delete(mHMC);
		mHMC = 0;
	}

	public int getDNSStatus() {
		checkValid();
		return GetDNSStatus(mHMC);
	}

	public void setRequestTimeOut(int timeout) {
		checkValid();
		llSetRequestTimeOut(mHMC, timeout);
	}

	public void setMaxSendListLen(int len) {
		checkValid();
		llSetMaxSendListLen(mHMC, len);
	}

	public int run() {
		checkValid();
		int status = llRun(mHMC);
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}

	/**
	 * Each E_OK result loads the platform fields and counts one more login in mStatus.
	 */
	public int getConnectStatus() {
		checkValid();
		int status = llGetConnectStatus(mHMC);
		if (status == E_OK) {
			initMCInfo();
			++mInfo.mStatus;
		}
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}

	/**
	 * Any nonzero native result throws RuntimeException from verifySuccessed, which ends the probe
	 * through the handler's catch.
	 */
	private void initMCInfo() {
		boolean[] flag = new boolean[1];
		int status = llGetIsPlatform(mHMC, flag);
		verifySuccessed(status);
		mInfo.mIsPlatform = flag[0];

		int[] value = new int[1];
		status = llGetPriority(mHMC, value);
		verifySuccessed(status);
		mInfo.mPriority = value[0];

		if (mInfo.mIsPlatform) {
			status = llGetUserIndex(mHMC, value);
			verifySuccessed(status);

			// reinterpret the user index with little-endian byte order
			ByteBuffer buffer = ByteBuffer.allocate(4);
			// putInt writes big-endian and getInt then reads the bytes little-endian: a native 1
			// is stored as 00 00 00 01 and read back as 16777216.
			buffer.putInt(0, value[0]);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			mInfo.mUsrIdx = buffer.getInt(0);

			String[] cuid = new String[1];
			status = llGetCUID(mHMC, cuid);
			verifySuccessed(status);
			mInfo.mCuid = cuid[0];
		}
	}

	private boolean isLogined() {
		return mInfo.mStatus > 0;
	}

	public String getAddress() {
		return mInfo.mAddr;
	}

	public int getPort() {
		return mInfo.mPort;
	}

	@Override
	public boolean isPlatform() {
		checkValid();
		return mInfo.mIsPlatform;
	}

	@Override
	public String getEPID() {
		checkValid();
		return mInfo.mEpid;
	}

	@Override
	public int getPriority() {
		checkValid();
		return mInfo.mPriority;
	}

	public int getUserIdx() {
		checkValid();
		return mInfo.mUsrIdx;
	}

	public String getCUID() {
		checkValid();
		return mInfo.mCuid;
	}

	/**
	 * Synchronized on MC, the same lock the reconnect runnable holds while it swaps mHMC.
	 */
	public synchronized int sendRequest(byte dsttype, String dstId, String msgReq,
			int[] tran_ID) {
		checkValid();
		int status = llSendRequest(mHMC, dsttype,
				dstId, msgReq, tran_ID);
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}

	@Override
	public synchronized int sendRequestNoResponse(byte dsttype, String dstId,
			String msgNoRsp) {
		checkValid();
		int status = llSendRequestNoResponse(mHMC, dsttype,
				dstId, msgNoRsp);
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}
	
	public synchronized void cancelResponse(int tran_ID) {
		checkValid();
		llCancelResponse(mHMC, tran_ID);
	}

	/**
	 * Called from the handler thread by WHAT_RECV_RESPONSE polling.
	 */
	public int recvResponse(int tran_ID, String[] msgResp) {
		checkValid();
		int status = llRecvResponse(mHMC, tran_ID, msgResp);
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}

	public int recvResponseNOTranID(int[] tran_ID, String[] msgResp) {
		checkValid();
		int status = llRecvResponseNoTransID(mHMC, tran_ID, msgResp);
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}
	
	/**
	 * A negative native status also takes one login off mStatus. After one login and one failure,
	 * mStatus is back to 0, isLogined turns false, and the connectivity receiver may reconnect.
	 */
	public int recvNotify(String[] msgNtf) {
		checkValid();
		int status = llRecvNotify(mHMC, msgNtf);
		if( status != E_OK ){
			
			if (status < 0) {
				--mInfo.mStatus;
			}
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}

	public int recvNotifyEx(int[] tran_ID, String[] msgNtf) {
		checkValid();
		int status = llRecvNotifyEx(mHMC, tran_ID, msgNtf);
		if( status != E_OK ){
			if( status>0 ){
				status = E_OFFSET + status;
			}else{
				status = -E_OFFSET + status;
			}
		}
		return status;
	}
	
	/**
	 * Callers do not declare EmptyHandleException, so it must be an unchecked exception.
	 */
	private void checkValid() throws EmptyHandleException {
		if( mHMC == 0 )
			throw new EmptyHandleException();
	}

	private void verifySuccessed(int status) {
		if (status != 0) {
			throw new RuntimeException(String.format("result is : %d", status));
		}
	}

	static {
		// Runs when the class initializes, before any native method below can be called.
		System.loadLibrary("TSChannel");
	}

	/**
	 * Writes the new handle into hmc[0]; a return of 0 means success, and create maps any other
	 * value through E_OFFSET.
	 */
	private static native int llCreate(String addr, int port, String usr,
			byte[] binPwdHash, String epid, String epidpwdHash,
			String clienttype, String key, int level, int fixDstAddr,
			String userCfg, int[] hmc);

	private static native void Delete(int hmc);

	private static native int GetDNSStatus(int hmc);

	private static native void llSetRequestTimeOut(int hmc, int timeOut);

	private static native void llSetMaxSendListLen(int hmc, int maxlen);

	private static native int llRun(int hmc);

	private static native int llGetConnectStatus(int hmc);

	private static native int llGetIsPlatform(int hmc, boolean[] value);

	private static native int llGetPriority(int hmc, int[] priority);

	private static native int llGetUserIndex(int hmc, int[] value);

	private static native int llGetCUID(int hmc, String[] value);

	private static native int llGetEPID(int hmc, String[] value);

	private static native int llSendRequest(int hmc, byte dsttype,
			String dstId, String msgReq, int[] tran_ID);

	private static native int llSendRequestNoResponse(int hmc, byte dsttype,
			String dstId, String msgNoRsp);

	private static native void llCancelResponse(int hmc, int tran_ID);

	private static native int llRecvResponse(int hmc, int tran_ID,
			String[] msgResp);

	private static native int llRecvResponseNoTransID(int hmc,
			int[] tran_ID, String[] msgResp);

	private static native int llRecvNotify(int hmc, String[] msgNtf);

	private static native int llRecvNotifyEx(int hmc, int[] tran_ID,
			String[] reserve);

}
