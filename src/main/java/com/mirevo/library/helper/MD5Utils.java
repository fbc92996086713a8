/*
 * Hashes strings to a fixed-length hex text.
 */
package com.mirevo.library.helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/** MD5 of the UTF-8 bytes of s, as 32 lower-case hex digits. */
	public static String encrypt32bit(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : d) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads each
				// byte to exactly two digits, e.g. 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Java runtimes must provide both MD5 and UTF-8, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
