// Stand-in for the host framework's (com.gd.magic.encrypt) class, written from the project's callers.
package com.gd.magic.encrypt;

import javax.crypto.Cipher;

/** Triple DES in ECB mode with 16 or 24-byte keys, over data zero-padded to 8 bytes. */
public class TriDes {

	public static byte[] encrypt(byte[] key, byte[] data) {
		return Des.crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, fullKey(key), data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		return Des.crypt("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, fullKey(key), data);
	}

	/** A 16-byte key K1K2 is used as K1K2K1. */
	private static byte[] fullKey(byte[] key) {
		if (key.length != 16) {
			return key;
		}
		byte[] full = new byte[24];
		System.arraycopy(key, 0, full, 0, 16);
		System.arraycopy(key, 0, full, 16, 8);
		return full;
	}
}
