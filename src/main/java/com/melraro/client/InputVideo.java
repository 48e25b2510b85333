package com.melraro.client;

/**
 * The IV resource (video input) of a PeerUnit.
 */
public class InputVideo extends PeerUnitRes {
	public InputVideo() {
		mResType = "IV";
	}
}
