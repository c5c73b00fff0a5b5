// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

/** Big-endian integer encoding. */
public class IntegerUtil {

	public static byte[] intToBytes(int value) {
		return intToBytes(value, 4);
	}

	public static byte[] intToBytes(int value, int length) {
		byte[] bytes = new byte[length];
		intToBytes(value, bytes, 0, length);
		return bytes;
	}

	public static void intToBytes(int value, byte[] buffer, int offset, int length) {
		for (int i = length - 1; i >= 0; i--) {
			buffer[offset + i] = (byte) value;
			value >>>= 8;
		}
	}
}
