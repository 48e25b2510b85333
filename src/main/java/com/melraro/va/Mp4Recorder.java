/*
 * Wraps an mp4v2 native recorder behind an int handle. open keeps the handle only when the native
 * call returns 0, and the pump methods pass it along with each frame. close releases the handle
 * and resets it to 0, so the same object can be opened again.
 */
package com.melraro.va;

import com.melraro.log.Log;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class Mp4Recorder {
	private static final String TAG = "mp4v2";
	static {
		// Runs once when the class loads; if the library is missing, class initialization fails.
		System.loadLibrary(TAG);
	}
	private int mHandle = 0;
	
	public static native void cleanup();
	public static native int startup();
	private static native int open(String file, int[] handle);
	
	private static native void close(int handle);
	private static native int pumpVideoFrame(int handle, byte[]data, int offset, int size);
	private static native int pumpAudioFrame(int handle, byte[]data, int offset, int size);
	
	public int open(String file){
		Assert.assertTrue(mHandle == 0);
		int handle[] = new int[1];
		int status = open(file, handle);
		if(0 == status){
			mHandle = handle[0];
		}
		return status;
	}
	
	public void close(){
		Assert.assertTrue(mHandle != 0);
		close(mHandle);
		mHandle = 0;
	}
	
	public int pumpVideoFrame(byte[]data, int offset, int size){
		int status = pumpVideoFrame(mHandle, data, offset, size);
		if(0 != status){
			Log.e(TAG, "pumpVideoFrame return:"+status);
		}
		return status;
	}
	
	public int pumpAudioFrame(byte[]data, int offset, int size){
		int status = pumpAudioFrame(mHandle, data, offset, size);
		if(0 != status){
			Log.e(TAG, "pumpAudioFrame return:"+status);
		}
		return status;
	}

	/**
	 * Held weakly, so the recorder does not keep its owner alive; getOwner returns null once the
	 * owner is collected.
	 */
	private WeakReference mOwner;
	public void setOwner(Object owner){
		if(owner == null){
			mOwner = null;
		}else{
			mOwner = new WeakReference(owner);
		}
	}
	public Object getOwner(){
		WeakReference owner = mOwner;
		if(owner != null){
			return owner.get();
		}
		return null;
	}
}
