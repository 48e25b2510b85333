/*
 * Holds one media frame as a slice of a byte array, from offset for length bytes, plus its type,
 * key-frame flag, timestamp and image fields. The five-argument constructor stamps the current
 * time, and the six-argument one then replaces it with the given timestamp.
 */
package com.melraro.va;

import java.io.Serializable;

public class Frame implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final byte FRAME_TYPE_VIDEO = 1;
	public static final byte FRAME_TYPE_AUDIO = 2;
	public static final byte FRAME_TYPE_DATA = 3;
	public static final byte FRAME_TYPE_GPS = 4;
	public static final byte FRAME_TYPE_OA= 5;
	public static final byte FRAME_TYPE_IA = 6;
	public static final byte FRAME_TYPE_PICTURE = 6;
	
	public byte[] data;
	
	//帧数据偏移.如用AudioTrack播放该帧,需要offset字节索引开始播放
	public int offset;
	//帧长度
	public int length;
	//是否为关键帧,1为关键帧,0为普通帧
	public byte keyFrmFlg;
	//帧类型
	public byte type;
	//正解时间戳
	public long timeStamp;
	
	@Override
	public String toString() {
		return "Frame [offset=" + offset + ", length=" + length
				+ ", keyFrmFlg=" + keyFrmFlg + ", type=" + type + "]";
	}
	
	
	public Frame(byte type, byte[] data,int offset, int length, byte keyFrmFlg, long timeStamp){
		this(type, data, offset, length, keyFrmFlg);
		this.timeStamp = timeStamp;
	}
	
	public Frame(byte type, byte[] data,int offset, int length, byte keyFrmFlg){
		this(data, offset, length);
		this.type = type;
		this.keyFrmFlg = keyFrmFlg;
		// Wall-clock time in milliseconds; the six-argument constructor overwrites it afterwards.
		this.timeStamp = System.currentTimeMillis();
	}
	
	public Frame(byte[] data,int offset, int length){
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
	
	public Frame(){}
	
	public boolean isKeyFrame(){
		return keyFrmFlg == 1;
	}

	/**
	 * Transient, so it is dropped when the frame is serialized.
	 */
	public transient Object objEx;
	public byte alg;
	public int width;
	public int height;
	public int mFrameIdx;

	
	public Frame(int size) {
		this.data = new byte[size];
		this.offset = 0;
		this.length = size;
	}

	/**
	 * Restores the slice to the whole buffer, with offset 0 and length equal to data.length;
	 * throws NullPointerException when data is null, as after Frame().
	 */
	public void clear() {
		offset = 0;
		length = data.length;
	}
}
