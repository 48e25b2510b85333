package com.melraro.client;

/**
 * A recording found by MCHelper.queryInStorageCell. Times are UTC seconds; mOffset is where
 * playback starts, in seconds from mBeginUTCSecond.
 */
public class StoredFileInfo {
	public String mSrcPuid;
	public String mSrcResType;
	public int mSrcResIdx;
	public String mName;
	public String mPath;
	public long mSize;
	public long mBeginUTCSecond;
	public long mEndUTCSecond;
	public String mID;
	public String mReason;
	public int mOffset;
}
