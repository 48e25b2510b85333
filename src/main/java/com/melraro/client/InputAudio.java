package com.melraro.client;

/**
 * The IA resource (audio input) of a PeerUnit.
 */
public class InputAudio extends PeerUnitRes {
	public InputAudio() {
		mResType = "IA";
	}
}
