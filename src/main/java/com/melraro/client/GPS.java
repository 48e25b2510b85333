package com.melraro.client;

/**
 * The GPS resource (position source) of a PeerUnit.
 */
public class GPS extends PeerUnitRes {
	public GPS() {
		mResType = "GPS";
	}
}
