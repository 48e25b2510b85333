package com.handheld.uhfr;

import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the handheld's UHF reader (a device): one reader at a time, opened by getInstance
 * and released by close. The tags in range are the hex EPCs that the system property "uhf.tags"
 * lists, comma-separated; an inventory reports them while reading is started. Read and write
 * power are kept and must lie in MIN_POWER..MAX_POWER dBm.
 */
public class UHFRManager {
	public static final int MIN_POWER = 5;
	public static final int MAX_POWER = 33;

	private static UHFRManager sOpened;

	private boolean mClosed;
	private boolean mReading;
	private int mReadPower = 30;
	private int mWritePower = 30;

	public static synchronized UHFRManager getInstance() {
		if (sOpened == null)
			sOpened = new UHFRManager();
		return sOpened;
	}

	public synchronized void close() {
		synchronized (UHFRManager.class) {
			if (sOpened == this)
				sOpened = null;
		}
		mClosed = true;
		mReading = false;
	}

	public synchronized void asyncStartReading() {
		mReading = !mClosed;
	}

	public synchronized void asyncStopReading() {
		mReading = false;
	}

	public synchronized List<Reader.TAGINFO> tagInventoryRealTime() {
		List<Reader.TAGINFO> tags = new ArrayList<>();
		if (!mReading)
			return tags;
		for (String epc : System.getProperty("uhf.tags", "").split(",")) {
			epc = epc.trim();
			if (epc.isEmpty())
				continue;
			Reader.TAGINFO tag = new Reader.TAGINFO();
			tag.EpcId = new byte[epc.length() / 2];
			for (int i = 0; i < tag.EpcId.length; i++)
				tag.EpcId[i] = (byte) Integer.parseInt(epc.substring(2 * i, 2 * i + 2), 16);
			tags.add(tag);
		}
		return tags;
	}

	/**
	 * {read power, write power}, or null once the reader is released.
	 */
	public synchronized int[] getPower() {
		return mClosed ? null : new int[]{mReadPower, mWritePower};
	}

	public synchronized Reader.READER_ERR setPower(int readPower, int writePower) {
		if (mClosed || readPower < MIN_POWER || readPower > MAX_POWER
				|| writePower < MIN_POWER || writePower > MAX_POWER)
			return Reader.READER_ERR.MT_CMD_FAILED_ERR;
		mReadPower = readPower;
		mWritePower = writePower;
		return Reader.READER_ERR.MT_OK_ERR;
	}
}
