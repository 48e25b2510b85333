/*
 * Wraps a native audio encoder from AUDIO_ENCODER_ANDROID. create opens it with the ADPCM code,
 * encode turns PCM shorts into bytes through the stored handle, and close releases the handle
 * once. calcVolume is a separate pure helper that maps a buffer's peak sample to 0..255.
 */
package com.melraro.va.libs;

public class TSAudioEncoder
{
	private static final int	AUDIO_FRAMEALG_ADPCM	= 1;
	private static final int	AUDIO_FRAMEALG_G711U	= 4;
	private static final int	AUDIO_FRAMEALG_G711A	= 3;
	private static final int	AUDIO_FRAMEALG_AMR		= 5;
	
	private int					mHandle;
	
	static
	{
		System.loadLibrary("AUDIO_ENCODER_ANDROID");
	}
	
	public void create()
	{
		final int[] handle = new int[1];
		
		create(AUDIO_FRAMEALG_ADPCM, handle);
		
		mHandle = handle[0];
	}
	
	public int encode(final short[] inData, final int inStart, final int inSize, final byte[] outData, final int outStart, final int[] outSize)
	{
		return encode(mHandle, inData, inStart, inSize, outData, outStart, outSize);
	}
	
	public void close()
	{
		if (mHandle != 0)
		{
			close(mHandle);
			mHandle = 0;
		}
	}
	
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
		
		// Dividing the peak by 32 maps full scale 32767 to 1023. The clamp below makes any peak of
		// 8160 or more read 255.
		maxSample >>= 5;

		if (maxSample > 255)
		{
			maxSample = 255;
		}
		return maxSample;
	}
	
	private static native void create(final int type, final int[] handle);
	
	private static native int encode(final int handle, final short[] inData, final int inStart, final int inSize, final byte[] outData, final int outStart,
			final int[] outSize);
	
	private static native void close(final int handle);
	
}
