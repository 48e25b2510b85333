package io.dcloud.feature.uniapp.utils;

import android.util.Log;

/**
 * Stand-in for the uni-app host's log: writes to android.util.Log.
 */
public class UniLogUtils {
	public static void i(String msg) {
		Log.i("UniLogUtils", msg);
	}
}
