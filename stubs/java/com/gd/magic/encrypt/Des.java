// Stand-in for the host framework's (com.gd.magic.encrypt) class, written from the project's callers.
package com.gd.magic.encrypt;

import com.gd.magic.MagicException;
import com.gd.magic.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** DES in ECB mode over data zero-padded to 8 bytes; decrypt keeps the padding. */
public class Des {

	public static byte[] encrypt(byte[] key, byte[] data) {
		return crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		return crypt("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, data);
	}

	/** Encrypts text under a hex key. */
	public static byte[] encrypt(String hexKey, String text) {
		return encrypt(StringUtil.hexStrToBytes(hexKey), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Decrypts to text under a hex key. */
	public static String decrypt(String hexKey, byte[] data) {
		return new String(decrypt(StringUtil.hexStrToBytes(hexKey), data), StandardCharsets.UTF_8);
	}

	static byte[] crypt(String transformation, int mode, byte[] key, byte[] data) {
		try {
			String algorithm = transformation.substring(0, transformation.indexOf('/'));
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec spec = new SecretKeySpec(key, algorithm);
			if (transformation.contains("/CBC/")) {
				cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
			} else {
				cipher.init(mode, spec);
			}
			byte[] padded = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, padded, 0, data.length);
			return cipher.doFinal(padded);
		} catch (GeneralSecurityException e) {
			throw new MagicException("des error", e);
		}
	}
}
