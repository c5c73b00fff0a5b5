/*
 * Keeps the working keys of each POS terminal and does the MAC and PIN cryptography that uses
 * them. Each terminal's `PosKey` record holds a main key and a MAC-plus-PIN key text, both
 * encrypted through `keyService` under `KEY_POS`. Key reads decrypt that text and cache hex
 * plaintext per `posId` in concurrent maps, which are read back only when `useKeyCache` is on.
 * Sign-in flows generate fresh working keys, clear the cache and return them wrapped under the
 * terminal's main key with check values. Save flows unwrap keys from the terminal, check them and
 * persist them before recaching. MAC schemes are chosen by a numeric type, and the private `des`
 * helper picks single or triple DES by key length.
 */
package com.gd.si.iso8583;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.Des;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.key.KeyService;
import com.gd.magic.key.KeyStoreService;
import com.gd.magic.util.ByteArrayUtil;
import com.gd.magic.util.StringUtil;
import com.gd.si.GlobalConst;
import com.gd.si.gw.gw8583.GWException;
import com.gd.si.sjl05.JmjKeyService;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PosWorkKeyService implements WorkKeyService {
	/**
	 * Maps `posId` to plaintext keys as hex. `setKeyToCache` and `removeKeyFromCache` always write
	 * and clear these maps even when the cache flag is off, so reads then never see stale entries.
	 */
	Map<String, String> macKeyMap = new ConcurrentHashMap<String, String>();
	Map<String, String> pinKeyMap = new ConcurrentHashMap<String, String>();
	/**
	 * Holds raw track-key bytes. `removeKeyFromCache` does not clear this map; only `saveTrackKey`
	 * and `loadTrackKey` write to it.
	 */
	Map<String, byte[]> trackKeyMap = new ConcurrentHashMap<String, byte[]>();

	/**
	 * The flag is on only when the property is exactly "true".
	 */
	private boolean useKeyCache = MagicFactory.getProperty("useKeyCache") != null
			&& "true".equals(MagicFactory.getProperty("useKeyCache"));
	KeyService keyService = MagicFactory
			.getProxy(KeyService.class);
	EjbService ejbProxy = MagicFactory
			.getProxy(EjbService.class);
	EjbService ejbService = MagicFactory
			.getService(EjbService.class);
	JmjKeyService jmjKeyService = MagicFactory
			.getProxy(JmjKeyService.class);
        
        private KeyStoreService keyStoreService = MagicFactory.getService(KeyStoreService.class);

	// 用于生成随机工作密钥
	private static final SecureRandom RANDOM = new SecureRandom();

	// 随机密钥字符与字节一一对应
	private static final Charset KEY_CHARSET = Charset.forName("ISO-8859-1");

	/**
	 * Reloads the stored key text and repopulates both MAC and PIN maps, throwing when the
	 * terminal has no record.
	 */
	private void loadKey(String posId) {
		logger.debug("no cache");
		PosKey posKey = ejbProxy.loadByField(PosKey.class,
				"posId", posId);
		if (posKey == null) {
			throw new MagicException("no poskey found : " + posId);
		}
		setKeyToCache(posId, posKey.getKeyText());
	}

	/**
	 * Accepts only 32, 48 or 64 hex characters, and throws `NullPointerException` on null. The
	 * first part is the MAC key and the rest is the PIN key. For 32 the split is 16/16 (two 8-byte
	 * keys) and for 64 it is 32/32 (two 16-byte keys).
	 */
	private void setKeyToCache(String posId, String macAndPinKey) {
		if (macAndPinKey.length() != 48 && macAndPinKey.length() != 32
				&& macAndPinKey.length() != 64) {
			throw new MagicException("秘钥长度错误!");
		}
		String macKey = macAndPinKey
				.substring(0, macAndPinKey.length() / 2);
		String pinKey = macAndPinKey.substring(macAndPinKey
				.length() / 2);
		// For 48, halving would give 24/24, which is not a whole DES key, so the split is forced
		// to 16/32: an 8-byte MAC key and a 16-byte PIN key.
		if (macAndPinKey.length() == 48) {
			macKey = macAndPinKey.substring(0, 16);
			pinKey = macAndPinKey.substring(16);
		}
		String macSrc = StringUtil.bytesToHexStr(keyService.desDecrypt(
				KEY_POS,  StringUtil.hexStrToBytes(macKey)));
		String pinSrc = StringUtil.bytesToHexStr(keyService.desDecrypt(
				KEY_POS,  StringUtil.hexStrToBytes(pinKey)));

		macKeyMap.put(posId, macSrc);
		pinKeyMap.put(posId, pinSrc);
	}

	private void removeKeyFromCache(String posId) {
		macKeyMap.remove(posId);
		pinKeyMap.remove(posId);
	}

	/**
	 * With the cache off, `macKeyStr` stays null, so every call rereads the database through
	 * `loadKey`.
	 */
	private byte[] getMacKey(String posId) {
		String macKeyStr = null;
		if (useKeyCache) {
			macKeyStr = macKeyMap.get(posId);
		}
		if (macKeyStr == null) {
			loadKey(posId);
			macKeyStr = macKeyMap.get(posId);
		}
		return StringUtil.hexStrToBytes(macKeyStr);
	}

	private byte[] getPinKey(String posId) {
		String pinKeyStr = null;
		if (useKeyCache) {
			pinKeyStr = pinKeyMap.get(posId);
		}
		if (pinKeyStr == null) {
			loadKey(posId);
			pinKeyStr = pinKeyMap.get(posId);
		}
		return StringUtil.hexStrToBytes(pinKeyStr);
	}

	private static Logger logger = Logger
			.getLogger(PosWorkKeyService.class);

	@Override
	public byte[] calcMac(String posId, byte[] source, int mac_type) {
		byte[] mac_key = getMacKey(posId);
		logger.debug("calcMac ,key_id," + posId + ",mac_type:" + mac_type);
		if (GlobalConst.fullLog) {
			logger.debug("macSource:" + StringUtil.bytesToHexStr(source));
			logger.debug("macKey:" + StringUtil.bytesToHexStr(mac_key));
		}
		return getMac(source, mac_type, mac_key);
	}

	/**
	 * Type 1 is `nMac` and type 2 is `nMac99` with a zero IV. Type 4 is `uMac`. Type 8 is `nMac99`
	 * with an IV of eight 0x11 bytes. Any other type returns eight zero bytes.
	 */
	public byte[] getMac(byte[] source, int mac_type, byte[] mac_key) {
		byte[] mac = new byte[8];
		if (mac_type == 1) { // DES
			mac = nMac(mac_key, source);
		} else if (mac_type == 2) {
			mac = nMac99(mac_key, source);
		} else if (mac_type == 4) {
			mac = uMac(mac_key, source);
		} else if (mac_type == 6) {
			logger.debug("macSource:" + new String(source));
			// Type 6 returns the first 8 uppercase hex characters of the CBC MAC as ASCII bytes,
			// so the 8 result bytes encode only 4 MAC bytes.
			String strMac = StringUtil.bytesToHexStr(nMac99(mac_key, source));
			mac = strMac.substring(0, 8).toUpperCase().getBytes();
		} else if (mac_type == 8) {
			mac = nMac99(mac_key, source, new byte[] { 0x11, 0x11, 0x11, 0x11,
					0x11, 0x11, 0x11, 0x11 });
		}
		if (GlobalConst.fullLog) {
			logger.debug("serverMac:" + StringUtil.bytesToHexStr(mac));
		}
		return mac;
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so `getBytes(KEY_CHARSET)` later gives back
	 * these same 8 bytes. Two concatenated strings therefore yield a 16-byte key.
	 */
	private String genRandomKey() {
		byte[] keyBytes = new byte[8];
		RANDOM.nextBytes(keyBytes);
		return new String(keyBytes, KEY_CHARSET);
	}

	/**
	 * 保存已加密的工作密钥
	 */
	@Override
	public void saveMacAndPinKey(String posId, String macAndPinKey) {
		// Stores text that is already encrypted as given, creating the record if none exists.
		PosKey posKey = ejbProxy.loadByField(
				PosKey.class, "posId", posId);
		if (posKey == null) {
			posKey = new PosKey();
			posKey.setPosId(posId);
		}
		posKey.setKeyText(macAndPinKey);
		posKey.setRegisterTime(new Date());
		ejbProxy.getTx().persistOrMerge(posKey);

		// Caching runs after the persist call, so an invalid length throws only after the text has
		// been handed to the transaction.
		setKeyToCache(posId, macAndPinKey);
	}

	@Override
	public String genMacAndPinKey(String posId) {
		return _innerGenWorkKey(posId, true);
	}

	/**
	 * Both keys start as 8 random bytes. When the decrypted main key is 16 bytes (32 hex), the PIN
	 * key grows to 16 bytes. The MAC key grows too only when `isUserCUP` is false. With
	 * `isUserCUP` true this gives an 8-byte MAC key beside a 16-byte PIN key, the layout
	 * `setKeyToCache` splits at 16 hex for 48 characters.
	 */
	String _innerGenWorkKey(String posId, boolean isUserCUP) {
		PosKey posKey = ejbProxy.loadByField(PosKey.class,
				"posId", posId);
		if (posKey == null) {
			posKey = new PosKey();
			posKey.setPosId(posId);
		}
		String macKey = genRandomKey();
		String pinKey = genRandomKey();
		if (!StringUtils.isEmpty(posKey.getMainKey())) {
                        // 解密数据库保存的主密钥
			String hexMainKey = StringUtil.bytesToHexStr(keyService.desDecrypt(
					KEY_POS, StringUtil.hexStrToBytes(posKey
							.getMainKey().trim())));
			if (hexMainKey.length() == 32) {
				// pin
				pinKey += genRandomKey();
				if (!isUserCUP) {
					// mac
					macKey += genRandomKey();
				}
			}
		}
		// MAC ciphertext comes first and PIN ciphertext second, the order `setKeyToCache` and
		// `saveWorkKey` also use.
		String returnStr = StringUtil
				.bytesToHexStr(keyService.desEncrypt(KEY_POS,
						macKey.getBytes(KEY_CHARSET)))
				+ StringUtil.bytesToHexStr(keyService.desEncrypt(KEY_POS,
						pinKey.getBytes(KEY_CHARSET)));
		posKey.setKeyText(returnStr);
		posKey.setRegisterTime(new Date());
		posKey.persistOrMerge();
		// The cache is cleared instead of refilled, so the next read decrypts the new text from
		// the database.
		removeKeyFromCache(posId);
		return returnStr;
	}

	/**
	 * XORs all zero-padded 8-byte blocks together, then runs one DES encryption under the key
	 * forced to 8 bytes. For example, 10 data bytes pad to 16, giving two blocks XORed into one
	 * before encryption.
	 */
	private byte[] nMac(byte[] seed, byte[] data) {
		seed = ByteArrayUtil.forceLength(seed, 8);
		int dataLen = data.length;
		byte[] source;
		if (dataLen % 8 == 0) {
			source = new byte[dataLen];
		} else {
			source = new byte[(dataLen / 8 + 1) * 8];
		}
		System.arraycopy(data, 0, source, 0, dataLen);
		for (int i = dataLen; i < source.length; i++) {
			source[i] = 0;
		}
		int block = source.length / 8;
		byte[] temp = new byte[8];
		for (int i = 0; i < block; i++) {
			for (int j = 0; j < 8; j++) {
				temp[j] ^= source[i * 8 + j];
			}
		}
		byte[] result = Des.encrypt(seed, temp);
		byte[] macResult = new byte[8];
		System.arraycopy(result, 0, macResult, 0, 8);
		return macResult;
	}

	@Override
	public boolean verifyMac(String posId, byte[] source, String mac,
			int macType) {
		// A null client MAC is rejected without touching keys.
		if (mac == null) {
			logger.error(" error client is null");
			return false;
		}
		byte[] macb = calcMac(posId, source, macType);
		String macStr = StringUtil.bytesToHexStr(macb);
		boolean matched = mac.equalsIgnoreCase(macStr);
		// On a mismatch, the cache entry may be older than the stored key text. So both maps are
		// cleared, the keys are reloaded from the database, and the check is tried once more. For
		// types 4 and 6 the MAC bytes are ASCII hex, so the compared string is the hex of those
		// characters.
		if (!matched) {
			removeKeyFromCache(posId);
			loadKey(posId);
			macb = calcMac(posId, source, macType);
			macStr = StringUtil.bytesToHexStr(macb);
			matched = mac.equalsIgnoreCase(macStr);
			if (!matched) {
				logger.debug("clientMac:" + mac);
			}
		}
		return matched;
	}

	@Override
	public String decryptPin(String posId, String encrypt) {
		byte[] pinKey = getPinKey(posId);
		String s = StringUtil.bytesToHexStr(des(pinKey, StringUtil
				.hexStrToBytes(encrypt), false));
		int len = Integer.parseInt(s.substring(0, 2));
		return s.substring(2, len + 2);
	}

	
        /**
         * 以全零初始向量计算mac
         * @param seed 密钥
         * @param data 需要计算mac的数据
         * @return 8字节mac
         */
	public byte[] nMac99(byte[] seed, byte[] data) {
		return nMac99(seed, data, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	/**
         * 以init为初始向量，对补零后的数据逐块异或并加密计算mac
	 * 
	 * @param seed 密钥
	 * @param data 需要计算mac的数据
	 * @param init 初始向量
	 * @return 8字节mac
	 */
	public byte[] nMac99(byte[] seed, byte[] data, byte[] init) {
		if (seed.length >= 16) {
			seed = ByteArrayUtil.forceLength(seed, 16);
		} else {
			seed = ByteArrayUtil.forceLength(seed, 8);
		}
		int dataLen = data.length;
		byte[] source;
		if (dataLen % 8 == 0) {
			source = new byte[dataLen];
		} else {
			source = new byte[(dataLen / 8 + 1) * 8];
		}
		System.arraycopy(data, 0, source, 0, dataLen);
		for (int i = dataLen; i < source.length; i++) {
			source[i] = 0;
		}
		int block = source.length / 8;
		// `temp` starts as the caller's `init` array and is XORed in place on the first block, so
		// that array is overwritten. Both callers in this class pass a fresh array.
		byte[] temp = init;
		for (int i = 0; i < block; i++) {
			for (int j = 0; j < 8; j++) {
				temp[j] ^= source[i * 8 + j];
			}
			temp = des(seed, temp, true);
		}
		byte[] macResult = new byte[8];
		System.arraycopy(temp, 0, macResult, 0, 8);
		return macResult;
	}
	public String mac99(String keyName, String data) throws UnsupportedEncodingException{
		// Text is encoded as GBK before the MAC, and the result is returned as uppercase hex.
		return StringUtil.bytesToHexStr(this.mac99(keyName, data.getBytes("GBK"))).toUpperCase();
	}
	public byte[] mac99(String keyName, byte[] data){
		// The key comes from `keyStoreService` by name, not from a terminal record.
		byte[] seed = keyStoreService.getKey(keyName);
		return this.nMac99(seed, data);
	}
	/**
	 * With a caller-supplied hex key, `keyLen` is not checked. Otherwise it must be 8 or 16,
	 * giving 16 or 32 random hex characters. For 16 the default key text literal is doubled. The
	 * key is stored encrypted under `KEY_POS`, and the plaintext hex is returned to the caller.
	 */
	public String genOrSaveMainKey(String posId, int keyLen, String mainKey) {
		String hexKey = mainKey;
		PosKey trmnl =  ejbService.loadByField(PosKey.class, "posId", posId);
		String keyText = "930e3dba3e5ca9f8b4ec10f2";
		// 产生密钥明文
		if (hexKey == null) {
			hexKey = StringUtil.bytesToHexStr(genRandomKey().getBytes(KEY_CHARSET));
			if (keyLen == 16) {
				hexKey += StringUtil.bytesToHexStr(genRandomKey().getBytes(KEY_CHARSET));
				keyText += keyText;
			} else if (keyLen != 8) {
				throw new MagicException("不支持的秘钥长度！");
			}
		}
		// 加密主密钥
		String enMainKey = StringUtil.bytesToHexStr(keyService.desEncrypt(KEY_POS,
				StringUtil.hexStrToBytes(hexKey)));
		// 保存加密的主密钥
		if (null == trmnl) {
			trmnl = new PosKey();
			trmnl.setPosId(posId);
                        trmnl.setKeyText("930e3dba3e5ca9f8b4ec10f2");
		}
		trmnl.setMainKey(enMainKey);
		// Replaces any existing working-key text, so old working keys no longer match the new main
		// key.
		trmnl.setKeyText(keyText);
		trmnl.persistOrMerge();
		return hexKey;
	}

	public String genMainKey(String posId, int keyLen) {
		return genOrSaveMainKey(posId, keyLen,null);
	}

	/**
	 * Encrypts a hex block under the decrypted main key; `des` picks single or triple DES by that
	 * key's length.
	 */
	public String encWithMainKey(String posId, String hexStr) {
		byte[] bytes = getMainKey(posId);
		return StringUtil
				.bytesToHexStr(des(bytes, StringUtil.hexStrToBytes(hexStr),
						true));
	}

	public String encWithPinKey(String posId, String hexStr) {
		byte[] pinKey = getPinKey(posId);
		if (GlobalConst.fullLog) {
			logger.debug("pinKey:" + StringUtil.bytesToHexStr(pinKey));
		}
		byte[] tmp = des(pinKey, StringUtil.hexStrToBytes(hexStr), true);
		return StringUtil.bytesToHexStr(tmp);
	}

	public String encWithMacKey(String posId, String hexStr) {
		byte[] macKey = getMacKey(posId);
		if (GlobalConst.fullLog) {
			logger.debug("macKey:" + StringUtil.bytesToHexStr(macKey));
		}
		byte[] tmp = des(macKey, StringUtil.hexStrToBytes(hexStr), true);
		return StringUtil.bytesToHexStr(tmp);
	}

	/**
	 * Wraps the plaintext PIN key under the main key for sending to the terminal; `getEncMacKey`
	 * below does the same for the MAC key.
	 */
	private String getEncPinKey(String posId) {
		byte[] pinKey = getPinKey(posId);
		byte[] mainKey = getMainKey(posId);
		return StringUtil.bytesToHexStr(des(mainKey, pinKey, true));
	}

	private String getEncMacKey(String posId) {
		byte[] macKey = getMacKey(posId);
		byte[] mainKey = getMainKey(posId);
		return StringUtil.bytesToHexStr(des(mainKey, macKey, true));
	}

	/**
	 * Reads the database on every call; main keys are never cached. A missing record or empty main
	 * key throws.
	 */
	private byte[] getMainKey(String posId) {
		PosKey posKey = ejbProxy.loadByField(PosKey.class,
				"posId", posId);
		if (posKey == null) {
			throw new MagicException("no main key found :" + posId);
		}
		if (StringUtils.isEmpty(posKey.getMainKey())) {
			throw new MagicException("mainKey is null :" + posId);
		}
		return keyService.desDecrypt(KEY_POS,
				StringUtil.hexStrToBytes(posKey.getMainKey().trim()));
	}

	/**
	 * New keys are generated through the factory proxy rather than a direct call. The PIN part is
	 * its wrapped key plus the first 8 hex of its encryption of a zero block. That is 24
	 * characters for an 8-byte PIN key (16+8) or 40 for a 16-byte one (32+8).
	 */
	public String getWorkKey(String posId) {
		PosWorkKeyService posWorkKeyService = MagicFactory
				.getProxy(PosWorkKeyService.class);
		posWorkKeyService.genMacAndPinKey(posId);

		String ref62 = "";
		ref62 += getEncPinKey(posId);
		ref62 += encWithPinKey(posId, "0000000000000000").substring(0, 8);
		if (ref62.length() == 24) {
			ref62 += getEncMacKey(posId);
			ref62 += encWithMacKey(posId, "0000000000000000").substring(0, 8);
		} else if (ref62.length() == 40) {
			ref62 += getEncMacKey(posId);
			ref62 += "0000000000000000";
			ref62 += encWithMacKey(posId, "0000000000000000").substring(0, 8);
		} else {
			throw new MagicException("秘钥长度错误");
		}
		// Clearing after assembly makes later reads load the persisted text rather than entries
		// filled while building the response.
		removeKeyFromCache(posId);
		return ref62;
	}

	/** 新的签到方式，按主密钥长度组装工作密钥 */
	public String newGetWorkKey(String posId) {
		PosWorkKeyService posWorkKeyService = MagicFactory
				.getProxy(PosWorkKeyService.class);
		posWorkKeyService._innerGenWorkKey(posId, true);

		String ref62 = "";
		ref62 += getEncPinKey(posId);
		ref62 += encWithPinKey(posId, "0000000000000000").substring(0, 8);
		ref62 += getEncMacKey(posId);
		if (isDoubleKeyLen(posId)) {
			ref62 += "0000000000000000";
			ref62 += encWithMacKey(posId, "0000000000000000").substring(0, 8);
		} else {
			ref62 += encWithMacKey(posId, "0000000000000000").substring(0, 8);
		}
		removeKeyFromCache(posId);
		return ref62;
	}

	/**
	 * XORs all padded blocks and turns the result into 16 uppercase hex ASCII bytes. It encrypts
	 * the left 8 bytes, XORs that with the right 8 bytes and encrypts again. The MAC is the first
	 * 8 uppercase hex characters of that result, as ASCII bytes.
	 */
	private byte[] uMac(byte[] key, byte[] data) {
		byte[] seed = new byte[key.length];
		System.arraycopy(key, 0, seed, 0, key.length);
		int dataLen = data.length;
		byte[] source;
		if (dataLen % 8 == 0) {
			source = new byte[dataLen];
		} else {
			source = new byte[(dataLen / 8 + 1) * 8];
		}
		System.arraycopy(data, 0, source, 0, dataLen);
		for (int i = dataLen; i < source.length; i++) {
			source[i] = 0;
		}
		int block = source.length / 8;
		byte[] result = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		{
			byte[] temp = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < block; i++) {
				for (int j = 0; j < 8; j++) {
					temp[j] ^= source[i * 8 + j];
				}
			}
			String str = StringUtil.bytesToHexStr(temp).toUpperCase();

			byte[] temp16 = str.getBytes();
			byte[] left = new byte[8];
			byte[] right = new byte[8];
			System.arraycopy(temp16, 0, left, 0, 8);
			System.arraycopy(temp16, 8, right, 0, 8);

			temp = des(seed, left, true);
			for (int i = 0; i < 8; i++) {
				left[i] = (byte) (temp[i] ^ right[i]);
			}
			result = des(seed, left, true);
		}
		byte[] macResult = new byte[8];
		System.arraycopy(result, 0, macResult, 0, 8);

		String hexStr = StringUtil.bytesToHexStr(macResult).toUpperCase();
		macResult = hexStr.substring(0, 8).getBytes();
		return macResult;
	}

	/**
	 * Runs the PIN key in the encrypt direction over the hex block and returns hex.
	 */
	public String decryptByPinKey(String posId, String pin) {
		byte[] pinBlock = StringUtil.hexStrToBytes(pin);
		byte[] pin_key = getPinKey(posId);
		byte[] result = des(pin_key, pinBlock, true);
		return StringUtil.bytesToHexStr(result);
	}

	/**
	 * Null or empty input is returned unchanged. The PAN field is "0000" plus the 12 digits before
	 * the last character of `cardAsn`, so `cardAsn` needs at least 13 characters. After decryption
	 * and the XOR with that field, byte 0 is the digit count (0 to 12) and the digits follow
	 * packed two per byte. For example, length 5 copies 3 bytes, and the 6 hex characters are cut
	 * to 5.
	 */
	public String uDecryptPin(String posId, String pin, String cardAsn) {
		if (pin == null || "".equals(pin)) {
			return pin;
		}
		byte[] result = new byte[8];
		byte[] cardPan = new byte[8];
		byte[] pinBlock = StringUtil.hexStrToBytes(pin);
		String cardPanStr = "0000"
				+ cardAsn.substring(cardAsn.length() - 13, cardAsn.length() - 1);
		cardPan = StringUtil.hexStrToBytes(cardPanStr);

		byte[] pin_key = getPinKey(posId);
		result = des(pin_key, pinBlock, false);
		for (int i = 0; i < 8; i++) {
			result[i] = (byte) (result[i] ^ cardPan[i]);
		}
		int len = result[0];
		if (len < 0 || len > 12) {
			throw new GWException("99", "pin length error!");
		}
		byte[] pinResult = new byte[(len + 1) / 2];
		System.arraycopy(result, 1, pinResult, 0, (len + 1) / 2);

		return StringUtil.bytesToHexStr(pinResult).substring(0, len);
	}

	/**
	 * 计算给定的密码数据输入法和主账号的pinBlock
	 * 
	 * @param pan
	 *            主账号
	 * @param pwd
	 *            密码
	 * @return 密码的pinBlock Hex格式
	 */
	public String getPinblock(String posId, String pan, String pwd) {
		// Returns null instead of throwing when the PAN is shorter than 13 or the password is
		// null.
		if (null == pan || pan.length() < 13 || pwd == null) {
			logger.error("错误的pin，或者错误的主账号,pan:" + pan);
			return null;
		}
		// Takes the 12 PAN digits before the final digit. For example, a 19-digit PAN uses
		// `substring(6, 18)`.
		int pos = pan.length() - 13;
		String panField = pan.substring(pos, pan.length() - 1);
		panField = "0000" + panField;
                String pinField ;
                // The length goes in one hex digit after a leading 0. For example, 6 digits give
                // "06" and 12 give "0c". `lengthFix` then pads the field to 16 characters with
                // 'F', and the field is XORed with the PAN field and encrypted under the PIN key.
                if (pwd.length() >= 10) {
                    pinField = "0" + Integer.toHexString(pwd.length()) + pwd;
                }else{
                    pinField = "0" + pwd.length() + pwd;
                }
                pinField =  StringUtil.lengthFix(pinField, 16, 'F', true);
		byte[] byte1 = StringUtil.hexStrToBytes(panField);
		byte[] byte2 = StringUtil.hexStrToBytes(pinField);
		for (int i = 0; i < 8; i++) {
			byte1[i] = (byte) (byte1[i] ^ byte2[i]);
		}

		// 加密生成的pinBlock
		byte[] seed = getPinKey(posId);
		String pinBlock = StringUtil.bytesToHexStr(des(seed, byte1, true));
		return pinBlock;
	}

	/**
	 * Anything other than an 8- or 16-byte main key throws. When the key is not 16 bytes, the main
	 * key is loaded a second time.
	 */
	public boolean isDoubleKeyLen(String posId) {
		if (getMainKey(posId).length == 16) {
			return true;
		} else if (getMainKey(posId).length == 8) {
			return false;
		} else {
			throw new MagicException("错误的秘钥长度!");
		}
	}

	/**
	 * 根据前台传来的工作秘钥和macKey长度保存MakKey和PinKey
	 */
	public boolean saveWorkKey(String posId, String encWorkKey,
			boolean macKeyIsDouble) {
		// In the 80-character layout, hex [0,32) is the PIN key and [32,40) its check value. The
		// MAC key starts at 40, and the last 8 characters are its check value. The 48-character
		// layout is [0,16) PIN key, [16,24) check value, MAC key from 24 and the last 8 check.
		if (encWorkKey.length() != 80 && encWorkKey.length() != 48) {
			throw new MagicException("工作秘钥长度错误");
		}
		// `getMainKey` throws when no record exists, so `posKey` loaded further down is present
		// for this `posId`.
		byte[] mainKey = getMainKey(posId);
		removeKeyFromCache(posId);
		byte[] encData = StringUtil.hexStrToBytes(encWorkKey);
		// Half the bytes minus 4 gives the PIN key length: 40/2-4 = 16 or 24/2-4 = 8.
		byte[] encPinKey = new byte[encData.length / 2 - 4];
		byte[] encMacKey = new byte[8];
		// A 16-byte MAC key is read only when requested and the input is the 80-character form;
		// otherwise 8 bytes are taken from the second half.
		if (macKeyIsDouble && encPinKey.length == 16) {
			encMacKey = new byte[16];
		}
		System.arraycopy(encData, 0, encPinKey, 0, encPinKey.length);
		System.arraycopy(encData, encData.length / 2, encMacKey, 0,
				encMacKey.length);

		// 获得明文密钥
		byte[] pinKey = des(mainKey, encPinKey, false);
		byte[] macKey = des(mainKey, encMacKey, false);
		byte[] zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		// 验证校验码
		String tmp = encWorkKey.toLowerCase();
		// Each check value is the first 8 hex characters of the plaintext key's encryption of a
		// zero block. Both values must match for anything to be saved.
		byte[] _pinCheck = des(pinKey, zero, true);
		String checkV = StringUtil.bytesToHexStr(_pinCheck).substring(0, 8);
		boolean result = tmp.startsWith(checkV, encPinKey.length * 2);
		logger.debug("pinKey chk pass");
		byte[] _macCheck = des(macKey, zero, true);
		checkV = StringUtil.bytesToHexStr(_macCheck).substring(0, 8);
		result &= tmp.endsWith(checkV);
		if (GlobalConst.fullLog) {
			logger.debug("pinKey:[" + StringUtil.bytesToHexStr(pinKey)
					+ "],checkV:[" + StringUtil.bytesToHexStr(_pinCheck) + "]");
			logger.debug("macKey:[" + StringUtil.bytesToHexStr(macKey)
					+ "],checkV:[" + StringUtil.bytesToHexStr(_macCheck) + "]");
		}
		// 将新密钥保存到数据库，以后交易使用
		if (result) {
			// Stored MAC first, then PIN, matching the split in `setKeyToCache`.
			String macAndPinKey = StringUtil.bytesToHexStr(keyService
					.desEncrypt(KEY_POS, macKey));
			macAndPinKey += StringUtil.bytesToHexStr(keyService.desEncrypt(
					KEY_POS, pinKey));
			PosKey posKey = ejbProxy.loadByField(PosKey.class,
					"posId", posId);
			posKey.setKeyText(macAndPinKey);
			posKey.setRegisterTime(new Date());
			ejbProxy.getTx().persistOrMerge(posKey);
			setKeyToCache(posId, macAndPinKey);
		}
		return result;
	}

	/**
	 * 保存磁条卡加密秘钥到数据库
	 */
	public boolean saveTrackKey(String posId, String trackKey) {
		// A blank key returns false without error. Otherwise the input must be a 16- or 32-hex
		// encrypted key followed by an 8-hex check value.
		if (StringUtils.isBlank(trackKey)) {
			return false;
		}
		if (trackKey.length() != 24 && trackKey.length() != 40) {
			throw new MagicException("磁条卡加密秘钥错误!");
		}
		String strTrackKey = trackKey
				.substring(0, trackKey.length() - 8);
		byte[] mainKey = getMainKey(posId);
		byte[] bTrackKey = des(mainKey, StringUtil.hexStrToBytes(strTrackKey),
				false);

		byte[] zero = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] _trackCheck = des(bTrackKey, zero, true);
		String checkV = StringUtil.bytesToHexStr(_trackCheck).substring(0, 8);
		boolean result = trackKey.substring(trackKey.length() - 8).equalsIgnoreCase(
				checkV);

		// The key is cached before it is persisted, and only after the check value matched
		// (case-insensitive).
		if (result) {
			trackKeyMap.put(posId, bTrackKey);
			PosKey posKey = ejbProxy.loadByField(PosKey.class,
					"posId", posId);
			posKey.setTrackKey(StringUtil.bytesToHexStr(keyService.desEncrypt(
					KEY_POS, bTrackKey)));
			posKey.setRegisterTime(new Date());
			ejbProxy.getTx().persistOrMerge(posKey);
		}

		logger.debug("checkV:[" + checkV + "]");

		return result;
	}

	/**
	 * Returns null when the terminal has no track key.
	 */
	public String encTrack(String posId, String trackData) {
		byte[] trackKey = loadTrackKey(posId);
		if (trackKey != null) {
			return StringUtil.bytesToHexStr(des(trackKey, StringUtil
					.hexStrToBytes(trackData), true));
		}
		return null;
	}

	/**
	 * Even with the cache off, a key read from the database is still stored in `trackKeyMap`.
	 */
	private byte[] loadTrackKey(String posId) {
		byte[] trackKey = null;
		if (useKeyCache) {
			trackKey = trackKeyMap.get(posId);
		}
		if (trackKey != null) {
			return trackKey;
		}
		PosKey posKey = ejbService.loadByField(PosKey.class, "posId", posId);
		String strTrackKey = posKey == null ? null : posKey.getTrackKey();
		if (StringUtils.isNotBlank(strTrackKey)) {
			byte[] bs = keyService.desDecrypt(KEY_POS, StringUtil.hexStrToBytes(strTrackKey));
			trackKeyMap.put(posId, bs);
			return bs;
		}
		return null;
	}

	/**
	 * Uses an 8-byte MAC key for either input length.
	 */
	public boolean saveWorkKey(String posId, String encWorkKey) {
		return saveWorkKey(posId, encWorkKey, false);
	}

	/** 从加密机导出 */
	public String exportKey(int keyIndex) {
		byte[] bKey = jmjKeyService.exportZMK(keyIndex);
		logger.debug(StringUtil.bytesToHexStr(bKey));
		return StringUtil.bytesToHexStr(bKey);
	}

	/** 导入到加密机 */
	public void importKey2jmj(int keyIndex, String encKey) {
		if (keyIndex > 20) {
			byte[] bs = StringUtil.hexStrToBytes(encKey);
			logger.debug(StringUtil.bytesToHexStr(jmjKeyService.importZMK(keyIndex,
					bs)));
		} else {
			logger.debug("小于20的秘钥索引不能用程序导入,只能用手工输入,防止秘钥被覆盖:" + keyIndex);
		}
	}

	public String calcHsKey(String key1, String key2) {
		byte[] b2 = StringUtil.hexStrToBytes(key2);
		String mainKey = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
		// Removing the spaces leaves 32 hex characters, a 16-byte key for `TriDes`.
		mainKey = mainKey.replace(" ", "");
		byte[] bMainkey = StringUtil.hexStrToBytes(mainKey);
		return StringUtil.bytesToHexStr(TriDes.decrypt(bMainkey, b2));
	}

	/**
	 * An 8-byte key selects single DES. Any other length goes to `TriDes`.
	 */
	private static byte[] des(byte[] seed, byte[] data, boolean isEnc) {
		if (isEnc) {
			if (seed.length != 8) {
				return TriDes.encrypt(seed, data);
			} else {
				return Des.encrypt(seed, data);
			}
		} else {
			if (seed.length != 8) {
				return TriDes.decrypt(seed, data);
			} else {
				return Des.decrypt(seed, data);
			}
		}
	}

	public static void main(String[] args) {
		System.out.print(1);
	}
}
