package com.melraro.client;

/**
 * The SC resource (storage cell) of a PeerUnit.
 */
public class StorageCell extends PeerUnitRes {
	public StorageCell() {
		mResType = "SC";
	}
}
