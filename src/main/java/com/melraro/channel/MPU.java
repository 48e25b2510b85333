/*
 * Wraps a native channel library handle as a TSChannel. It builds the channel from stored
 * connection details, drives it from its own looper thread, and passes native events to the app as
 * local broadcasts. startLoop starts the thread and queues either creation or notification
 * polling. Creation, connect probing, notification polling and response polling are each Handler
 * messages that requeue themselves after a short delay while the native side reports would-block.
 * Other threads send requests, and requestWithResponse waits on an entry in mArray until the
 * looper fills it or 10 s pass. The int mHandle is the shared state: zero means no native channel,
 * and delete and the reconnect path replace or clear it under the instance lock that many wrappers
 * also hold.
 */
package com.melraro.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MPU implements TSChannel {

    /**
     * Pending requestWithResponse calls, keyed by the native process handle. The map is guarded by
     * its own monitor and each entry by its own, so the looper can fill one entry while other
     * threads add or remove others; delete() wakes and clears every entry.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<>();

    /**
     * Values for setVATransMode; creation and reconnect both select TCP.
     */
    public static final int MPU_VATRANSMODE_TCP = 1;
    public static final int MPU_VATRANSMODE_UDP = 2;

    //定位类别
    public static final int GNSSTYPE_NULL = 0;
    /**
     * Values for the gnssType argument of writeGPSFrame.
     */
    public static final int GNSSTYPE_BD = 1;
    public static final int GNSSTYPE_GPS = 2;
    public static final int GNSSTYPE_GNSS = 3;

    private static final String TAG_REQ = "MPUReq";
    private static final String TAG_RSP = "MPURsp";

    /**
     * Resource description kept until a native handle exists, then replayed into it by create on
     * each successful creation, including after a reconnect.
     */
    public static class ResInfo {
        String mType;
        String mName;
        String mDesc;

        public ResInfo(String type, String name, String desc) {
            mType = type;
            mName = name;
            mDesc = desc;
        }
    }

    /**
     * Connection and identity details saved by the constructor so create() can rebuild the native
     * channel any number of times, for example on auto-reconnect.
     */
    public static class MPUInfo {
        String mAddr;
        int mPort;
        String mPuid;
        int mProducerID;
        /**
         * Exactly 16 bytes; the constructor copies the first 16 bytes of the caller's array into
         * it.
         */
        byte[] mBinPwdHash = new byte[16];
        String mDeviceId;
        String mModel;
        String mName;
        String mDesc;
        String mSoftwareVer;
        boolean mFixAddr;
        boolean mAutoReconnect;
        int mHMC;
        /**
         * Read by isLogined: a value above zero makes startLoop skip creation and go straight to
         * notification polling. recvNotify lowers it by one on each negative native result.
         */
        int mStatus = 0;
        ArrayList<ResInfo> mResArray = new ArrayList<>();
        public static final int TEAM_TALK_MPU = 5;
        public static final int TEAM_PROFESSION_MPU = 6;
        public static final int TEAM_CLOUDPLATFORM_MPU = 7;
    }

    /**
     * Native results are moved away from zero by this offset: 9000 is added to a positive code and
     * subtracted from a negative one. So native 1 becomes 9001, which equals E_OFFSET +
     * E_WOULD_BLOCK, the would-block value the handler polls on.
     */
    private static final int E_OFFSET = 9000;
    /**
     * requestWithResponse presets each entry to this value, so an entry the looper never fills
     * reports 9003 when the wait ends.
     */
    private static final int E_REQTIMEOUT = 9003;
    public static final int E_OK = 0;

    public static final int E_WOULD_BLOCK = 1;
    private static final String TAG = "MPU";
    public static final int DEFAULT_FRAME_RATE = 10;
    public static final int DEFAULT_BIT_RATE = 700000;

    static {
        // Loads the native library when the class is initialised, before any native method here
        // can be called.
        System.loadLibrary("TSChannel");
    }

    public static final native void startUp();

    public static final native void cleanUp();


    private native static void teamTalkSectionEnd(int handle);

    /**
     * Runs each stage of the channel's life on the looper thread (creation, connect probing,
     * notification polling, response polling) as a message that requeues itself. It holds the MPU
     * weakly and does nothing once the MPU has been collected.
     */
    static class MCHandler extends Handler {

        public static final int WHAT_DESTORY = -1;
        public static final int WHAT_ERROR = 0;
        public static final int WHAT_CREATE = 1;
        public static final int WHAT_PROB_CREATE = 2;
        public static final int WHAT_RECV_NOTIFY = 3;
        public static final int WHAT_RECV_RESPONSE = 4;

        WeakReference<MPU> mMCRef;

        public MCHandler(MPU mc) {
            mMCRef = new WeakReference<MPU>(mc);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MPU mc = mMCRef.get();
            if (mc == null)
                return;

            // Any exception, including the IOException from checkValid when the handle is zero, is
            // printed and the message is dropped, so the polling chain that message belonged to
            // ends.
            try {

                switch (msg.what) {

                    case WHAT_DESTORY:
                        mc.delete();
                        break;

                    case WHAT_ERROR:
                        // arg2 carries the failing result code and arg1 the kind of message that
                        // failed, here WHAT_CREATE.
                        onErrorOccur(msg.arg2, msg.arg1);
                        break;

                    case WHAT_CREATE:

                        // On success, create sets mHandle and replays the queued resources before
                        // the transport and audio settings below are applied.
                        int ec = mc.create();

                        if (ec == E_OK) {
                            mc.setVATransMode(MPU_VATRANSMODE_TCP);//改用TCP传输
                            mc.setAudioAlg(1);
                            // arg1 and arg2 are filled in, but WHAT_PROB_CREATE does not read
                            // them.
                            obtainMessage(WHAT_PROB_CREATE, msg.what, ec).sendToTarget();
                        } else
                            obtainMessage(WHAT_ERROR, msg.what, ec).sendToTarget();

                        break;

                    case WHAT_PROB_CREATE: {

                        // run() offsets the native result, so a native 1 arrives here as 9001.
                        int ret = mc.run();

                        if (ret == E_OFFSET + E_WOULD_BLOCK) {
                            // Still connecting: probe again after 100 ms. Each probe holds the MPU
                            // lock only while run() executes, so writers on other threads are not
                            // shut out for the whole wait.
                            sendMessageDelayed(obtainMessage(WHAT_PROB_CREATE), 100);
                        } else if (ret == E_OK) {
                            // Connected: start notification polling with a fresh one-slot buffer,
                            // then send listeners the creation result with the handle so they can
                            // match it through isMyContext.
                            obtainMessage(WHAT_RECV_NOTIFY, new String[1]).sendToTarget();

                            Intent intent = new Intent("action_mc_created");
                            intent.putExtra("extra_create_result", ret);
                            intent.putExtra("extra_context", mc.mHandle);
                            mc.sendBroadcast(intent);
                        } else {
                            // Any other code also ends the connect phase. Listeners get the same
                            // action with the nonzero result, and no polling starts.
                            Intent intent = new Intent("action_mc_created");
                            intent.putExtra("extra_create_result", ret);
                            intent.putExtra("extra_context", mc.mHandle);
                            mc.sendBroadcast(intent);
                        }
                    }
                    break;

                    case WHAT_RECV_NOTIFY: {

                        // The same one-slot array travels with every requeue, and recvNotify
                        // writes the event body into slot 0.
                        String[] fn = (String[]) msg.obj;
                        int ret = mc.recvNotify(fn);

                        if (ret == E_OK) {
                            // Broadcast the event, clear the slot and ask again at once, so a
                            // burst of events is drained without delay.
                            onEventOccur(fn[0]);
                            fn[0] = null;
                            obtainMessage(WHAT_RECV_NOTIFY, fn).sendToTarget();
                        } else if (ret == E_OFFSET + E_WOULD_BLOCK) {
                            // Nothing pending: retry after 10 ms with the same buffer.
                            sendMessageDelayed(obtainMessage(WHAT_RECV_NOTIFY, fn), 10);
                        } else {
                            // Any other result stops polling for this handle. Listeners learn the
                            // channel is broken, and tryAutoReconnect rebuilds it when that is
                            // enabled and a network is up.
                            Log.e(TAG, String.format("recvNotify error! code:%d", ret));
                            Intent intent = new Intent("action_channel_broken");
                            intent.putExtra("extra_context", mc.mHandle);
                            mc.sendBroadcast(intent);
                            mc.tryAutoReconnect();
                        }
                    }
                    break;

                    case WHAT_RECV_RESPONSE: {
                        // arg1 is the native process handle returned by sendRequest. Polling
                        // repeats every 20 ms until the native side stops reporting would-block.
                        String[] fn = new String[1];
                        int ret = mc.recvResponse(msg.arg1, fn);

                        if (ret == E_OFFSET + E_WOULD_BLOCK) {
                            sendMessageDelayed(obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0), 20);
                        } else {
                            // The result goes into the waiting caller's entry. If delete() has
                            // already cleared the map, the entry is gone and the result is
                            // dropped.
                            RequestResponseInfo requestResponseInfo = null;
                            synchronized (mc.mArray) {
                                requestResponseInfo = mc.mArray.get(msg.arg1);
                            }

                            if (requestResponseInfo != null) {
                                synchronized (requestResponseInfo) {
                                    // A failure code is stored as is, overwriting the E_REQTIMEOUT
                                    // preset; the body is copied only on success.
                                    requestResponseInfo.mErrorCode = ret;

                                    if (ret == E_OK)
                                        requestResponseInfo.mMsgResp = fn[0];

                                    // Wakes the thread parked in requestWithResponse.
                                    requestResponseInfo.notify();
                                }
                            }
                        }
                    }
                    break;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Empty hook; WHAT_CREATE failures reach it with the code first and the message kind
         * second.
         */
        protected void onErrorOccur(int code, int what) {

        }

        /**
         * Publishes a notification body together with the channel handle so receivers can tell
         * channels apart.
         */
        protected void onEventOccur(String evnt) {

            MPU mc = mMCRef.get();
            if (mc == null)
                return;

            Intent intent = new Intent("action_receive_event");
            intent.putExtra("extra_context", mc.mHandle);
            intent.putExtra("extra_event_body", evnt);
            mc.sendBroadcast(intent);
        }

    }

    /**
     * Looper thread and its handler. mHandler is created on that thread in onLooperPrepared and
     * handed to startLoop through the MPU monitor.
     */
    private HandlerThread mHandleThread;
    private MCHandler mHandler;

    /**
     * Native channel handle, where zero means no channel; checkValid and the frame and talk
     * wrappers throw IOException while it is zero.
     */
    private int mHandle;
    private final Context mContext;

    private final SharedPreferences mPreference;

    /**
     * Unregistered in delete() when set.
     */
    private BroadcastReceiver mNetworkInfoReceiver;

    /**
     * Same as the full constructor, with auto-reconnect off.
     */
    public MPU(Context context, String addr, int port, String puid, byte[] binPwdHash, int producerID, String deviceId, String model, String softwareVer, boolean fixAddr) {
        this(context, addr, port, puid, binPwdHash, producerID, deviceId, model, softwareVer, fixAddr, false);
    }

    /**
     * Rebuilds the native channel after the notification loop fails. It acts only when
     * auto-reconnect was requested and the active network reports connected; otherwise the channel
     * stays broken.
     */
    private void tryAutoReconnect() {
        if (mInfo.mAutoReconnect == false) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null || ni.isConnected() == false) {
            return;
        }

        final Handler handler = mHandler;
        if (handler != null) {

            // Drops every queued message and callback, including pending notification and response
            // polls. Requesters still waiting then get E_REQTIMEOUT when their 10 s wait ends,
            // because their entries stay in the map with the preset code.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Runs on the looper thread under the channel lock, so the writers and senders
                    // never see the handle half-replaced. If create fails, mHandle stays 0 and
                    // nothing more is queued. Otherwise the handle is set up as WHAT_CREATE does.
                    synchronized (MPU.this) {
                        MPU.this.delete(mHandle);
                        mHandle = 0;
                        if (create() == 0) {
                            setVATransMode(MPU_VATRANSMODE_TCP);
                            setAudioAlg(1);
                            mInfo.mHMC = mHandle;
                            handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, E_OK, 0).sendToTarget();
                        }
                    }
                }
            });
        }
    }

    /**
     * Local broadcasts stay inside the app process; the result is whether any registered receiver
     * matched, or false with no context.
     */
    private boolean sendBroadcast(Intent intent) {

        if (mContext != null)
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        return false;
    }

    private MPUInfo mInfo;

    /**
     * Keeps the application context rather than the caller's. The native channel is not created
     * here; the parameters are only stored for create().
     */
    public MPU(Context context, String addr, int port, String puid, byte[] binPwdHash, int producerID, String deviceId, String model, String softwareVer, boolean fixAddr, boolean autoReconnect) {
        mContext = context.getApplicationContext();

        mInfo = new MPUInfo();

        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mPuid = puid;
        mInfo.mProducerID = producerID;
        // binPwdHash must hold at least 16 bytes or arraycopy throws; only the first 16 are kept.
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
        mInfo.mDeviceId = deviceId;
        mInfo.mModel = model;
        mInfo.mSoftwareVer = softwareVer;
        mInfo.mFixAddr = fixAddr;
        mInfo.mAutoReconnect = autoReconnect;

        // Private store behind onReadFromNative and onWriteFromNative.
        mPreference = mContext.getSharedPreferences(
                "MPU_LOCAL_CONFIG",
                Context.MODE_PRIVATE);
    }

    private static native int writeVideoFrameWithStorageHead(int handle,
                                                      int encodeType, byte[] data, int offset, int len,
                                                      int tTimeOffset,
                                                      int flags,
                                                      int tTimestamp);

    private static native int writeAudioFrameWithStorageHead(int handle,
                                                      int encodeType, byte[] data, int offset, int len);

    private static native int writeGPSFrame(int handle,
                                     double latitude,
                                     double longitude,
                                     double altitude,
                                     double speed,
                                     double angle,
                                     int gnssType);

    private static native int readAudioFrameWithStorageHead(int handle, byte[] data, int offset, int len);

    private static native void stopTalk(int handle);

    private static native void stopTeamTalk(int handle);

    private static native int startTalk(int handle, String address, int port, String token);

    private static native int startTeamTalk(int handle, String address, int port, String token);

    private static native int sendRequest(int handle, byte type, String target, String body, int[] hProcess);

    private static native int recvResponse(int handle, int hProcess, String[] body);

    private static native int recvNotify(int handle, String[] body);

    /**
     * Creates the native channel and stores its handle. On success, each resource queued by addRes
     * before a handle existed is sent to the new channel; the queue is kept, so every later
     * creation replays it again. Returns the raw native code without the offset.
     */
    public int create(String addr, int port, String puid, byte[] binPwdHash, int producerID, String deviceName, String model, String softwareVer, boolean fixAddr) {

        int[] outID = new int[1];
        int ret = create(addr, port, puid, binPwdHash, producerID, deviceName, model, softwareVer, fixAddr, outID);

        if (ret == E_OK) {
            mHandle = outID[0];
            for (ResInfo ri : mInfo.mResArray)
                addRes(ri.mType, ri.mName, ri.mDesc);
        }

        return ret;
    }

    /**
     * Rebuilds from the parameters saved by the constructor; used by WHAT_CREATE and by reconnect.
     */
    public int create() {
        return create(mInfo.mAddr, mInfo.mPort, mInfo.mPuid, mInfo.mBinPwdHash, mInfo.mProducerID, mInfo.mDeviceId, mInfo.mModel, mInfo.mSoftwareVer, mInfo.mFixAddr);
    }

    private native int create(String addr, int port, String puid, byte[] binPwdHash, int producerID, String deviceName, String model, String softwareVer, boolean fixAddr, int[] outContext);

    /**
     * Probes connection progress under the instance lock. The result is offset like the other
     * wrappers, so native 1 becomes 9001 and native -2 becomes -9002.
     */
    private synchronized int run() {
        long tNow = System.currentTimeMillis();
        Log.d(TAG, String.format("run begin :%d", tNow));
        int ret = run(mHandle);
        Log.d(TAG, String.format("run spend :%d", (System.currentTimeMillis() - tNow)));

        if (ret != 0) {
            if (ret > 0)
                ret += E_OFFSET;
            else
                ret -= E_OFFSET;
        }
        return ret;
    }

    private native static int run(int handle);

    @Override
    public boolean isPlatform() {
        return true;
    }

    /**
     * True once mStatus is above zero.
     */
    private boolean isLogined() {
        return mInfo.mStatus > 0;
    }

    @Override
    public String getEPID() {
        return "system";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Starts the looper thread, blocks until its handler exists, then queues either notification
     * polling (already logged in) or channel creation. It must run before requestWithResponse,
     * which posts to that handler.
     */
    @Override
    public void startLoop() {

        // run() is extended so that, after the looper quits, any handle still open is deleted on
        // this thread.
        mHandleThread = new HandlerThread("MPU_CMD_Looper") {

            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                mHandler = new MCHandler(MPU.this);

                synchronized (MPU.this) {
                    MPU.this.notify();
                }
            }

            @Override
            public void run() {
                super.run();

                if (mHandle != 0) {

                    try {
                        MPU.this.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        };

        mHandleThread.start();

        Thread.yield();

        // Waits on the monitor that onLooperPrepared notifies. Re-checking mHandler covers
        // spurious wakeups, and if the handler already exists the loop never waits.
        synchronized (MPU.this) {
            while (mHandler == null)
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }

        if (isLogined())
            mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
        else
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
    }

    /**
     * Queues WHAT_DESTORY and then ends the looper after it, so the native channel is deleted on
     * the looper thread before the thread exits. Returns without waiting for that.
     */
    public void stopLoopSafely() {
        if (mHandleThread != null) {

            mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);

            // quitSafely still delivers messages already due, so the queued destroy runs. On older
            // releases, a quit runnable posted after it keeps the same order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandleThread.quitSafely();
            } else {
                final HandlerThread ht = mHandleThread;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ht.quit();
                    }
                });
            }

            // The fields are cleared at once, so later calls see no loop even while the thread is
            // still finishing.
            mHandler = null;
            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }

    /**
     * Quits without running queued messages and waits for the thread to end; the thread's run()
     * then deletes the handle if one remains.
     */
    @Override
    public void stopLoop() throws InterruptedException {

        if (mHandleThread != null) {
            mHandler = null;
            mHandleThread.quit();
            mHandleThread.interrupt();
            mHandleThread.join();
        }
    }

    /**
     * Sends a request and writes the native process handle into hProcess[0]. The result is offset
     * like run(), and IOException is thrown when no handle exists.
     */
    public synchronized int sendRequest(byte type, String target, String body, int[] hProcess) throws IOException {
        checkValid();
        int ret = sendRequest(mHandle, type, target, body, hProcess);
        if (ret != 0) {
            if (ret > 0)
                ret += E_OFFSET;
            else
                ret -= E_OFFSET;
        }
        return ret;
    }

    /**
     * Passes a throwaway array, so the process handle is discarded and no reply is collected.
     */
    @Override
    public synchronized int sendRequestNoResponse(byte dstType, String dstID, String msgReq) throws IOException {
        return sendRequest(dstType, dstID, msgReq, new int[1]);
    }

    /**
     * Called by the looper for WHAT_RECV_RESPONSE; a 9001 result makes it retry after 20 ms.
     */
    public synchronized int recvResponse(int hProcess, String[] body) throws IOException {
        checkValid();
        int ret = recvResponse(mHandle, hProcess, body);
        if (ret != 0) {
            if (ret > 0)
                ret += E_OFFSET;
            else
                ret -= E_OFFSET;
        }
        return ret;
    }

    /**
     * Besides offsetting the result, each negative native result lowers mStatus by one; positive
     * codes such as would-block leave it unchanged.
     */
    public synchronized int recvNotify(String[] body) throws IOException {
        checkValid();
        int ret = recvNotify(mHandle, body);
        if (ret != 0) {

            if (ret < 0) {
                mInfo.mStatus--;
            }

            if (ret > 0)
                ret += E_OFFSET;
            else
                ret -= E_OFFSET;
        }
        return ret;
    }

    /**
     * Meeting point between a requester and the looper: the requester waits on this object while
     * the handler writes mErrorCode and mMsgResp and then notifies it.
     */
    public static class RequestResponseInfo {
        int mErrorCode = 0;
        byte mDstType;
        String mDstID;
        String mMsgReq;
        String mMsgResp;

        public RequestResponseInfo(byte dstType, String dstID, String msgReq) {
            mDstType = dstType;
            mDstID = dstID;
            mMsgReq = msgReq;
        }
    }

    /**
     * Sends msg[0] and waits up to 10 s for the reply, which replaces msg[0] on success. Only the
     * send takes the MPU lock, so the looper's recvResponse can run while this thread waits.
     * Called on the looper thread, it would block the handler that delivers the reply and end in a
     * timeout.
     */
    @Override
    public int requestWithResponse(byte dstType, String dstID, String[] msg) throws InterruptedException, IOException {
        int[] hProc = new int[1];

        // A null target is sent as an empty string.
        if (dstID == null)
            dstID = "";

        int ret = sendRequest(dstType, dstID, msg[0], hProc);

        if (ret != E_OK) {
            Log.w(TAG_REQ, String.format("send request error! code : %d\n%s", ret, msg[0]));
            return ret;
        } else
            Log.d(TAG_REQ, String.format("request : %d send.\n%s", hProc[0], msg[0]));

        RequestResponseInfo reqRspMsg = new RequestResponseInfo(dstType, dstID, msg[0]);
        // Preset so that an unanswered request reads as a timeout.
        reqRspMsg.mErrorCode = E_REQTIMEOUT;
        synchronized (mArray) {
            mArray.append(hProc[0], reqRspMsg);
        }

        // Posted while holding the entry, so the handler cannot notify before this thread waits.
        synchronized (reqRspMsg) {
            mHandler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, hProc[0], 0).sendToTarget();
            reqRspMsg.wait(10000);
        }

        // There are three outcomes. If the entry is gone because delete() cleared the map, the
        // result is E_REQTIMEOUT. An entry with a nonzero code, including the untouched 9003
        // preset after a 10 s timeout, returns that code. Otherwise msg[0] takes the reply. The
        // entry is removed in the last two cases.
        synchronized (mArray) {
            reqRspMsg = mArray.get(hProc[0]);
            if (reqRspMsg == null) {
                Log.w(TAG_RSP, String.format("recv  resp %d timeout! code : %d", hProc[0], ret));
                ret = E_REQTIMEOUT;
            } else {
                mArray.remove(hProc[0]);
                if (reqRspMsg.mErrorCode != E_OK) {
                    Log.w(TAG_RSP, String.format("recv  resp %d error! code : %d", hProc[0], reqRspMsg.mErrorCode));
                    ret = reqRspMsg.mErrorCode;
                } else {
                    msg[0] = reqRspMsg.mMsgResp;
                    Log.d(TAG_RSP, String.format("resp %d recvd,\n%s", hProc[0], reqRspMsg.mMsgResp));
                }
            }
        }

        return ret;
    }

    /**
     * Lets broadcast receivers match an extra_context handle against this channel.
     */
    public boolean isMyContext(int hHandle) {
        return mHandle == hHandle;
    }

    private void checkValid() throws IOException {
        if (mHandle == 0) {
            throw new IOException("handle is invalid!");
        }
    }

    /**
     * Wakes every requester still waiting so it returns at once, and clears the map so each of
     * them finds its entry missing and returns E_REQTIMEOUT. Then it frees the native channel and
     * zeroes the handle. Throws IOException if there is no handle.
     */
    public synchronized void delete() throws IOException {
        checkValid();

        if (mNetworkInfoReceiver != null) {
            mContext.unregisterReceiver(mNetworkInfoReceiver);
        }

        synchronized (mArray) {
            for (int i = 0; i < mArray.size(); ++i) {
                RequestResponseInfo ri = mArray.valueAt(i);
                synchronized (ri) {
                    ri.notify();
                }
            }

            mArray.clear();
        }
        delete(mHandle);
        mHandle = 0;
    }

    private native void delete(int handle);

    private native static void addRes(int handle, String type, String name, String desc);

    private native static void setVATransMode(int handle, int type);

    private native static void setAudioAlg(int handle, int algType);

    /**
     * With a live handle, the resource goes straight to the native channel; otherwise it is queued
     * for the next create. A queued "ST" entry also sets the name and description that getName and
     * getDesc return.
     */
    public void addRes(String type, String name, String desc) {
        if (mHandle != 0)
            addRes(mHandle, type, name, desc);
        else {
            mInfo.mResArray.add(new ResInfo(type, name, desc));

            if (type.equals("ST")) {
                mInfo.mName = name;
                mInfo.mDesc = desc;
            }
        }
    }

    /**
     * Passes mHandle as it stands; creation and reconnect call it right after a successful create.
     */
    public void setVATransMode(int type) {
        setVATransMode(mHandle, type);
    }

    public void setAudioAlg(int algType) {
        setAudioAlg(mHandle, algType);
    }

    /**
     * dst is passed as the last native argument, after the message body.
     */
    public int sendNotify(String dst, int param, short pttCmd, String msgBody) {
        return sendNotify(mHandle, param, pttCmd, msgBody, dst);
    }

    private static native int sendNotify(int mhandle, int param, short pttCmd, String msg, String dst);

    public String getPuid() {
        return mInfo.mPuid;
    }

    public String getName() {
        return mInfo.mName;
    }

    public String getDesc() {
        return mInfo.mDesc;
    }

    /**
     * The frame writers share the instance lock with the reconnect runnable, so none of them runs
     * while the handle is being replaced. Each throws while the handle is zero, such as after a
     * failed reconnect.
     */
    public synchronized int writeVideoFrame(int encodeType, byte[] data, int offset, int len, int tTimeOffset, int flags, int tTimestamp) throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        return writeVideoFrameWithStorageHead(mHandle, encodeType, data, offset, len, tTimeOffset, flags, tTimestamp);
    }

    public synchronized int writeAudioFrame(int encodeType, byte[] data, int offset, int len) throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        return writeAudioFrameWithStorageHead(mHandle, encodeType, data, offset, len);
    }

    public synchronized int writeGPSFrame(double latitude, double longitude, double altitude, double speed, double angle, int gnssType) throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        return writeGPSFrame(mHandle, latitude, longitude, altitude, speed, angle, gnssType);
    }

    public synchronized int readAudioFrame(byte[] data, int offset, int len) throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        return readAudioFrameWithStorageHead(mHandle, data, offset, len);
    }

    /**
     * No handle check here; the arguments are passed to the native call in order.
     */
    public synchronized int startTalk(String src, int channel, String ip) {
        return startTalk(mHandle, src, channel, ip);
    }

    public synchronized int startTeamTalk(String src, int channel, String ip) {
        return startTeamTalk(mHandle, src, channel, ip);
    }

    public synchronized void postTeamtalkSessionEnd() throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        teamTalkSectionEnd(mHandle);
    }

    public synchronized void stopTalk() throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        stopTalk(mHandle);
    }

    public synchronized void stopTeamTalk() throws IOException {

        if (mHandle == 0)
            throw new IOException("channel is closed!");

        stopTeamTalk(mHandle);
    }

    /**
     * Asks the app to start video. If either the bitrate or the frame rate is not positive, both
     * are replaced with 500 and 15 fps: bitrate 0 with frame rate 25 becomes 500 and 15, sent as
     * 512000.
     */
    @SuppressWarnings("unused")//native call
    private void onStartVideoFromNative(int codec, int bitrate, int framerate) {
        Log.w(TAG, String.format("onStartVideoFromNative:%d,%d,%d", codec, bitrate, framerate));

        if (framerate <= 0 || bitrate <= 0) {
            framerate = 15;//将默认码流率修改为15帧
            bitrate = 500;
            Log.e(TAG, String.format("invalid params, set to default : %d.%d...", bitrate, framerate));
        }

        Intent intent = new Intent("ACTION_START_VIDEO");
        // The bitrate is scaled by 1024, as for a quality change.
        intent.putExtra("EXTRA_BITRATE", bitrate * 1024)
                .putExtra("EXTRA_FRAMERATE", framerate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @SuppressWarnings("unused")//native call
    private void onStartAudioFromNative(int codec) {
        Log.w(TAG, String.format("onStartAudioFromNative:%d", codec));
        Intent intent = new Intent("ACTION_START_AUDIO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @SuppressWarnings("unused")//native call
    private void onStartReadAudioFromNative() {
        Log.w(TAG, "onStartReadAudioFromNative");
        Intent intent = new Intent("ACTION_START_READ_AUDIO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * The sbrc argument is not forwarded. The bitrate is multiplied by 1024, so 700 becomes
     * 716800.
     */
    @SuppressWarnings("unused")//native call
    private void onVideoQualityChangedFromNative(int sbrc, int bitrate, int framerate) {
        Log.i(TAG, String.format("onVideoQualityChangedFromNative,bitrate:%d,frameRate:%d", bitrate, framerate));
        Intent intent = new Intent("ACTION_VIDEO_QUALITY_CHANGED");
        intent.putExtra("EXTRA_BITRATE", bitrate * 1024);
        intent.putExtra("EXTRA_FRAMERATE", framerate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The sent argument is not forwarded; receivers only learn that a key frame was requested.
     */
    @SuppressWarnings("unused")//native call
    private void onRequestKeyFrameFromNative(int sent) {
        Log.i(TAG, "requestKeyFrameFromNative");
        Intent intent = new Intent("ACTION_REQUEST_KEYFRAME");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @SuppressWarnings("unused")//native call
    private void onStartGPSFromNative() {
        Intent intent = new Intent("ACTION_START_GPS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Reports the talk as ended through EXTRA_STATE false.
     */
    @SuppressWarnings("unused")
    private void onTalkDisconnectFromNative() {
        Intent intent = new Intent("ACTION_TALK_STATE_CHANGED");
        intent.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    @SuppressWarnings("unused")
    private void onTeamTalkDisconnectFromNative() {
        Intent intent = new Intent("ACTION_TEAM_TALK_STATE_CHANGED");
        intent.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Returns the stored string for the key, or the default supplied by the native side when
     * nothing is stored.
     */
    @SuppressWarnings("unused")//native call
    private String onReadFromNative(String key, String v) {
        String value = mPreference.getString(key, v);
        Log.w(TAG, String.format("onReadfronNative,%s(key)->%s(defaultValue)->%s(value)", key, v, value));
        return value;
    }

    /**
     * commit writes synchronously, so the native caller returns only after the value is stored;
     * the success flag it returns is ignored.
     */
    @SuppressWarnings("unused")//native call
    private void onWriteFromNative(String key, String v) {
        mPreference.edit().putString(key, v).commit();
    }
}
