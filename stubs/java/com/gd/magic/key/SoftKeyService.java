// Stand-in for the host framework's (com.gd.magic.key) class, written from the project's callers.
package com.gd.magic.key;

import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.Des;
import com.gd.magic.encrypt.TriDes;

/** Encrypts in software with the keys of KeyStoreService: an 8-byte key is DES, a longer one 3DES. */
public class SoftKeyService implements KeyService {

	private final KeyStoreService keyStoreService = MagicFactory.getService(KeyStoreService.class);

	public byte[] desEncrypt(String keyName, byte[] data) {
		byte[] key = keyStoreService.getKey(keyName);
		return key.length == 8 ? Des.encrypt(key, data) : TriDes.encrypt(key, data);
	}

	public byte[] desDecrypt(String keyName, byte[] data) {
		byte[] key = keyStoreService.getKey(keyName);
		return key.length == 8 ? Des.decrypt(key, data) : TriDes.decrypt(key, data);
	}
}
