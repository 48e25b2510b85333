package com.melraro.va.libs;

public class TSAudioEncoder
{
	private static final int	AUDIO_FRAMEALG_ADPCM	= 1;
	private static final int	AUDIO_FRAMEALG_G711U	= 4;
	private static final int	AUDIO_FRAMEALG_G711A	= 3;
	private static final int	AUDIO_FRAMEALG_AMR		= 5;
	
	private int					mHandler;
	
	static
	{
		System.loadLibrary("AUDIO_ENCODER_ANDROID");
	}
	
	public void create()
	{
		final int[] handler = new int[1];
		
		// The encoder is always created for ADPCM.
		create(AUDIO_FRAMEALG_ADPCM, handler);
		
		mHandler = handler[0];
	}
	
	public int encode(final short[] inData, final int inStart, final int inSize, final byte[] outData, final int outStart, final int[] outSize)
	{
		return encode(mHandler, inData, inStart, inSize, outData, outStart, outSize);
	}
	
	public void close()
	{
		if (mHandler != 0)
		{
			close(mHandler);
			mHandler = 0;
		}
	}
	
	/**
	 * Peak absolute sample scaled to 0..255 by dropping 5 bits. A peak of 4000 gives 125, while
	 * 32767 gives 1023 and is clamped to 255. An empty array gives 0.
	 */
	static short calcVolume(final short[] samples)
	{
		short maxSample = 0, temp;
		
		for (int i = 0; i < samples.length; i++)
		{
			temp = (short) Math.abs(samples[i]);
			if (temp > maxSample)
			{
				maxSample = temp;
			}
		}
		
		maxSample >>= 5;

		if (maxSample > 255)
		{
			maxSample = 255;
		}
		return maxSample;
	}
	
	private static native void create(final int type, final int[] handler);
	
	private static native int encode(final int handler, final short[] inData, final int inStart, final int inSize, final byte[] outData, final int outStart,
			final int[] outSize);
	
	private static native void close(final int handler);
	
}
