package com.melraro.va.libs;

public class TSAudioDecoder
{
	private int	mHandler;
	
	static
	{
		System.loadLibrary("AUDIO_DECODER_ANDROID");
	}
	
	/**
	 * The native create writes the handle into handler[0]; a second create without close
	 * overwrites the stored handle.
	 */
	public void create()
	{
		final int[] handler = new int[1];
		
		create(handler);
		
		mHandler = handler[0];
	}
	
	public int decode(final byte[] inData, final int inStart, final int inSize, final short[] outData, final int outStart, final int[] outSize)
	{
		return decode(mHandler, inData, inStart, inSize, outData, outStart, outSize);
	}
	
	public void close()
	{
		// Skipping a zero handle makes repeated close calls harmless.
		if (mHandler != 0)
		{
			close(mHandler);
			mHandler = 0;
		}
	}
	
	private static native void create(final int[] handler);
	
	private static native int decode(final int handler, final byte[] inData, final int inStart, final int inSize, final short[] outData, final int outStart,
			final int[] outSize);
	
	private static native void close(final int handler);
	
}
