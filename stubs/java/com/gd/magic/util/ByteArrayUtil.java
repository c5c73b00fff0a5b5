// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

/** Byte array helpers. */
public class ByteArrayUtil {

	public static byte[] forceLength(byte[] bytes, int length) {
		return forceLength(bytes, length, false);
	}

	/**
	 * Makes bytes exactly length long, padding with zeros or cutting; alignRight keeps the bytes at
	 * the right end. Null gives zeros.
	 */
	public static byte[] forceLength(byte[] bytes, int length, boolean alignRight) {
		byte[] result = new byte[length];
		if (bytes != null) {
			int n = Math.min(length, bytes.length);
			if (alignRight) {
				System.arraycopy(bytes, bytes.length - n, result, length - n, n);
			} else {
				System.arraycopy(bytes, 0, result, 0, n);
			}
		}
		return result;
	}
}
