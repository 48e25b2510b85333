/*
 * Stores typed stream settings in a string-keyed map. Each setter replaces any earlier value for
 * its key, and each getter casts the stored value to the type it expects.
 */
package com.melraro.va;

import java.util.HashMap;
import java.util.Map;

public class StreamParam {
	public static final String KEY_INT_SCALL_MODE = "scall-mode";
	public static final String KEY_INT_STREAM_ID = "stream-id";
	public static final String KEY_INT_VIDEO_DELAY_US = "video-delay";
	public static final String KEY_STR_FIXED_ADDRESS = "fixed-address";
	public static final String KEY_INT_VIDEO_FIXED_TIME_US = "video-fixed-time";
	
	private Map<String, Object> mMap = new HashMap<String, Object>();
	
	public final void setInteger(String key, int val) {
		mMap.put(key, val);
	}
	
	public final void setLong(String key, long val) {
		mMap.put(key, val);
	}
	
	public final void setFloat(String key, float val) {
		mMap.put(key, val);
	}
	
	public final boolean containsKey(String key) {
		return mMap.containsKey(key);
	}

	public final int getInteger(String key) {
		// Throws NullPointerException for a missing key, and ClassCastException when the value was
		// stored as another type, such as a Long from setLong.
		return ((Integer) mMap.get(key)).intValue();
	}
	
	public void setString(String key, String val){
		mMap.put(key, val);
	}
	
	public String getString(String key){
		Object object = mMap.get(key);
		// Converts whatever is stored, so an integer 5 comes back as "5"; a missing key gives
		// null.
		return object != null?String.valueOf(object):null;
	}
	
	public final int getInteger(String key, int defaultValue) {
		try {
			return getInteger(key);
		} catch (NullPointerException e) { // no such field
		} catch (ClassCastException e) { // field of different type
		}
		return defaultValue;
	}

	public final long getLong(String key) {
		// A value stored with setInteger fails here, since an Integer is not a Long.
		return ((Long) mMap.get(key)).longValue();
	}

	public final float getFloat(String key) {
		return ((Float) mMap.get(key)).floatValue();
	}
	
}
