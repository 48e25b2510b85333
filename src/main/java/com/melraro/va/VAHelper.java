/*
 * Runs media sessions with a remote device over a DTC data channel. A caller gets a VABundle from
 * one of the start methods and calls nextStep over and over; each call moves the bundle's mState
 * from asking for a token, to creating and connecting the DTC, to reading and writing frames.
 * Received video goes either to a MediaCodec drawing on the TSRenderView surface or through
 * mFrameQueue to a software H.264 decoder thread, and received audio goes through mAudioFrameQueue
 * to a thread that plays it on an AudioTrack. For call and talk sessions a recording thread
 * encodes microphone audio into mSendQueue, which doWrite sends. Byte buffers are reused through
 * mFrameCache, live bundles sit in the static sRendingBundles so that bundles for the same puid
 * and resource index can share one Mp4Recorder, and stop clears mThreads, then interrupts and
 * joins the workers before releasing the rest.
 */
package com.melraro.va;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.va.libs.H264Decoder;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class VAHelper {

    private static final String TAG = "VAHelper";
    private static final boolean VERBOSE = true;
    private static final int ENC_DATA_LEN = 1024;
    private static final int AUDIO_FRAMEALG_ADPCM = 1;
    private static final int AUDIO_FRAMEALG_AMR = 5;
    /**
     * Scale mode values that start, the playback start and postNewScallMode hand to
     * TSRenderView.setScallMode; fit ratio is the default for a bundle.
     */
    public static final byte SCALE_MODE_FILL_WINDOW = 2;
    public static final byte SCALE_MODE_FIT_RATIO = 1;
    /**
     * Default target, in microseconds (0.1 s), for how much decoded-ahead video a live stream
     * keeps; fixSleepTime stretches or shrinks frame sleeps to move toward it.
     */
    private static final int DEFAULT_DELAY_VALUE = 100000;

    /**
     * Codes sent through the bundle's ResultReceiver: the audio producer sends success or a
     * recording failure, and the audio consumer sends an AudioTrack start failure.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_START_RECORDING = 1;
    public static final int ERROR_START_AUDIO_TRACK = 2;

    /**
     * Resource type strings: start treats RES_IV as video and RES_IA as audio when it chooses the
     * render slot, and doRead and nextStep use RES_IV to pick the hardware decoder path and the
     * large receive buffer.
     */
    public static final String RES_IV = "IV";
    public static final String RES_OA = "OA";
    public static final String RES_IA = "IA";

    /**
     * Preference flag; when true, both start methods turn hardware decoding off and checkHWEnable
     * returns false.
     */
    final static String KEY_DECODER_CRASHED = "key_decoder_crashed";
    /**
     * Keys under which worker threads are stored in the bundle's mThreads SparseArray.
     */
    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
    private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;

    /**
     * Values of VABundle.mState. STEP_KEY_REND_BEGIN, STEP_EOS and STEP_KEY_FRAME_GOTTEN are all
     * 4, so they name one state: the one reached after the first key frame, or after the first
     * audio frame when there is no video render.
     */
    public static final int STEP_BEGIN = 0;
    public static final int STEP_TOKEN_GOTTEN = 1;
    public static final int STEP_DTC_CREATED = 2;
    private static final String MIME_TYPE = "video/avc";
    public static final int STEP_DTC_ESTABLISHED = 3;
    public static final int STEP_KEY_REND_BEGIN = 4;
    public static final int STEP_EOS = 4;
    public static final int STEP_KEY_FRAME_GOTTEN = 4;

    /**
     * Every bundle made by a start method until stop removes it; guarded by locking the list
     * itself, and scanned so that bundles with the same puid and resource index share a recorder.
     */
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<>();

    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;
    /**
     * One frame time at 30 fps, 1000000 / 30 = 33333 microseconds; the hardware video consumer
     * uses it as its dequeueOutputBuffer timeout.
     */
    public static final long LEAST_FRAME_INTERVAL = (1000000 / 30);

    /**
     * Casts the video render; any code that calls this needs mVideoRender to be a TSRenderView, or
     * it throws ClassCastException.
     */
    private static TSRenderView getSurface(VABundle bundle) {
        return  (TSRenderView) bundle.mVideoRender;
    }

    /**
     * Casts the audio render; it is either the AudioTrack passed to start for an RES_IA stream or
     * the one the audio consumer made itself.
     */
    private static AudioTrack getAudioTrack(VABundle bundle) {
        return  (AudioTrack) bundle.mAudioRender;
    }


    /**
     * Gets offsetTime, currentTime and totalTime in seconds, computed by doCallback; fromUser is
     * always false from this class.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(long offsetTime, long currentTime, long totalTime, boolean fromUser);
    }

    /**
     * Builds a bundle for a live stream and registers it; nothing touches the network until
     * nextStep is called. The render goes in the video slot for RES_IV and the audio slot for
     * RES_IA, and any other type leaves both empty.
     */
    public static VABundle start(Context context, Object render, String puid, String resType, int resIdx, TSChannel channel, StreamParam extraParam) {
        final VABundle bundle = new VABundle();
        // The application context is kept, not the caller's, so the bundle does not hold an
        // Activity alive.
        bundle.mContext = context.getApplicationContext();
        if (resType.equals(RES_IV)) {
            bundle.mVideoRender = render;
        } else if (resType.equals(RES_IA)) {
            bundle.mAudioRender = render;
        }

        bundle.mChannel = channel;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        // VERBOSE is the constant true, so this sets mHWDecode true whatever checkHWEnable
        // returns; only the crashed-decoder preference check below can turn it off.
        bundle.mHWDecode = VAHelper.VERBOSE || checkHWEnable(context);
        // With no extra params the bundle keeps its field defaults: fixed time 0, fit-ratio
        // scaling, stream id 0, no fixed address and a 100000 microsecond delay target.
        if (extraParam != null) {
            bundle.mRTFixTimeUs = extraParam.getInteger(StreamParam.KEY_INT_VIDEO_FIXED_TIME_US, 0);
            bundle.mScaleMode = (byte) extraParam.getInteger(StreamParam.KEY_INT_SCALL_MODE, VAHelper.SCALE_MODE_FIT_RATIO);
            bundle.mStreamId = (byte) extraParam.getInteger(StreamParam.KEY_INT_STREAM_ID, 0);
            bundle.mFixedIP = extraParam.getString(StreamParam.KEY_STR_FIXED_ADDRESS);
            bundle.mVideoDelayTimeUS = extraParam.getInteger(StreamParam.KEY_INT_VIDEO_DELAY_US, DEFAULT_DELAY_VALUE);
        }

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                (KEY_DECODER_CRASHED, false)) {
            bundle.mHWDecode = false;
        }

        // For a SurfaceView render, a callback rebuilds the software drawing matrix whenever the
        // surface size changes. The scale is surface width over video width, applied to both axes,
        // so 1280 over 640 gives 2.0; with a hardware codec present the codec draws directly and
        // no matrix is needed.
        if (render instanceof SurfaceView) {
            bundle.mSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    // Locks the bundle because decodeAndSnapAndDisplay reads mMatrix under the
                    // same lock while drawing.
                    synchronized (bundle) {
                        if (null != bundle.mMediaCodec)
                            return;
                        Matrix matrix = new Matrix();
                        float xs = width * 1f / bundle.mVideoWidth;
                        matrix.preScale(xs, xs);
                        bundle.mMatrix = matrix;
                    }

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            };
            ((SurfaceView) render).getHolder().addCallback(bundle.mSurfaceCallback);
        }

        // If another live bundle for the same puid and resource index is already recording, the
        // new bundle gets the same recorder so its frames go into that file too; when several
        // match, the last one in the list wins.
        synchronized (sRendingBundles) {

            for (VABundle bc : sRendingBundles) {
                if (puid.equals(bc.mPuid) && resIdx == bc.mResIdx) {
                    if (null != bc.mMp4) {
                        bundle.mMp4 = bc.mMp4;
                    }
                }
            }
            sRendingBundles.add(bundle);
        }

        return bundle;
    }

    /**
     * Starts playback of a stored file.
     *
     * @param sfi        the stored file to play
     * @param channel    command channel
     * @param extraParam extra param
     * @return control bundle
     */
    public static VABundle start(Context context, Object render, StoredFileInfo sfi, TSChannel channel, StreamParam extraParam) {
        // Playback bundles keep mHWDecode at its field default of true; only the crashed-decoder
        // preference turns it off here.
        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mVideoRender = render;
        bundle.mChannel = channel;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                (KEY_DECODER_CRASHED, false)) {
            bundle.mHWDecode = false;
        }

        // A non-null mSfi switches nextStep to the stored-file token exchange, gives doRead the 1
        // MB buffer, and makes the video consumer pace frames by wall time instead of
        // mRTFixTimeUs.
        bundle.mSfi = sfi;
        if (extraParam != null) {
            bundle.mScaleMode = (byte) extraParam.getInteger(StreamParam.KEY_INT_SCALL_MODE, VAHelper.SCALE_MODE_FIT_RATIO);
            bundle.mFixedIP = extraParam.getString(StreamParam.KEY_STR_FIXED_ADDRESS);
            bundle.mVideoDelayTimeUS = extraParam.getInteger(StreamParam.KEY_INT_VIDEO_DELAY_US, DEFAULT_DELAY_VALUE);
        }

        // Same surface-size callback as the live start: it builds the software scale matrix unless
        // a hardware codec is drawing.
        if (render instanceof SurfaceView) {
            bundle.mSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    synchronized (bundle) {
                        if (null != bundle.mMediaCodec)
                            return;
                        Matrix matrix = new Matrix();
                        float xs = width * 1f / bundle.mVideoWidth;
                        matrix.preScale(xs, xs);
                        bundle.mMatrix = matrix;
                    }

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            };
            ((SurfaceView) render).getHolder().addCallback(bundle.mSurfaceCallback);
        }

        // Unlike the live start, the playback start pushes the scale mode to a TSRenderView at
        // once.
        if (bundle.mScaleMode != 0) {
            if (render instanceof TSRenderView) {
                ((TSRenderView) render).setScallMode(bundle.mScaleMode);
            }
        }

        // Playback bundles are registered but not matched against others for a shared recorder,
        // since they have no puid.
        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    /**
     * Builds a talk bundle (mTalk 2): nextStep opens it with MCHelper.startTalk and then runs
     * doReadWrite, which sends recorded audio and also reads incoming frames. No render is set, so
     * the audio consumer makes its own AudioTrack.
     */
    public static VABundle startTalk(Context context, String puid, String resType, int resIdx, ResultReceiver rr, TSChannel channel) {
        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();

        bundle.mChannel = channel;

        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        bundle.mTalk = 2;
        // rr receives the success or failure codes from both audio threads.
        bundle.mRR = rr;

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    /**
     * Builds a call bundle (mTalk 1): nextStep opens it with MCHelper.startCall and then only runs
     * doWrite. No ResultReceiver is set, so audio start failures are not reported for calls.
     */
    public static VABundle startCall(Context context, String puid, String resType, int resIdx, TSChannel channel) {
        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();

        bundle.mChannel = channel;

        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        bundle.mTalk = 1;

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    /**
     * Opens an MP4 file at path and, on success, makes this bundle its owner. Every other
     * registered bundle with the same puid and resource index that is not recording yet gets the
     * same recorder. Returns open's result, where 0 means success.
     */
    public static int startRecord(VABundle bundle, String path) {

        Mp4Recorder mp4Recorder = new Mp4Recorder();

        int ret = mp4Recorder.open(path);
        if (ret == 0) {
            bundle.mMp4 = mp4Recorder;
            mp4Recorder.setOwner(bundle);
            // Playback bundles have a null puid, so the null check keeps them from sharing.
            synchronized (sRendingBundles) {
                for (VABundle bc : sRendingBundles) {
                    if (bc != bundle) {
                        if (null != bundle.mPuid && bundle.mPuid.equals(bc.mPuid)
                                && bundle.mResIdx == bc.mResIdx) {
                            if (null == bc.mMp4) {
                                bc.mMp4 = mp4Recorder;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The video consumer reads this listener after each rendered frame and passes it to
     * doCallback.
     */
    public static void setOnProgressChangedListener(VABundle bundle, OnProgressChangedListener listener) {
        bundle.mProgressChangedListener = listener;
    }

    /**
     * True on Jelly Bean or later unless the crashed-decoder preference is set.
     */
    public static boolean checkHWEnable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false);
    }

    /**
     * Detaches the recorder from this bundle. Only the owner closes the file and clears the
     * recorder from every other bundle sharing it; a bundle that does not own it just drops its
     * own reference and the recording goes on.
     */
    public static void stopRecord(VABundle bundle) {
        // Taken on the same lock that doRead holds while pumping this bundle's frames, so no frame
        // is written to a recorder being closed from here.
        synchronized (bundle) {
            Mp4Recorder mp4Recorder = bundle.mMp4;
            if (null != mp4Recorder) {
                bundle.mMp4 = null;
                synchronized (sRendingBundles) {
                    for (VABundle bc : sRendingBundles) {
                        // only the owner ends the recording for the bundles that share it
                        if (null != bc.mMp4 && bc.mMp4 == mp4Recorder && mp4Recorder.getOwner() == bundle) {
                            bc.mMp4 = null;
                        }
                    }
                }

                // Owner cleared after close so a later stopRecord from another bundle that still
                // holds it does not close it again.
                if (mp4Recorder.getOwner() == bundle) {
                    mp4Recorder.close();
                    mp4Recorder.setOwner(null);
                }
            }

        }
    }

    /**
     * Asks for a snapshot to be written to path as a JPEG. A pending request that has not been
     * served yet is overwritten, with a warning.
     */
    public static void postSnap(VABundle bundle, String path) {
        if (bundle.mSnapPath != null)
            Log.w(TAG, String.format("old snapshot path is not null:%s", bundle.mSnapPath));
        bundle.mSnapPath = path;

        // A key frame is requested from the device because the hardware path only takes snapshots
        // from key frames; the software path writes the next decoded frame. Exceptions from the
        // request are printed and dropped.
        if (null != bundle.mChannel)
            try {
                requestIFrame(bundle.mChannel);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * The flag steers audio direction: 1 lets doWrite and the producer send recorded audio, 2 lets
     * the consumer play received audio. Since it holds one value, no setting does both.
     */
    public static void enableAudio(VABundle bundle, int flag) {
        bundle.mAudioEnableFlag = flag;
    }

    /**
     * Ends a session and resets the bundle. The order matters: mThreads is cleared first, because
     * every worker loop checks it and exits once it is null, then each thread is interrupted to
     * break blocking takes and waits, and only after all are joined are the DTC, queues and
     * renders released.
     */
    public static void stop(VABundle bundle) throws InterruptedException {
        Log.i(TAG, String.format("stop stream : %s", bundle.mResType));
        SparseArray<Thread> threadSparseArray = bundle.mThreads;
        if (null != threadSparseArray) {
            // Cleared before interrupting, so a thread that wakes from the interrupt sees null and
            // leaves its loop.
            bundle.mThreads = null;
            int size = threadSparseArray.size();
            for (int i = 0; i < size; i++) {
                Thread thread = threadSparseArray.valueAt(i);
                if (null != thread) {
                    thread.interrupt();
                    // join is retried when this thread is interrupted, so stop never returns while
                    // a worker is still running. A thread that was created but never started
                    // returns from join at once.
                    while (true) {
                        try {
                            thread.join();
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            threadSparseArray.clear();
        }

        if (null != bundle.mMediaCodec) {
            // The video consumer releases the codec it ran; one that no key frame started is
            // released here.
            if (bundle.mState == STEP_DTC_ESTABLISHED)
                getMediaCodec(bundle).release();
            bundle.mMediaCodec = null;
        }

        // Closed only after the workers have quit, so no thread is still reading from or writing
        // to it.
        if (null != bundle.mDTC) {
            bundle.mDTC.close();
            bundle.mDTC = null;
        }

        // Queues are emptied and dropped; any frame left there is discarded.
        if (null != bundle.mFrameCache) {
            bundle.mFrameCache.clear();
            bundle.mFrameCache = null;
        }

        if (null != bundle.mFrameQueue) {
            bundle.mFrameQueue.clear();
            bundle.mFrameQueue = null;
        }
        bundle.mAudioFrameQueue = null;

        // Session fields go back to starting values, so getState returns STEP_BEGIN and
        // getVideoSize returns 1 afterwards.
        bundle.mPuid = null;
        bundle.mResType = null;
        bundle.mFrameInfo = null;
        bundle.mContext = null;

        if (bundle.mVideoRender instanceof SurfaceView) {
            ((SurfaceView) bundle.mVideoRender).getHolder().removeCallback(bundle.mSurfaceCallback);
            bundle.mSurfaceCallback = null;
        }

        bundle.mVideoRender = null;
        bundle.mAudioRender = null;

        bundle.mState = STEP_BEGIN;
        bundle.mIP = null;
        bundle.mToken = null;
        bundle.mCurrentFrameNO = -1;
        bundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        bundle.mEndFlagReceived = false;
        bundle.mTalk = 0;
        bundle.mAudioEnableFlag = 2;
        bundle.mAudioEncFlag = 1;
        bundle.mVideoWidth = bundle.mVideoHeight = 0;
        bundle.mMatrix = null;
        bundle.mDecoder = null;
        bundle.mLastQueuedTimeUs = 0;
        bundle.mRTFixTimeUs = 0;
        bundle.mLastProgressChange = -1;
        bundle.mTimeStampOffset = -1;
        bundle.mProgressChangedListener = null;
        bundle.mVideoDelayTimeUS = 0;

        // A bundle not in the list only gets a log line; stop carries on.
        synchronized (sRendingBundles) {
            if (!sRendingBundles.remove(bundle)) {
                Log.println("bundle not successfully removed!");
            }
        }
        // Runs last: an owning bundle closes the shared file here and detaches it from the others.
        stopRecord(bundle);
    }

    /**
     * Takes one step of the session's state machine per call and returns the step's result, 0 on
     * success. A failed step leaves mState unchanged, so the caller can just call again; once the
     * state reaches 3 each call reads and/or writes frames.
     */
    public static int nextStep(VABundle bundle) throws InterruptedException,
            ParserConfigurationException, SAXException, IOException {
        int ret = 0;
        switch (bundle.mState) {
            // Asks the control channel for the address, port and token of the media stream.
            case STEP_BEGIN: {
                MCHelper.StreamInfo streamInfo = new MCHelper.StreamInfo();
                // Stored-file playback gets a token pair: Token1 goes with the voidFile request
                // that names the file, and Token2 replaces it as the data channel token once that
                // succeeds.
                if (null != bundle.mSfi) {
                    Bundle tokenAndIp = new Bundle();
                    ret = MCHelper.requestTokenPair(bundle.mChannel, tokenAndIp);
                    if (ret == 0) {
                        streamInfo.mIP = tokenAndIp.getString("IP");
                        streamInfo.mPort = tokenAndIp.getInt("Port");
                        streamInfo.mToken = tokenAndIp.getString("Token1");
                        ret = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, streamInfo);
                        if (ret == 0) {
                            streamInfo.mToken = tokenAndIp.getString("Token2");
                        }
                    }
                } else {
                    // mTalk picks the request: 0 opens a plain stream on the chosen stream id, 1 a
                    // call, and anything else a talk.
                    if (bundle.mTalk == 0)
                        ret = MCHelper.startStream(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx),
                                streamInfo, bundle.mStreamId);
                    else if (bundle.mTalk == 1)
                        ret = MCHelper.startCall(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx),
                                streamInfo);
                    else
                        ret = MCHelper.startTalk(bundle.mChannel,
                                new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx),
                                streamInfo);
                }

                if (0 == ret) {
                    // A fixed address from the extra params overrides the address the server
                    // returned; the port and token still come from the server.
                    bundle.mIP = bundle.mFixedIP == null ? streamInfo.mIP : bundle.mFixedIP;
                    bundle.mPort = streamInfo.mPort;
                    bundle.mToken = streamInfo.mToken;
                    bundle.mState++;
                    Log.i(TAG, "state changed, TOKEN_GOTTEN");
                }
                break;
            }

            // Creates the DTC data connection; it is only stored, and the state only moves on,
            // when create returns 0.
            case STEP_TOKEN_GOTTEN: {
                DTC dtc = new DTC();
                ret = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "", "");
                if (0 == ret) {
                    bundle.mState++;
                    bundle.mDTC = dtc;
                    Log.i(TAG, "state changed, DTC CREATE");
                }
                break;
            }

            // Polls the connection; until getConnectStatus returns 0 the state stays here and the
            // caller keeps polling.
            case STEP_DTC_CREATED: {
                DTC dtc = bundle.mDTC;
                ret = dtc.getConnectStatus();
                if (ret == 0) {
                    bundle.mState++;
                    Log.i(TAG, "state changed, DTC ESTABLISHED");
                    bundle.mDTC = dtc;

                    // Pool of up to 20 byte buffers reused by the reader, the consumers and the
                    // producer; offer drops a buffer when the pool is full.
                    bundle.mFrameCache = new ArrayBlockingQueue<>(20);
                    bundle.mFrameInfo = new DTC.FrameInfo();

                    // A hardware decoder is only made for playback or a video stream, on a device
                    // where MediaCodec is allowed, and only if none exists yet.
                    if ((null != bundle.mSfi || RES_IV.equals(bundle.mResType)) &&
                            VAHelper.isMediaCodecAvailable(bundle) &&
                            null == bundle.mMediaCodec) {
                        bundle.mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                    }

                    // Both frame queues hold 20 frames; put blocks when full, so a slow consumer
                    // holds back doRead.
                    bundle.mFrameQueue = new ArrayBlockingQueue<>(20);
                    // audio has a queue of its own, so that a video consumer never takes its frames
                    bundle.mAudioFrameQueue = new ArrayBlockingQueue<>(20);
                    // Only call and talk sessions send. Send frames are marked as audio, so
                    // doWrite sends them only while mAudioEnableFlag is 1.
                    if (bundle.mTalk != 0) {
                        bundle.mSendQueue = new ArrayBlockingQueue<>(10);
                        bundle.mSendFrameInfo = new DTC.FrameInfo();
                        bundle.mSendFrameInfo.mFrameType = DTC.FrameInfo.FRAME_TYPE_AUDIO;
                    }

                    // Made here so doRead can look up consumer threads; stop sets it back to null
                    // to end them.
                    bundle.mThreads = new SparseArray<>();
                }
                break;
            }

            // States 3 and 4 both carry data, and the mode picks the work done on each call.
            case STEP_DTC_ESTABLISHED:
            case STEP_EOS: {
                // The audio producer is made and started once, on the first data call, and not
                // again after the state reaches 4.
                if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mTalk != 0) {
                    Thread thread = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                    if (null == thread) {
                        createProducer(bundle, THREAD_TYPE_PRODUCER_AUDIO);
                        bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO).start();
                    }
                }

                // While paused only dtc.run is called; no frame is read or written.
                if (bundle.mPaused)
                    ret = bundle.mDTC.run();
                else if (bundle.mTalk == 0)
                    ret = doRead(bundle);
                else if (bundle.mTalk == 1)
                    ret = doWrite(bundle);
                else
                    ret = doReadWrite(bundle);
                break;
            }
        }

        return ret;
    }

    /**
     * Read only by nextStep, which switches to dtc.run while it is set.
     */
    public static void pause(VABundle bundle) {
        bundle.mPaused = true;
    }

    public static void resume(VABundle bundle) {
        bundle.mPaused = false;
    }

    /**
     * Read by both consumers: video sleeps are divided by it, and received audio is only played at
     * exactly 1.0.
     */
    public static void setSpeed(VABundle bundle, float speed) {
        bundle.mSpeed = speed;
    }

    public static float getSpeed(VABundle bundle) {
        return bundle.mSpeed;
    }

    /**
     * Sends first and only reads if the send succeeded or would block, so a send error comes back
     * without a read.
     */
    private static int doReadWrite(VABundle bundle) throws InterruptedException {
        int ret = doWrite(bundle);
        if (ret == 0 || ret == DTC.E_WOULDBLOCK) {
            ret = doRead(bundle);
        }
        return ret;
    }

    /**
     * Receives one frame and hands it on. A video frame starts the video consumer and is fed to
     * the hardware codec or queued for software decoding; an audio frame starts the audio consumer
     * and is queued. Returns 0, E_WOULDBLOCK, E_END or another DTC error, and throws
     * InterruptedException when interrupted.
     */
    private static int doRead(VABundle bundle) throws InterruptedException {
        DTC dtc = bundle.mDTC;
        // A recycled buffer is reused when one is free; otherwise a live audio stream gets 2 KB
        // and video or playback gets 1 MB, little-endian like the frame headers.
        ByteBuffer buffer = bundle.mFrameCache.poll();
        if (null == buffer) {
            if (null == bundle.mSfi && !RES_IV.equals(bundle.mResType)) {
                buffer = ByteBuffer.allocate(2 * 1024);
            } else {
                buffer = ByteBuffer.allocate(1 * 1024 * 1024);
            }
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            buffer.clear();
        }

        // The loop only repeats after the buffer has been grown; every other result returns from
        // inside the try.
        while (!Thread.interrupted()) {
            int ret = dtc.recvFrame(buffer, bundle.mFrameInfo);
            // recvFrame reported a frame larger than the buffer; a new one twice the needed length
            // is made and the receive retried, so a 1.5 MB frame gets a 3 MB buffer.
            if (ret == DTC.E_FRAMEBUF_LEN) {
                Log.w(TAG, String.format("the buffer size : %d is too small! need:%d",
                        buffer.capacity(), bundle.mFrameInfo.mFrameLen));
                buffer = ByteBuffer.allocate(2 * bundle.mFrameInfo.mFrameLen);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }
            if (ret != DTC.E_FRAMEBUF_LEN) {
                try {
                    // The try/finally splits the work: the switch starts consumer threads and
                    // feeds the hardware codec, then the finally block, which runs on every
                    // return, records and queues the frame or gives the buffer back.
                    if (ret == 0) {
                        switch (bundle.mFrameInfo.mFrameType) {
                            case DTC.FrameInfo.FRAME_TYPE_VIDEO:
                                // The first video frame fixes the video size; a later change is
                                // only logged, and only when both width and height differ.
                                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                    bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                    bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                                } else if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth &&
                                        bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
                                    Log.wtf(TAG, "video size changed!!!");
                                }
                                // True only until the video consumer thread has been created, so
                                // decoder setup runs once.
                                boolean bvideo = null == bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);

                                // Before the first key frame, video frames are dropped with a log
                                // line; the first key frame moves the state to 4, after which
                                // every frame is taken.
                                if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN) {
                                    if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                        bundle.mState++;
                                    }

                                    final TSRenderView view = getSurface(bundle);
                                    if (bvideo) {
                                        createConsumer(bundle, THREAD_TYPE_CONSUMER_VIDEO);
                                        view.setVideoSize(bundle.mVideoWidth, bundle.mVideoHeight);
                                        // requestLayout is posted to the main looper because
                                        // Android views may only be changed on the UI thread.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.requestLayout();
                                            }
                                        });
                                    }

                                    // After flip the bytes received are readable from position 0;
                                    // the finally block takes remaining() as the frame length.
                                    buffer.flip();
                                    if (null != bundle.mMediaCodec) {
                                        // The codec gets the data after the 40-byte media header;
                                        // the software Frame below skips the same 40 bytes.
                                        int headSize = 40; //媒体码流头尾
                                        buffer.position(headSize);
                                        // First frame only: configures the codec from this key
                                        // frame's SPS and PPS and starts the consumer.
                                        if (bvideo) {
                                            initCodec(bundle, buffer);
                                        }
                                        // A codec that failed to configure is gone: the software
                                        // decoder takes the frame, from its head.
                                        if (null == bundle.mMediaCodec)
                                            buffer.position(0);
                                        // Waits up to 20 ms at a time for a codec input slot,
                                        // trying again until one is free or the thread is
                                        // interrupted.
                                        while (null != bundle.mMediaCodec) {
                                            MediaCodec codec = getMediaCodec(bundle);
                                            int inputBufIndex = codec.dequeueInputBuffer(20000);
                                            Log.w(TAG, "consumer too slow!!!!");
                                            if (inputBufIndex >= 0 || Thread.currentThread().isInterrupted()) {
                                                // Interrupted with no free slot: the frame is not
                                                // given to the codec and E_WOULDBLOCK is returned.
                                                if (inputBufIndex < 0) {
                                                    buffer.position(0);
                                                    return DTC.E_WOULDBLOCK;
                                                } else {
                                                    // The timestamp in microseconds (5000 ms becomes
                                                    // 5000000); the consumer subtracts each output
                                                    // timestamp from it to see how much video is still
                                                    // queued in the codec.
                                                    bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000;
                                                    ByteBuffer inputBuf = codec.getInputBuffers()[inputBufIndex];
                                                    inputBuf.clear();

                                                    // A frame too big for the input buffer is dropped,
                                                    // but the slot is still queued, empty, so the codec
                                                    // gets it back.
                                                    if (buffer.remaining() > inputBuf.remaining()) {
                                                        Log.w(TAG, String.format("frame is larger than buffer! %d>%d", buffer.remaining(), inputBuf.remaining()));
                                                        codec.queueInputBuffer(inputBufIndex, 0, 0, bundle.mFrameInfo.mTimestampMillis * 1000, 0);
                                                    } else {
                                                        inputBuf.put(buffer);
                                                        codec.queueInputBuffer(inputBufIndex, 0, inputBuf.position(), bundle.mFrameInfo.mTimestampMillis * 1000, 0);
                                                    }
                                                    // Reset to the frame's start so the snapshot in the
                                                    // finally block sees the whole frame.
                                                    buffer.position(0);
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        // With no hardware codec, initCodec sets the scale matrix
                                        // and starts the software consumer.
                                        if (bvideo) {
                                            initCodec(bundle, buffer);
                                        }
                                    }

                                } else {
                                    Log.w(TAG, "video key frame has not gotten yet!!");
                                }
                                break;
                            case DTC.FrameInfo.FRAME_TYPE_AUDIO:
                                // True only until the audio consumer has been created.
                                boolean baudio = null == bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO);
                                // An audio frame moves the state on only when there is no video
                                // render, so an audio-only session leaves state 3 on its first
                                // frame.
                                if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mVideoRender == null) {
                                    bundle.mState++;
                                }
                                buffer.flip();
                                if (baudio) {
                                    createConsumer(bundle, THREAD_TYPE_CONSUMER_AUDIO);
                                    bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO).start();
                                    Log.i(TAG, "audio consumer started!");
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (ret == DTC.E_END) {
                        // End of stream: the flag makes the video consumer leave its loop, and
                        // join waits until it has finished what it was showing.
                        Log.w(TAG, "DTC recvd end, block util video thread play done.");
                        bundle.mEndFlagReceived = true;
                        if (null != bundle.mThreads) {
                            Thread videoThread = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                            if (null == videoThread) {
                                Log.w(TAG, "the video thread is null !!!");
                            } else {
                                videoThread.join();
                            }
                        }
                        return ret;
                    } else if (ret != DTC.E_WOULDBLOCK) {
                        // Any other error is logged and returned; E_WOULDBLOCK is returned
                        // quietly.
                        Log.w(TAG, String.format("DTC recv result : %d", ret));
                        return ret;
                    }
                    return ret;
                } finally {
                    // Only a received frame is dispatched; for any other result the buffer goes
                    // back to the pool.
                    if (ret == 0) {
                        // A jump in frame numbers is logged; the check is skipped for the first
                        // frame and when numbering starts again at 0. For example, 10 followed by
                        // 12 logs a warning.
                        if (bundle.mCurrentFrameNO != -1 &&
                                bundle.mFrameInfo.mFrameNO != bundle.mCurrentFrameNO + 1
                                && bundle.mFrameInfo.mFrameNO != 0) {
                            Log.w(TAG, String.format("frame (%d) is not continues(%d-%d), " +
                                            "maybe lost frame(s),last frame KEY FLAG is %d",
                                    bundle.mFrameInfo.mFrameType,
                                    bundle.mCurrentFrameNO, bundle.mFrameInfo.mFrameNO,
                                    bundle.mFrameInfo.mKeyFrame));
                        }

                        bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
                        switch (bundle.mFrameInfo.mFrameType) {
                            case DTC.FrameInfo.FRAME_TYPE_VIDEO:
                                // The whole frame, header included, goes to the recorder under the
                                // bundle lock that stopRecord also takes.
                                synchronized (bundle) {
                                    Mp4Recorder mp4Recorder = bundle.mMp4;
                                    if (null != mp4Recorder)
                                        mp4Recorder.pumpVideoFrame(buffer.array(), 0, bundle.mFrameInfo.mFrameLen);
                                }
                                // On the hardware path the codec has already copied the frame, and
                                // a non-key frame before rendering began is dropped, so in both
                                // cases the buffer goes straight back to the pool.
                                if (null != bundle.mMediaCodec ||
                                        (bundle.mFrameInfo.mKeyFrame != 1 && bundle.mState != STEP_KEY_REND_BEGIN)) {
                                    // In hardware mode a pending snapshot is taken only from a key
                                    // frame, which the software decoder can decode alone.
                                    if (null != bundle.mSnapPath && null != bundle.mMediaCodec &&
                                            bundle.mFrameInfo.mKeyFrame == 1) {
                                        hwSnapshot(buffer, bundle);
                                    }

                                    bundle.mFrameCache.offer(buffer);
                                    break;
                                } else {
                                    // The Frame wraps the buffer's array without copying it, so
                                    // the buffer is not pooled here; the video consumer wraps the
                                    // array again and returns it after decoding.
                                    Frame frame = new Frame(
                                            Frame.FRAME_TYPE_VIDEO, buffer.array(), 40, buffer.remaining() - 40,
                                            (byte) bundle.mFrameInfo.mKeyFrame, bundle.mFrameInfo.mTimestampMillis);
                                    frame.width = bundle.mVideoWidth;
                                    frame.height = bundle.mVideoHeight;
                                    bundle.mFrameQueue.put(frame);
                                    break;
                                }
                            case DTC.FrameInfo.FRAME_TYPE_AUDIO:
                                synchronized (bundle) {
                                    Mp4Recorder mp4Recorder = bundle.mMp4;
                                    if (null != mp4Recorder)
                                        mp4Recorder.pumpAudioFrame(buffer.array(), 0, bundle.mFrameInfo.mFrameLen);
                                }
                                // Audio frames carry a 12-byte header that is skipped; the array
                                // goes back to the pool when the audio consumer is done with it.
                                Frame frame = new Frame(
                                        Frame.FRAME_TYPE_AUDIO, buffer.array(), 12, buffer.remaining() - 12,
                                        (byte) bundle.mFrameInfo.mKeyFrame, bundle.mFrameInfo.mTimestampMillis);
                                bundle.mAudioFrameQueue.put(frame);
                                break;
                        }
                    } else {
                        bundle.mFrameCache.offer(buffer);
                    }
                }
            }
        }
        // Reached only when the thread is interrupted; Thread.interrupted also clears the
        // interrupt flag.
        throw new InterruptedException();
    }

    /**
     * Configures the hardware codec for the video size and the view's surface, then starts the
     * video consumer thread that createConsumer made. The thread must start after this, because it
     * picks its loop by whether mMediaCodec is set.
     */
    private static void initCodec(VABundle bundle, ByteBuffer buffer) {
        MediaCodec codec = getMediaCodec(bundle);
        if (null != codec) {
            try {
                configCodec(bundle.mContext, buffer, bundle.mVideoWidth,
                        bundle.mVideoHeight, codec, getSurface(bundle).getSurface());
            } catch (Exception e) {
                // If configuring fails, the codec is released and cleared and the method calls
                // itself, which now takes the software branch, so the stream falls back to
                // software decoding.
                e.printStackTrace();
                codec.release();
                bundle.mMediaCodec = null;
                initCodec(bundle, buffer);
                return;
            }
            bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO).start();
            Log.i(TAG, "video consumer started!");
        } else {
            // Software drawing scales by view width over video width on both axes; a 1080-wide
            // view and 720-wide video give 1.5.
            Matrix matrix = new Matrix();
            float xs = getSurface(bundle).getWidth() * 1f / bundle.mVideoWidth;
            matrix.preScale(xs, xs);
            bundle.mMatrix = matrix;
            bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO).start();
            Log.i(TAG, "video consumer started!");
        }
    }

    /**
     * Sends at most one queued frame per call; with nothing queued it calls dtc.run instead. The
     * frame is peeked, not polled, so a send that fails leaves it queued for the next call.
     */
    private static int doWrite(VABundle bundle) throws InterruptedException {

        int ret = 0;
        DTC dtc = bundle.mDTC;
        ByteBuffer buffer = bundle.mSendQueue.peek();
        if (null != buffer) {
            bundle.mSendFrameInfo.mFrameNO++;
            if (bundle.mSendFrameInfo.mFrameType == DTC.FrameInfo.FRAME_TYPE_AUDIO) {
                // While sending is off, an audio frame is not sent but ret stays 0, so it is still
                // taken off the queue and discarded.
                if (bundle.mAudioEnableFlag == 1) {
                    ret = dtc.sendFrame(buffer, bundle.mSendFrameInfo);
                }
            } else {
                ret = dtc.sendFrame(buffer, bundle.mSendFrameInfo);
            }

            if (ret == 0) {
                // A frame leaves the queue only after sendFrame returns 0, or when it was skipped;
                // its buffer goes back to the pool for the producer.
                bundle.mSendQueue.poll();
                bundle.mFrameCache.offer(buffer);
            }
        } else {
            ret = dtc.run();
        }
        return ret;
    }

    /**
     * Writes a snapshot on the hardware path by decoding the key frame a second time with the
     * software decoder the video consumer made. Until that decoder exists, the request stays
     * pending.
     */
    private static void hwSnapshot(ByteBuffer buffer, VABundle bundle) {
        final String snapPath = bundle.mSnapPath;
        if (null == snapPath) {
            return;
        }

        final H264DecoderLite decoder = bundle.mDecoder;
        if (null == decoder) {
            return;
        }

        Frame frame = new Frame(
                Frame.FRAME_TYPE_VIDEO, buffer.array(), 40, buffer.remaining() - 40,
                (byte) bundle.mFrameInfo.mKeyFrame, bundle.mFrameInfo.mTimestampMillis);
        frame.width = bundle.mVideoWidth;
        frame.height = bundle.mVideoHeight;

        // Two bytes per pixel for RGB_565: 640 by 480 needs 614400 bytes.
        byte[] imageBuffer = new byte[frame.width * frame.height * 2];
        int[] size = new int[2];

        // A failed decode returns with mSnapPath unchanged, so the next key frame tries again.
        int ret = decoder.decodeFrame(frame, imageBuffer, size);
        if (ret != 0) {
            Log.w(TAG, String.format("decode frame result %d !", ret));
            return;
        }
        Bitmap bitmap = null;
        FileOutputStream fileOutputStream = null;
        try {
            bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer, 0, size[0] * size[1] * 2));
            fileOutputStream = new FileOutputStream(snapPath);
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // Cleared after any attempt that gets past decoding, including one where writing the file
        // failed.
        bundle.mSnapPath = null;
    }

    /**
     * Stores the new scale mode and, only if the view is not in that mode already, sets it on the
     * view and posts a relayout to the main thread.
     */
    public static void postNewScallMode(final VABundle bundle, byte newScallMode) {
        bundle.mScaleMode = newScallMode;
        final TSRenderView view = VAHelper.getSurface(bundle);
        if (view.getScallMode() == newScallMode) {
            return;
        }
        view.setScallMode(bundle.mScaleMode);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                VAHelper.getSurface(bundle).requestLayout();
            }
        });
    }

    /**
     * Returns one of the STEP values; 4 means frames are being rendered.
     */
    public static byte getState(VABundle bundle) {
        return bundle.mState;
    }

    /**
     * Creates, but does not start, a consumer thread and stores it under its type in mThreads.
     * doRead starts the audio one at once; initCodec starts the video one once the decoder is
     * ready.
     */
    private static void createConsumer(final VABundle bundle, int type) {
        Thread thread = null;
        if (type == THREAD_TYPE_CONSUMER_VIDEO) {
            thread = new Thread("VIDEO_CONSUMER") {

                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                    Frame frame = null;

                    // The bitmap and software decoder are made even in hardware mode, because
                    // hwSnapshot decodes snapshots with mDecoder.
                    bundle.mBitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight, Bitmap.Config.RGB_565);
                    bundle.mDecoder = new H264DecoderLite();
                    bundle.mDecoder.create(bundle.mVideoWidth, bundle.mVideoHeight);

                    // Hardware loop: takes decoded buffers out of the codec and renders them to
                    // the surface, sleeping between frames to match their timestamps. It runs
                    // until stop clears mThreads or the end flag is set.
                    if (null != bundle.mMediaCodec) {

                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        MediaCodec codec = getMediaCodec(bundle);
                        codec.getOutputBuffers();
                        long sdkStartTime = 0;
                        long lastReleaseTime = 0;
                        while (null != bundle.mThreads && !bundle.mEndFlagReceived) {
                            // Waits at most one frame time, so changes to mThreads or the end flag
                            // are seen within about 33 ms.
                            int index = codec.dequeueOutputBuffer(bufferInfo, bundle.mLeastFrameIntervalUs);

                            switch (index) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                    break;

                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                    break;

                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    Log.d(TAG, "dequeueOutputBuffer return INFO_TRY_AGAIN_LATER");
                                    break;

                                // The first output frame only sets the timestamp base; each later
                                // frame sleeps according to the time since the one before it.
                                default:
                                    if (0 == sdkStartTime)
                                        sdkStartTime = (bufferInfo.presentationTimeUs);
                                    else {
                                        // Wall time since the last frame was released to the
                                        // surface, converted from milliseconds to microseconds.
                                        long actualInterval = (SystemClock.uptimeMillis() - lastReleaseTime) * 1000;
                                        long sdkInterval = bufferInfo.presentationTimeUs - sdkStartTime;
                                        // Media time queued ahead in the codec: newest input
                                        // timestamp minus this output timestamp; a negative value
                                        // is treated as 0.
                                        long timeIntervalInCache = bundle.mLastQueuedTimeUs - bufferInfo.presentationTimeUs;
                                        if (timeIntervalInCache < 0) {
                                            Log.wtf(TAG, "see timestamp error!!! i'll fix the interval.");
                                            timeIntervalInCache = 0;
                                        }
                                        sdkStartTime = bufferInfo.presentationTimeUs;

                                        // Playback sleeps for the media gap minus the time already
                                        // spent; live streams subtract the fixed mRTFixTimeUs
                                        // instead. Frames 40 ms apart, 10 ms after the last
                                        // release, give 30000 microseconds.
                                        long sleepTime = sdkInterval - actualInterval;
                                        if (null == bundle.mSfi)
                                            sleepTime = sdkInterval - bundle.mRTFixTimeUs;

                                        // A sleep is capped at 100 ms, so a big jump in timestamps
                                        // cannot stall playback.
                                        if (sleepTime > 0) {
                                            if (sleepTime > 100000) {
                                                Log.w(TAG, String.format("frame interval is too large : %d", sdkInterval));
                                                sleepTime = 100000;
                                            }

                                            // Live streams scale the sleep toward the target delay
                                            // with fixSleepTime; playback sleeps exactly the
                                            // computed time.
                                            long newSleepTime = bundle.mSfi != null ? sleepTime:fixSleepTime(sleepTime, timeIntervalInCache, bundle.mVideoDelayTimeUS);
                                            Log.i(TAG, String.format("index : %d,newSleepTime is %d,sleepTime is %d, timeIntervalInCache is %d", index, newSleepTime, sleepTime, timeIntervalInCache));

                                            // From microseconds to milliseconds, then divided by
                                            // the speed and rounded: 30 ms at speed 2.0 gives 15
                                            // ms.
                                            newSleepTime /= 1000;

                                            try {
                                                if (bundle.mSpeed != 1.0f && bundle.mSpeed != 0) {
                                                    newSleepTime = (long) (newSleepTime / bundle.mSpeed + 0.5f);
                                                }
                                                Thread.sleep(newSleepTime);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The presentation timestamp is in microseconds, so progress
                                    // is passed in seconds.
                                    if (bundle.mProgressChangedListener != null) {
                                        doCallback(bundle.mProgressChangedListener, bufferInfo.presentationTimeUs / 1000000L, bundle);
                                    }
                                    // Timestamp noted just before the buffer is released to
                                    // render, for the next frame's wall-time gap.
                                    lastReleaseTime = SystemClock.uptimeMillis();
                                    codec.releaseOutputBuffer(index, true);
                                    break;
                            }
                        }
                        // The consumer stops and releases the codec it ran; that is why stop
                        // releases it only while the state is still 3.
                        releaseCodec(codec);
                    } else {
                        // Software loop: take blocks on the frame queue, and the interrupt from
                        // stop makes it throw, which is caught so the loop checks mThreads again
                        // and exits.
                        while (null != bundle.mThreads && !bundle.mEndFlagReceived) {
                            try {
                                frame = bundle.mFrameQueue.take();
                                bundle.mDecoder.decodeAndSnapAndDisplay(frame, bundle);
                                // The frame's array is the buffer doRead received into; it is
                                // wrapped again and returned to the pool.
                                ByteBuffer buffer = ByteBuffer.wrap(frame.data);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                bundle.mFrameCache.offer(buffer);
                                if (bundle.mProgressChangedListener != null) {
                                    // Frame timestamps are in milliseconds, so this passes
                                    // seconds.
                                    doCallback(bundle.mProgressChangedListener, frame.timeStamp / 1000, bundle);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (bundle.mEndFlagReceived) {
                        Log.i(TAG, String.format("see end flag, i(%s)'ll quite gently", getName()));
                    }
                    // The thread frees the bitmap and decoder it made, whichever path it ran.
                    bundle.mBitmap.recycle();
                    bundle.mBitmap = null;
                    bundle.mDecoder.close();
                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            // Audio consumer: decodes received frames to 16-bit PCM and writes them to an
            // AudioTrack, making an 8 kHz mono track itself when none was given.
            thread = new Thread("AUDIO_CONSUMER") {

                @Override
                public void run() {
                    TSAudioDecoder tsAudioDecoder = null;
                    // only a track created by this thread is released when it quits
                    AudioTrack createdTrack = null;
                    try {
                        AudioTrack audioTrack;
                        try {
                            if (null == bundle.mAudioRender) {
                                int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                // An error value from getMinBufferSize is only logged; if the
                                // track then rejects it with IllegalArgumentException, the failure
                                // is reported below.
                                if (bufSize == AudioTrack.ERROR || bufSize == AudioTrack.ERROR_BAD_VALUE) {
                                    Log.e(TAG, "bufSize unsuport:" + bufSize);
                                }
                                bundle.mAudioRender = audioTrack = createdTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
                            } else {
                                audioTrack = getAudioTrack(bundle);
                            }

                            audioTrack.play();
                        } catch (IllegalArgumentException e) {
                            // A track that cannot be built or started is reported as
                            // ERROR_START_AUDIO_TRACK, and the thread ends.
                            if (null != bundle.mRR)
                                bundle.mRR.send(ERROR_START_AUDIO_TRACK, null);
                            return;
                        }
                        tsAudioDecoder = new TSAudioDecoder();
                        tsAudioDecoder.create();

                        Frame frame;

                        // Room for 2048 decoded samples; the length is set to the capacity before
                        // each decode and holds the decoded sample count afterwards.
                        short[] audio_data_out = new short[2048];
                        int[] audio_data_outlen = new int[1];
                        // Ends when stop clears mThreads; an interrupt during take throws and is
                        // caught by the outer catch, which goes to the finally cleanup.
                        while (null != bundle.mThreads) {
                            frame = bundle.mAudioFrameQueue.take();
                            // Frames are played only at normal speed while received audio is
                            // enabled; otherwise they are dropped but their buffers are still
                            // returned.
                            if (bundle.mSpeed == 1.0f && bundle.mAudioEnableFlag == 2) {
                                audio_data_outlen[0] = 2048;

                                int ret = tsAudioDecoder.decode(frame.data, frame.offset, frame.length, audio_data_out, 0, audio_data_outlen);
                                if (ret == 0 && bundle.mAudioEnableFlag == 2) {
                                    int written = audioTrack.write(audio_data_out, 0, audio_data_outlen[0]);
                                    // A write error ends playback for this session.
                                    if (written == AudioTrack.ERROR_BAD_VALUE || written == AudioTrack.ERROR_INVALID_OPERATION) {
                                        break;
                                    }
                                } else {
                                    Log.e(TAG, "decoder decode error! code:" + ret);
                                }
                            }

                            // The frame's array goes back to the pool for doRead to reuse.
                            ByteBuffer buffer = ByteBuffer.wrap(frame.data);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            bundle.mFrameCache.offer(buffer);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != tsAudioDecoder) {
                            tsAudioDecoder.close();
                        }
                        // Only a track this thread created is released; a track passed by the
                        // caller is left to the caller, though the reference is still cleared.
                        if (null != createdTrack) {
                            createdTrack.release();
                        }
                        bundle.mAudioRender = null;
                        Log.i(TAG, String.format("thread : %s quit.", getName()));
                    }
                }
            };
        }
        bundle.mThreads.put(type, thread);
    }

    /**
     * Reports progress in seconds, and only when the second changes. For playback, offsetTime is
     * the file's begin time plus its offset and totalTime its length; live streams get 0 and -1.
     */
    static private void doCallback(OnProgressChangedListener callback, long progress, VABundle bundle) {
        StoredFileInfo storedFileInfo = bundle.mSfi;
        long offsetTime = storedFileInfo != null ? (storedFileInfo.mBeginUTCSecond + storedFileInfo.mOffset) : 0;
        long totalTime = storedFileInfo != null ? (storedFileInfo.mEndUTCSecond - storedFileInfo.mBeginUTCSecond) : -1;

        // The first call maps stream time onto file time. With offsetTime 1000 and a first stream
        // second of 50, mTimeStampOffset becomes -950, so stream second 53 is reported as 1003.
        if (bundle.mLastProgressChange == -1) {
            Log.println(String.format("offset is :%s", new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(offsetTime * 1000))));
            bundle.mTimeStampOffset = progress - offsetTime;
        }

        progress -= bundle.mTimeStampOffset;

        // The first call only stores its progress, which equals offsetTime, so the first report
        // comes when a new second starts.
        if (bundle.mLastProgressChange == -1)
            bundle.mLastProgressChange = progress;
        if (progress != bundle.mLastProgressChange) {
            bundle.mLastProgressChange = progress;
            Log.println(String.format("current frame time:%s", new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(progress * 1000))));
            callback.onProgressChanged(offsetTime, progress, totalTime, false);
        }
    }

    /**
     * Creates and stores a producer thread without starting it; nextStep starts the audio one. The
     * audio producer records 8 kHz mono 16-bit audio, encodes each full block, adds a 12-byte
     * header and queues the result for doWrite.
     */
    private static void createProducer(final VABundle bundle, final int type) {
        Thread thread = null;
        if (type == THREAD_TYPE_PRODUCER_AUDIO) {
            thread = new Thread("AUDIO_PRODUCER") {
                @Override
                public void run() {

                    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                    int channelCount = 1, sampleRate = 8000, byteSample = 2;
                    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);
                    // A block is 480 samples, or 1440 when mAudioEncFlag is 5
                    // (AUDIO_FRAMEALG_AMR); 480 samples times 2 bytes is 960 bytes.
                    int reqBufSize = (bundle.mAudioEncFlag == AUDIO_FRAMEALG_AMR ? 1440 : 480) * byteSample * channelCount;
                    AudioRecord audioRecord = null;
                    try {
                        try {
                            // The record buffer is the larger of twice the minimum buffer and one
                            // block; the voice communication source is used on Honeycomb and
                            // later.
                            audioRecord = new AudioRecord(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT,
                                    sampleRate, channelConfiguration, audioEncoding,
                                    (2 * bufferSize) > reqBufSize ? 2 * bufferSize : reqBufSize);
                            // start audio recording
                            audioRecord.startRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A recorder that cannot be built or started is reported as
                            // ERROR_START_RECORDING, and the thread ends.
                            if (null != bundle.mRR)
                                bundle.mRR.send(ERROR_START_RECORDING, null);
                            return;
                        }
                        TSAudioEncoder tsAudioEncoder = new TSAudioEncoder();
                        tsAudioEncoder.create();

                        short[] audio_data = new short[bundle.mAudioEncFlag == AUDIO_FRAMEALG_AMR ? 1440 : 480];
                        int[] encLenses = new int[1];

                        // Success is reported only once recording has started and the encoder
                        // exists.
                        if (null != bundle.mRR)
                            bundle.mRR.send(ERROR_SUCCESS, null);

                        recordLoop:
                        while (null != bundle.mThreads) {
                            int datalen = 0;
                            // Reads until one full block is in hand; a read error leaves both
                            // loops, and a cleared mThreads ends the outer loop.
                            while (datalen != audio_data.length) {
                                if (null == bundle.mThreads)
                                    break;
                                int seg = audioRecord.read(audio_data, datalen, audio_data.length - datalen);
                                if (seg < 0) {// Error
                                    break recordLoop;
                                }
                                datalen += seg;
                            }

                            // While sending is off, blocks are still read, to keep the recorder
                            // drained, but then dropped.
                            if (bundle.mAudioEnableFlag == 1) {
                                final long current = SystemClock.elapsedRealtime();
                                // Reuses a pooled buffer; a new one is 2048 bytes, little-endian
                                // like the received ones.
                                ByteBuffer outBuffer = bundle.mFrameCache.poll();
                                if (null != outBuffer) {
                                    outBuffer.clear();
                                } else {
                                    outBuffer = ByteBuffer.allocate(2048);
                                    outBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                }

                                // 12-byte frame header precedes the encoded audio
                                outBuffer.position(12);
                                // Gives the encoder the space after the header; it writes back the
                                // encoded length.
                                encLenses[0] = outBuffer.remaining();

                                int enc_ret = tsAudioEncoder.encode(audio_data, 0, audio_data.length, outBuffer.array(), 12, encLenses);
                                if (enc_ret != 0) {
                                    Log.e(TAG, "encoder error ,error code = " + enc_ret);
                                    // A failed encode skips this block; the buffer is not returned
                                    // to the pool.
                                    continue;
                                }

                                // The limit ends the frame after the encoded data; the header is
                                // then written at the front.
                                outBuffer.limit(outBuffer.position() + encLenses[0]);
                                outBuffer.position(0);

                                // Header: wall-clock seconds, the low 32 bits of elapsedRealtime
                                // in milliseconds, then fixed byte and short values, 12 bytes in
                                // all.
                                outBuffer.putInt((int) (System.currentTimeMillis() / 1000));
                                outBuffer.putInt((int) current);

                                outBuffer.put((byte) 1);
                                outBuffer.put((byte) 0);
                                outBuffer.putShort((short) 0);

                                // Rewound so sendFrame reads the frame from its header.
                                outBuffer.position(0);

                                // Sending is checked again after encoding; offer drops the frame
                                // when 10 are already waiting.
                                if (bundle.mAudioEnableFlag == 1)
                                    bundle.mSendQueue.offer(outBuffer);
                            }
                        }
                        tsAudioEncoder.close();
                    } finally {
                        // The recorder is stopped and released however the loop ended.
                        if (null != audioRecord) {
                            audioRecord.stop();
                            audioRecord.release();
                        }
                    }
                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            thread = new Thread("VIDEO_PRODUCER");
        }
        // mThreads is created here if missing.
        if (null == bundle.mThreads)
            bundle.mThreads = new SparseArray<>();
        bundle.mThreads.put(type, thread);
    }

    /**
     * State for one session, shared by the thread that calls nextStep and the worker threads it
     * starts; volatile fields are the ones workers poll while another thread changes them.
     */
    static public class VABundle {
        private Context mContext;

        private TSChannel mChannel;
        /**
         * The TSRenderView for video and the AudioTrack for audio; Object so one bundle type
         * serves all modes.
         */
        private Object mVideoRender;
        private Object mAudioRender;
        private int mResIdx;
        private String mResType;
        private String mPuid;

        private DTC mDTC;
        private String mIP;
        private int mPort;
        private String mToken;

        /**
         * One of the STEP values; only nextStep and doRead move it forward, and stop resets it.
         */
        private byte mState;

        /**
         * Reusable receive and send buffers; each one's backing array is reused whole.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache;
        private DTC.FrameInfo mFrameInfo;
        private SurfaceHolder.Callback mSurfaceCallback;
        /**
         * Holds a MediaCodec, read through getMediaCodec; null means software decoding.
         */
        private Object mMediaCodec;
        private boolean mHWDecode = true;

        /**
         * mFrameQueue feeds the software video consumer and mAudioFrameQueue the audio consumer,
         * so neither takes the other's frames.
         */
        private ArrayBlockingQueue<Frame> mFrameQueue, mAudioFrameQueue;
        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        /**
         * Written by the reader when it queues codec input and read by the video consumer to see
         * how much is buffered.
         */
        private volatile long mLastQueuedTimeUs = 0;

        private boolean mEndFlagReceived;
        /**
         * Number of the last frame received; -1 means none yet.
         */
        private int mCurrentFrameNO = -1;

        private int mVideoWidth, mVideoHeight;
        private byte mScaleMode = VAHelper.SCALE_MODE_FIT_RATIO;
        /**
         * Software drawing transform, set by initCodec or the surface callback and read under the
         * bundle lock.
         */
        private Matrix mMatrix;

        /**
         * Recorder that may be shared with other bundles; only its owner closes it.
         */
        private Mp4Recorder mMp4;
        private H264DecoderLite mDecoder;
        /**
         * Pending snapshot path; the thread that writes the snapshot clears it.
         */
        private String mSnapPath;

        private byte mTalk; // 0-stream 1-call 2-talk
        private ResultReceiver mRR; // receives ERROR_SUCCESS, ERROR_START_RECORDING or ERROR_START_AUDIO_TRACK

        private ArrayBlockingQueue<ByteBuffer> mSendQueue;
        private DTC.FrameInfo mSendFrameInfo;
        /**
         * 1 sends recorded audio, 2 plays received audio.
         */
        private volatile int mAudioEnableFlag = 2;
        /**
         * 5 selects 1440-sample audio blocks; any other value gives 480.
         */
        private byte mAudioEncFlag = 1;

        /**
         * Live streams subtract this from each frame gap in place of the time actually spent.
         */
        private volatile long mRTFixTimeUs = 0;
        /**
         * -1 marks that doCallback has not run yet in this session.
         */
        private long mLastProgressChange = -1;
        private long mTimeStampOffset = -1;
        private OnProgressChangedListener mProgressChangedListener;

        private String mFixedIP;
        private StoredFileInfo mSfi;
        private int mStreamId = 0;

        private Bitmap mBitmap;
        private long mVideoDelayTimeUS = 100000;
        /**
         * Null before the connection is up and after stop; every worker loop exits when it is
         * null.
         */
        private volatile SparseArray<Thread> mThreads;

        /**
         * get video size
         *
         * @param whSize [0]-width,[1]-height
         * @return if success return zero ,others will return 1.
         */
        public int getVideoSize(int[] whSize) {
            // Size is known only once state 4 is reached; an audio-only session reaches it with
            // the size still 0.
            if (mState < STEP_KEY_REND_BEGIN)
                return 1;
            whSize[0] = mVideoWidth;
            whSize[1] = mVideoHeight;
            return 0;
        }

        /**
         * nextStep reads mPaused; both consumers read mSpeed.
         */
        protected boolean mPaused = false;
        protected float mSpeed = 1.0f;

    }

    /**
     * Hardware decoding needs Jelly Bean or later and mHWDecode still set.
     */
    public static boolean isMediaCodecAvailable(VABundle bundle) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bundle.mHWDecode;
    }

    public static MediaCodec getMediaCodec(VABundle bundle) {
        return (MediaCodec) bundle.mMediaCodec;
    }

    /**
     * Sends a C_IV_StartKeyFrame command on the control channel and does not wait for a reply, so
     * the key frame arrives later on the data channel.
     */
    private static void requestIFrame(TSChannel channel) throws ParserConfigurationException, InterruptedException, SAXException, IOException {

        MCHelper.requestNoResp(MCHelper.generateCustomRoot("C", "C_IV_StartKeyFrame"), (byte) 3, null, channel);
    }

    /**
     * Configures and starts the hardware decoder for the given size and surface. SPS and PPS found
     * in the key frame from its current position are passed as csd-0 and csd-1; if one is not
     * found its key is not set. Exceptions from configure or start reach initCodec, which falls
     * back to software decoding.
     */
    static void configCodec(Context context, ByteBuffer buffer, int videoWidth, int videoHeight, MediaCodec mediaCodec, Surface surface) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, videoWidth);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, videoHeight);
        mediaFormat.setInteger("push-blank-buffers-on-shutdown", 1);

        // 128-byte scratch array; xpsLen gives getXPS the capacity and holds the found length
        // afterwards.
        byte[] sps_pps = new byte[128];
        int[] xpsLen = new int[]{128};
        int ret = getXPS(buffer.array(), buffer.position(), buffer.remaining(), sps_pps, xpsLen, 7);
        if (0 == ret) {
            ByteBuffer sps = ByteBuffer.allocate(xpsLen[0]);
            sps.put(sps_pps, 0, xpsLen[0]);
            // clear sets position to 0 so the codec reads the whole parameter set.
            sps.clear();
            mediaFormat.setByteBuffer("csd-0", sps);

        }
        // Reset because the SPS call overwrote the capacity with the SPS length.
        xpsLen[0] = 128;
        ret = getXPS(buffer.array(), buffer.position(), buffer.remaining(), sps_pps, xpsLen, 8);
        if (0 == ret) {
            ByteBuffer pps = ByteBuffer.allocate(xpsLen[0]);
            pps.put(sps_pps, 0, xpsLen[0]);
            pps.clear();
            mediaFormat.setByteBuffer("csd-1", pps);

        }
        mediaFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        Log.w(TAG, String.format("config mediacodec:%s", mediaFormat.toString()));
        mediaCodec.configure(mediaFormat, surface, null, 0);
        mediaCodec.start();
    }

    /**
     * The codec is stopped before it is released.
     */
    static void releaseCodec(MediaCodec mediaCodec) {
        mediaCodec.stop();
        mediaCodec.release();
    }

    /**
     * Scales the sleep by e to the power of (target minus buffered) in seconds. With a 100000
     * target and 300000 buffered, the factor is exp(-0.2) = 0.8187, so 30000 becomes 24562: more
     * buffered than the target means shorter sleeps to catch up, and less means longer sleeps to
     * let the buffer fill.
     */
    private static final long fixSleepTime(long sleepTime, long timeIntervalInCache, long aimTime) {
        return (long) (sleepTime * Math.exp(((double) aimTime - timeIntervalInCache) / 1000000) + 0.5d);
    }

    /**
     * Copies one parameter set, picked by idx (7 SPS, 8 PPS), into sps_pps with a 4-byte start
     * code in front. It finds 00 00 01 followed by a byte whose low four bits equal idx, then ends
     * at the next 00 00 00. A set starting at 100 with the end at 125 gives 25 bytes plus a
     * leading 0, so 26. Returns -1 if there is no start, -2 if there is no end, and -3 if it does
     * not fit.
     */
    private static int getXPS(byte[] buffer, int offset, int length, byte[] sps_pps, int[] ispslen, int idx)    //idx : 7-sps 8-pps
    {
        int i = offset;

        while (true) {
            if (i < length - 4 && buffer[i] == 0x00 && buffer[i + 1] == 0x00 && 1 == buffer[i + 2] &&
                    idx == (buffer[i + 3] & 0x0F))
                break;
            i++;
            if (i >= length - 4)
                return -1;
        }

        int end = i + 4;
        while (true) {
            if (end < length - 4 && buffer[end] == 0x00 && buffer[end + 1] == 0x00 && 0 == buffer[end + 2])
                break;
            end++;
            if (end >= length - 4)
                return -2;
        }
        int xpsLength = end - i;
        if (xpsLength + 1 > ispslen[0])
            return -3;    //sps /pps buf is too small

        // The extra leading zero makes the copied 00 00 01 into a 00 00 00 01 start code.
        sps_pps[0] = 0x00;
        System.arraycopy(buffer, i, sps_pps, 1, xpsLength);
        ispslen[0] = xpsLength + 1;
        return 0;
    }

    /**
     * Software H.264 decoder that decodes to RGB_565 and, for display, reuses one image buffer
     * sized at create.
     */
    static class H264DecoderLite extends H264Decoder {

        private byte[] mImageBufferReuse;
        private int[] mSize;

        private void create(int video_width, int video_height) {
            CreateParam createParam = new CreateParam();
            this.decoder_create(createParam);
            // Two bytes per pixel, the RGB_565 size the bitmap copies from.
            mImageBufferReuse = new byte[video_width * video_height * 2];
            this.mSize = new int[2];
        }

        private void close() {
            this.decoder_close();
        }

        protected int decodeFrame(Frame frame, byte[] imgRGB, int[] size) {
            // A frame bigger than the decoder's current maximum makes it re-create the decoder
            // first; if that fails, it returns -1.
            if (frame.width > mCreateParam.mMaxWidth || frame.height > mCreateParam.mMaxHeight) {
                if (0 != reCreate(frame.width, frame.height))
                    return -1;
            }

            DecodeParam decodeParam = createReusableParam();
            decodeParam.buffer = frame.data;
            decodeParam.offset = frame.offset;
            decodeParam.length = frame.length;
            decodeParam.imgRGB = imgRGB;
            decodeParam.out_offset = 0;
            decodeParam.out_length = imgRGB.length;
            decodeParam.width = frame.width;
            decodeParam.height = frame.height;

            int ret = decoder_decode(decodeParam);

            // The output size is filled in only on success, and callers copy size[0] * size[1] * 2
            // bytes into the bitmap.
            if (ret == 0) {
                size[0] = decodeParam.width;
                size[1] = decodeParam.height;
            }

            return ret;
        }

        /**
         * Decodes a frame into the bitmap, draws it on the view's surface scaled by mMatrix, then
         * writes a pending snapshot from the same bitmap.
         */
        protected void decodeAndSnapAndDisplay(Frame frame, VABundle bundle) {

            int ret = decodeFrame(frame, mImageBufferReuse, mSize);
            if (ret != 0) {
                Log.w(TAG, String.format("decode frame result %d !", ret));
                return;
            }

            bundle.mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mImageBufferReuse, 0, mSize[0] * mSize[1] * 2));

            SurfaceHolder holder;
            Matrix matRender;
            // Done under the bundle lock so that the surface callback cannot swap the matrix
            // mid-draw; lockCanvas returns null when the surface is not ready, and the frame is
            // then skipped.
            synchronized (bundle) {
                holder = getSurface(bundle).getHolder();
                matRender = bundle.mMatrix;
                Canvas canvas = holder.lockCanvas();
                if (null != canvas) {
                    canvas.drawBitmap(bundle.mBitmap, matRender, null);
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            if (null == bundle.mSnapPath)
                return;
            // The path is taken and cleared before writing, so each request yields one JPEG, at
            // quality 90.
            final String snapPath = bundle.mSnapPath;
            bundle.mSnapPath = null;

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(snapPath);
                bundle.mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                try {
                    if (null != fileOutputStream)
                        fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
