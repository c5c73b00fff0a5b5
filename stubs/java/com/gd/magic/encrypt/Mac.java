// Stand-in for the host framework's (com.gd.magic.encrypt) class, written from the project's callers.
package com.gd.magic.encrypt;

import javax.crypto.Cipher;

/** MAC helpers. */
public class Mac {

	/** DES CBC-MAC with a zero IV over data zero-padded to 8 bytes: the last 8-byte block. */
	public static byte[] dMac(byte[] key, byte[] data) {
		byte[] cipher = Des.crypt("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, data);
		byte[] mac = new byte[8];
		System.arraycopy(cipher, cipher.length - 8, mac, 0, 8);
		return mac;
	}
}
