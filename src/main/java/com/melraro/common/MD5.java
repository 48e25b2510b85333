/*
 * Hashes bytes with MD5, turning the checked exception into an unchecked one.
 */
package com.melraro.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * The 16-byte MD5 digest of data.
	 */
	public static byte[] encrypt(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
