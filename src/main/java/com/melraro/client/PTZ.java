package com.melraro.client;

/**
 * The PTZ resource (pan-tilt-zoom control) of a PeerUnit.
 */
public class PTZ extends PeerUnitRes {
	public PTZ() {
		mResType = "PTZ";
	}
}
