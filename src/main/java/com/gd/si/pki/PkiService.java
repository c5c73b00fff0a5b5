/*
 * Both operations go through one lazily loaded key store. sign uses the private key stored under
 * the alias, opened with the same password as the store; verify checks against the public key of
 * the certificate under that alias. In both cases the text is hashed as UTF-8 bytes.
 */
package com.gd.si.pki;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * SHA256withRSA签名及验签，密钥来自系统参数pki.keystore指定的PKCS12文件（密码pki.password），
 * keyId为其中的别名。
 */
public class PkiService implements Service {

	private static final String ALGORITHM = "SHA256withRSA";

	private KeyStore keyStore;

	public byte[] sign(String keyId, String text) {
		try {
			// The password is read from the system properties on each call, and the same value
			// unlocks both the store and the key.
			char[] password = MagicFactory.getProperty("pki.password").toCharArray();
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign((PrivateKey) getKeyStore().getKey(keyId, password));
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new MagicException("sign failed, key : " + keyId, e);
		}
	}

	/** 签名不符时抛出异常 */
	public void verify(String keyId, String text, byte[] sign) {
		boolean ok;
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(getKeyStore().getCertificate(keyId));
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			ok = signature.verify(sign);
		} catch (GeneralSecurityException e) {
			throw new MagicException("verify failed, key : " + keyId, e);
		}
		// Kept outside the try so that a mismatch raises its own message, distinct from a crypto
		// failure.
		if (!ok) {
			throw new MagicException("wrong signature, key : " + keyId);
		}
	}

	/**
	 * Synchronized, and the field is set only after a successful load, so a failed load is retried
	 * on the next call and never leaves a half-loaded store.
	 */
	private synchronized KeyStore getKeyStore() {
		if (keyStore == null) {
			InputStream in = null;
			try {
				in = new FileInputStream(MagicFactory.getDeployFile(MagicFactory.getProperty("pki.keystore")));
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, MagicFactory.getProperty("pki.password").toCharArray());
				keyStore = store;
			} catch (Exception e) {
				throw new MagicException("cannot read key store " + MagicFactory.getProperty("pki.keystore"), e);
			} finally {
				if (in != null) {
					try {
						// Close errors are ignored so that they cannot hide a load result.
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return keyStore;
	}
}
