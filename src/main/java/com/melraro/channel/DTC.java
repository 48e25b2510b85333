/*
 * Wraps a native channel library behind an int handle. create opens a channel and stores the
 * handle, the other instance methods act on it and throw once it is 0, and close releases it.
 * Nonzero native return codes are pushed away from zero by E_OFFSET so they fall on the E_
 * constants: for example, native 1 becomes 4001 (E_WOULDBLOCK) and native -1 becomes -4001.
 * recvFrame and getChnInfo unpack native output arrays into FrameInfo and ChannelInfo. startUp and
 * clearUp bracket use of the library for the whole app.
 */
package com.melraro.channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DTC {

	/**
	 * 执行操作成功
	 */
	public static final int E_OK = 0;
	/**
	 * 外部参数偏移错误
	 */
	public static final int E_OFFSET = 4000;
	/**
	 * 操作阻塞，如果recvFrame调用,意味着当前没有数据可以接收,<br>
	 * 	如果sendFrame调用,意味着sendBuffer可能已经满了,需要等待socket发送出去一些数据,释放一部分空间<br>
	 */
	public static final int E_WOULDBLOCK = 4001;
	/**
	 * 缓冲区长度不够，当recvFrame调用时如果接收到的数据无法放到外部提供的缓冲区,<br>
	 * 	返回这个错误码<br>
	 */
	public static final int E_FRAMEBUF_LEN = 4002;
	/**
	 * 已经到了末尾，不存在帧，当在一个没有new的handle上面recvFrame就会返回这个
	 */
	public static final int E_END = 4003;


	/**
	 * Native handle; 0 means no channel, which checkValid rejects.
	 */
	private int mHDTC;
	/**
	 * Reused in/out array for recvFrame: slot 0 carries buffer space in and frame length out, and
	 * slots 1 to 3 carry type, key flag and frame number.
	 */
	private int[] mInfos = new int[5];

	/**
	 * 在整个应用中调用一次
	 * @return 执行结果
	 */
	public static int startUp() {
		return nativeStartUp();
	}

	/**
	 * 在整个应用中调用一次
	 */
	public static void clearUp() {
		nativeCleanUp();
	}

	/**
	 * Keeps the handle from the out array only on success; on failure mHDTC is untouched and the
	 * offset code is returned.
	 */
	public int create(String addr, int port, String usrname, String passwd, String usage,
					  String usr_data) {
		int[] out = new int[1];
		int ret = create(addr, port, usrname, passwd, usage, usr_data, out);
		if (ret == 0) {
			mHDTC = out[0];
		} else if (ret > 0) {
			ret += E_OFFSET;
		} else {
			ret -= E_OFFSET;
		}
		return ret;
	}

	public int getConnectStatus() {
		checkValid();
		int ret = getConnectStatus(mHDTC);
		if (ret != E_OK) {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret -= E_OFFSET;
			}
		}
		return ret;
	}

	public void setSendbufSize(int bytes) {
		checkValid();
		setSendBufferSize(mHDTC, bytes);
	}

	public void setRecvbufSize(int bytes) {
		checkValid();
		setRecvBufferSize(mHDTC, bytes);
	}

	public void setSocketPriority(int priority) {
		checkValid();
		setSocketPriority(mHDTC, priority);
	}

	public int run() {
		checkValid();
		int ret = run(mHDTC);
		if (ret != E_OK) {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret -= E_OFFSET;
			}
		}
		return ret;
	}

	/**
	 * Receives into the backing array starting at position, with remaining as the capacity. On
	 * success, position advances by the frame length, and time and video size are read at absolute
	 * indexes from 0: seconds at 0, milliseconds at 4, width at 12, height at 14.
	 */
	public int recvFrame(ByteBuffer byteBuffer, FrameInfo frameInfo) {
		checkValid();
		mInfos[0] = byteBuffer.remaining();
		int ret = recvFrame(mHDTC, byteBuffer.array(), byteBuffer.position(), mInfos);
		if (ret == 0) {
			((Buffer) byteBuffer).position(byteBuffer.position() + mInfos[0]);
			frameInfo.mFrameLen = mInfos[0];
			frameInfo.mFrameType = mInfos[1];
			frameInfo.mKeyFrame = mInfos[2];
			frameInfo.mFrameNO = mInfos[3];
			frameInfo.mUTCSeconds = uint2Long(byteBuffer.getInt(0));
			frameInfo.mTimestampMillis = uint2Long(byteBuffer.getInt(4));
			if (frameInfo.mFrameType == FrameInfo.FRAME_TYPE_VIDEO) {
				frameInfo.mVideoWidth = byteBuffer.getShort(12);
				frameInfo.mVideoHeight = byteBuffer.getShort(14);
			}
		} else {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret -= E_OFFSET;
			}
			// Unlike other errors, a too-small buffer still copies the native frame metadata out
			// of mInfos.
			if (ret == E_FRAMEBUF_LEN) {
				frameInfo.mFrameLen = mInfos[0];
				frameInfo.mFrameType = mInfos[1];
				frameInfo.mKeyFrame = mInfos[2];
				frameInfo.mFrameNO = mInfos[3];
			}
		}
		return ret;
	}

	public int sendEmptyFrame() {
		checkValid();
		int ret = sendEmptyPacket(mHDTC);
		if (ret != E_OK) {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret -= E_OFFSET;
			}
		}
		return ret;
	}

	/**
	 * Sends every remaining byte; only on success is position moved to the limit, so a failed
	 * frame can be resent as is.
	 */
	public int sendFrame(ByteBuffer byteBuffer, FrameInfo frameInfo) {
		checkValid();
		int ret = sendFrame(mHDTC, byteBuffer.array(), byteBuffer.position(),
				byteBuffer.remaining(), frameInfo.mFrameType,
				frameInfo.mFrameNO);
		if (ret == 0) {
			((Buffer) byteBuffer).position(byteBuffer.position() + byteBuffer.remaining());
		} else {
			if (ret > 0) {
				ret += E_OFFSET;
			} else {
				ret -= E_OFFSET;
			}
		}
		return ret;
	}

	/**
	 * After this, every handle method throws, including a second close.
	 */
	public void close() {
		checkValid();
		close(mHDTC);
		mHDTC = 0;
	}

	public int getChnInfo(ChannelInfo chnInfo) {
		checkValid();
		int[] rets = new int[10];
		int ret = getChnInfo(mHDTC, rets);
		if (ret == E_OK) {
			chnInfo.mUTCInSecond = int2long(rets[0]);
			chnInfo.mIP = rets[1];
			chnInfo.mPort = rets[2];
			chnInfo.mTotalMByte = int2long(rets[3]);
			chnInfo.mTotalKByte = int2long(rets[4]);
			chnInfo.mPlatform = rets[5];
		} else if (ret > 0) {
			ret += E_OFFSET;
		} else {
			ret -= E_OFFSET;
		}

		return ret;
	}


	/**
	 * Callers declare no throws, so EmptyHandleException is unchecked.
	 */
	private void checkValid() throws EmptyHandleException {
		if (mHDTC == 0) {
			throw new EmptyHandleException();
		}
	}

	static {
		// Loaded once, when the class is first used, before any native call.
		System.loadLibrary("TSChannel");
	}


	private static native int nativeStartUp();

	private static native void nativeCleanUp();

	private static native int create(String addr, int port, String usrname, String passwd,
			String usage, String usr_data, int[] out);

	private static native int getConnectStatus(int hDTC);

	private static native void setSendBufferSize(int hDTC, int bytes);

	private static native void setRecvBufferSize(int hDTC, int bytes);

	private static native void setSocketPriority(int hDTC, int priority);

	private static native int run(int hDTC);

	private static native int recvFrame(int hDTC, byte[] packet_buffer, int offset, int[] out);

	private static native int sendEmptyPacket(int hDTC);

	private static native int sendFrame(int hDTC, byte[] buffer, int offset, int length,
			int frame_type, int frame_no);

	private static native void close(int hDTC);

	private static native int getChnInfo(int hDTC, int[] chn_info);


	/**
	 * Reads v as unsigned 32-bit: MAX + MAX + 2 is 2^32, so -1 gives 4294967295.
	 */
	private static long int2long(int v) {
		return v >= 0 ? v : (long)Integer.MAX_VALUE + (long)Integer.MAX_VALUE + 2 + v;
	}

	/**
	 * Same result as int2long, since (2^31) * 2 is 2^32.
	 */
	private static long uint2Long(int v) {
		return v >= 0 ? v : ((long)Integer.MAX_VALUE + 1) * 2 + v;
	}

	/**
	 * Filled by recvFrame; width and height are set only for video frames, so a reused object
	 * keeps the old values for other frame types.
	 */
	public static class FrameInfo {
		public static final int FRAME_TYPE_VIDEO = 1;
		public static final int FRAME_TYPE_AUDIO = 2;
		public static final int FRAME_TYPE_TRANSPARENT_DATA = 3;
		public static final int FRAME_TYPE_GPS = 4;
		public static final int FRAME_TYPE_COM = 5;
		public static final int FRAME_TYPE_PIC = 6;

		public int mFrameLen;
		public int mFrameType;
		public int mKeyFrame;
		public int mFrameNO;
		public long mUTCSeconds;
		public long mTimestampMillis;
		public int mVideoWidth;
		public int mVideoHeight;
	}

	public static class ChannelInfo {
		public long mUTCInSecond;
		public int mIP;
		public int mPort;
		public long mTotalMByte;
		public long mTotalKByte;
		public int mPlatform;
	}
}
