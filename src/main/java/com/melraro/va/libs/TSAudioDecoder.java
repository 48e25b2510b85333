/*
 * Wraps a native audio decoder from the AUDIO_DECODER_ANDROID library behind a stored handle.
 * create obtains the handle, decode forwards buffers, offsets and sizes with it, and close
 * releases it and zeroes it, so repeated close calls do nothing.
 */
package com.melraro.va.libs;

public class TSAudioDecoder
{
	private int	mHandle;
	
	static
	{
		System.loadLibrary("AUDIO_DECODER_ANDROID");
	}
	
	/**
	 * The native create writes the handle into handle[0]; a second create without close
	 * overwrites the stored handle.
	 */
	public void create()
	{
		final int[] handle = new int[1];
		
		create(handle);
		
		mHandle = handle[0];
	}
	
	public int decode(final byte[] inData, final int inStart, final int inSize, final short[] outData, final int outStart, final int[] outSize)
	{
		// The handle is passed through unchecked, even when it is zero.
		return decode(mHandle, inData, inStart, inSize, outData, outStart, outSize);
	}
	
	public void close()
	{
		if (mHandle != 0)
		{
			close(mHandle);
			mHandle = 0;
		}
	}
	
	private static native void create(final int[] handle);
	
	private static native int decode(final int handle, final byte[] inData, final int inStart, final int inSize, final short[] outData, final int outStart,
			final int[] outSize);
	
	private static native void close(final int handle);
	
}
