package com.melraro.client;

/**
 * The OA resource (audio output) of a PeerUnit.
 */
public class OutputAudio extends PeerUnitRes {
	public OutputAudio() {
		mResType = "OA";
	}
}
