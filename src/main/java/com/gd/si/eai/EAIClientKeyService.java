/*
 * Holds the one DES key this side uses to encrypt digests. saveKey replaces every key row whose
 * register time is null with the given key, and getKey reloads that row. getKey rejects the row if
 * it is absent or expired, then decodes its stored text into the usable key. encrypt DES-encrypts
 * text with it and hex-encodes the result. EAIKeyService.applyKey always sets a register time, so
 * rows it creates are never matched here.
 */
package com.gd.si.eai;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.Des;
import com.gd.magic.key.KeyService;
import com.gd.magic.util.StringUtil;

import java.util.Date;

import org.apache.log4j.Logger;

public class EAIClientKeyService implements Service {

	static Logger logger = Logger.getLogger(EAIClientKeyService.class);

	EjbService ejbService = MagicFactory.getService(EjbService.class);

	KeyService keyService = MagicFactory.getService(KeyService.class);

	public static final String KEY_POS = "POS";

	public EAIClientKeyService() {
		super();
	}

	public void saveKey(String posId, long keyId, String keyText, Date invalidDate) {
		ejbService.remove("select o from EAIKey as o where o.registerTime is null", null);
		EAIKey key = new EAIKey();
		key.setServerId(keyId);
		key.setPosId(posId);
		key.setKeyText(keyText);
		key.setInvalidDate(invalidDate);
		key.persistOrMerge();
	}

	public EAIKey getKey() {
		EAIKey key = (EAIKey) ejbService
				.loadByStmt("select o from EAIKey as o where o.registerTime is null", null);
		long now = System.currentTimeMillis();

		// check key
		if (key == null || now > key.getInvalidDate().getTime()) {
			throw new MagicException("EAI密钥不存在或已经过期");
		}
		// decode key
		key.setKey(new String(keyService.desDecrypt(KEY_POS, StringUtil
				.hexStrToBytes(key.getKeyText()))));

		return key;
	}

	public String encrypt(EAIKey key, String text) {
		return StringUtil.bytesToHexStr(Des.encrypt(key.getKey(), text));
	}

}
