// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

/** Hex and padding helpers. */
public class StringUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String bytesToHexStr(byte[] bytes) {
		return bytesToHexStr(bytes, 0, bytes.length);
	}

	/** Lower-case hex of length bytes from offset. */
	public static String bytesToHexStr(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(HEX[(bytes[i] >> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] hexStrToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		hexStrToBytes(hex, bytes, 0);
		return bytes;
	}

	/** Writes the bytes of a hex string into buffer from offset; a character that is not a hex digit is not refused. */
	public static void hexStrToBytes(String hex, byte[] buffer, int offset) {
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			int high = Character.digit(hex.charAt(i), 16);
			int low = Character.digit(hex.charAt(i + 1), 16);
			buffer[offset + i / 2] = (byte) ((high << 4) | low);
		}
	}

	/**
	 * Pads s with ch to len characters, on the right when right is true, else on the left; a longer
	 * s is cut to its first len characters.
	 */
	public static String lengthFix(String s, int len, char ch, boolean right) {
		if (s == null) {
			s = "";
		}
		if (s.length() >= len) {
			return s.substring(0, len);
		}
		StringBuilder pad = new StringBuilder(len);
		for (int i = s.length(); i < len; i++) {
			pad.append(ch);
		}
		return right ? s + pad : pad + s;
	}
}
