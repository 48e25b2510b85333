/*
 * Java side of a native H.264 decoder from the TSVideoDecoder library, holding one native handle
 * at a time. decoder_create opens it with the maximum frame size in a CreateParam. decoder_decode
 * copies a DecodeParam's offsets, sizes and dimensions into a reused int array, calls native
 * decode with the input and output buffers, and copies the array back only on success. reCreate
 * closes the handle and reopens it with new limits.
 */
package com.melraro.va.libs;

import junit.framework.Assert;

public class H264Decoder
{
	public static final int		MAX_HEIGHT	= 576;
	public static final int		MAX_WIDTH	= 720;
	protected CreateParam		mCreateParam;
	/**
	 * Zero means no open decoder.
	 */
	protected int				mHandle;
	/**
	 * 不解码的第一帧
	 */
	public boolean				mFirstDecodeFrame	= true;
	private DecodeParam			mParam;
	
	static
	{
		System.loadLibrary("TSVideoDecoder");
	}
	
	/** 分配一个可以回收使用的解码参数实例，用于传递解码参数以及解码输出 
	 *  引用原先c的代码，返回实例的类型为void*，这里直接封装为DecodeParam类
	 *  此函数能适当减少GC
	 * */
	public DecodeParam createReusableParam()
	{
		//TODO 多线程解码需要比如使用队列管理
		if( mParam == null)
			mParam = new DecodeParam();
		return mParam;
	}
	
	public class CreateParam
	{
		public int			mMaxWidth = MAX_WIDTH;
		public int			mMaxHeight = MAX_HEIGHT;
	}
	
	public class DecodeParam
	{
		public int			offset;
		public int			length;
		public byte[]			buffer;
		public int			out_offset;
		public int			out_length;
		public byte[]			imgRGB;
		public int			width;
		public int			height;
	}
	
	public int decoder_create(final Object param)
	{
		// Throws if a handle is already open, so close first, as reCreate does.
		Assert.assertEquals(0, mHandle);
		
		if (param == null)
		{
			mCreateParam = new CreateParam();
		}
		else
		{
			mCreateParam = (CreateParam) param;
		}
		
		mHandle = open(mCreateParam.mMaxWidth, mCreateParam.mMaxHeight);
		
		// Returns 0 on success, -1 if open gave a zero handle.
		return mHandle != 0 ? 0 : -1;
		
	}
	/**
	 * Slot order 0 to 5 is what native decode reads and writes.
	 */
	private final int paramReuse[] = new int[6];
	public int decoder_decode(final Object param)
	{
		final DecodeParam decodeParam = (DecodeParam) param;
		
		paramReuse[0] = decodeParam.offset;
		paramReuse[1] = decodeParam.length;
		paramReuse[2] = decodeParam.out_offset;
		paramReuse[3] = decodeParam.out_length;
		paramReuse[4] = decodeParam.width;
		paramReuse[5] = decodeParam.height;
		
		final int ret = decode(mHandle, decodeParam.buffer, decodeParam.imgRGB, paramReuse);
		// On failure the DecodeParam keeps its input values.
		if (ret == 0)
		{
			decodeParam.offset = paramReuse[0];
			decodeParam.length = paramReuse[1];
			decodeParam.out_offset = paramReuse[2];
			decodeParam.out_length = paramReuse[3];
			decodeParam.width = paramReuse[4];
			decodeParam.height = paramReuse[5];
		}
		
		return ret;
	}
	
	public void decoder_close()
	{
		if (mHandle == 0)
		{
			return;
		}
		
		close(mHandle);
		
		mHandle = 0;
	}
	
	public int reCreate(int maxWidth, int maxHeight)
	{
		decoder_close();
		mCreateParam = new CreateParam();
		mCreateParam.mMaxWidth = maxWidth;
		mCreateParam.mMaxHeight = maxHeight;
		return decoder_create(mCreateParam);
	}

	// for C API
	
	private native int open(int maxWidth, int maxHeight);
	
	private native int decode(final int handle, final byte[] in, final byte[] out, int[] param);
	
	private native void close(int handle);
}
