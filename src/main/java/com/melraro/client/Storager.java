package com.melraro.client;

/**
 * The SG resource (storage server) of a PeerUnit.
 */
public class Storager extends PeerUnitRes {
	public Storager() {
		mResType = "SG";
	}
}
