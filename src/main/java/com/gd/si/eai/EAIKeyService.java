/*
 * Server side of the EAI keys. It issues a per-POS DES key, stored hex-encoded and encrypted under
 * the soft key service's "POS" key, and decrypts digests that clients encrypted with it. applyKey
 * reuses the POS's newest key for 24 hours and otherwise creates a key valid for a configured
 * number of days. decrypt looks a key up by id, checks expiry and ownership, then applies DES.
 * removeInvalidKeys deletes expired rows.
 */
package com.gd.si.eai;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.Des;
import com.gd.magic.key.KeyService;
import com.gd.magic.key.SoftKeyService;
import com.gd.magic.property.PropertyService;
import com.gd.magic.util.FormatUtil;
import com.gd.magic.util.StringUtil;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class EAIKeyService implements Service {

	static Logger logger = Logger.getLogger(EAIKeyService.class);

	EjbService ejbService = MagicFactory.getService(EjbService.class);

	KeyService keyService = (KeyService) MagicFactory.getService(SoftKeyService.class);

	PropertyService propertyService = MagicFactory
			.getService(PropertyService.class);

	public static final String PROP_EAIKEY_VALIDDAY = "eai.keyvalidday";

	public static final String KEY_POS = "POS";

	public EAIKeyService() {
		super();
	}

	private int getKeyValidDay() {
		return propertyService.getSystemPropertyAsInt(PROP_EAIKEY_VALIDDAY, 5);
	}

	public void removeInvalidKeys() {
		ejbService.execute("delete from EAIKey where invalidDate<?", new Object[] { new Date() });
	}

	public EAIKey applyKey(String posId) {
		EAIKey key = (EAIKey) ejbService.loadByStmt(
				"select o from EAIKey as o where o.posId=? order by o.registerTime desc",
				new Object[] { posId });
		long now = System.currentTimeMillis();
		// check key
		if (key != null && now - key.getRegisterTime().getTime() < 24 * 3600 * 1000) {
			return key;
		}

		key = new EAIKey();
		key.setPosId(posId);
		// generate key
		key.setKeyText(StringUtil.bytesToHexStr(keyService.desEncrypt(KEY_POS, genRandomKey()
				.getBytes())));

		key.setRegisterTime(new Date(now));
		Calendar cal = Calendar.getInstance();
		FormatUtil.clearHours(cal);
		// eai.keyvalidday is read with 5 as the fallback, and that many days are added to the
		// calendar after clearHours.
		cal.add(Calendar.DAY_OF_YEAR, getKeyValidDay());
		key.setInvalidDate(cal.getTime());
		key.persistOrMerge();

		return key;
	}

	public String decrypt(String posId, long keyId, String encrypt) {
		EAIKey key = (EAIKey) ejbService.load(EAIKey.class, keyId);
		long now = System.currentTimeMillis();
		if (key == null || now > key.getInvalidDate().getTime()) {
			throw new MagicException("密钥" + keyId + "不存在或已经过期");
		}
		// Ownership is a suffix match: posId "0012345" accepts a key stored for "12345".
		if (!posId.endsWith(key.getPosId())) {
			throw new MagicException("密钥" + keyId + "不属于POS:" + posId);
		}
		String k = new String(keyService.desDecrypt(KEY_POS,
				StringUtil.hexStrToBytes(key.getKeyText())));

		return Des.decrypt(k, StringUtil.hexStrToBytes(encrypt));
	}

	public String genRandomKey() {
		// Adds a random value below 10^15 to the clock in ms modulo 10^15, which gives at most 16
		// digits. StringUtil.lengthFix then sets the result to width 16 with 'F' as the fill
		// character.
		long randomPart = (long) (new SecureRandom().nextDouble() * 1000000000000000.0);
		long timePart = System.currentTimeMillis() % 1000000000000000L;
		return StringUtil.lengthFix(String.valueOf(randomPart + timePart), 16, 'F', false);
	}

}
