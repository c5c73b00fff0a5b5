/*
 * Compares PosWorkKeyService output with values recomputed using Des, TriDes and Mac. des uses
 * single DES for an 8-byte key and triple DES otherwise. check returns the first 8 hex characters
 * of encrypting 8 zero bytes under a key, the check value that sign-in blocks and saves carry.
 * Stored PosKey fields are hex of triple-DES encryption under the key store's POS key.
 */
package com.gd.si.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.Des;
import com.gd.magic.encrypt.Mac;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.key.KeyStoreService;
import com.gd.magic.util.StringUtil;
import com.gd.si.HostSupport;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** POS keys through PosWorkKeyService, kept as PosKey entities encrypted under POS. */
public class PosWorkKeyServiceTest extends HostSupport {

	PosWorkKeyService service = MagicFactory.getService(PosWorkKeyService.class);

	byte[] posKey = MagicFactory.getService(KeyStoreService.class).getKey("POS");

	static String hex(byte[] bytes) {
		return StringUtil.bytesToHexStr(bytes);
	}

	static byte[] bytes(String hex) {
		return StringUtil.hexStrToBytes(hex);
	}

	static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		if (key.length == 8) {
			return encrypt ? Des.encrypt(key, data) : Des.decrypt(key, data);
		}
		return encrypt ? TriDes.encrypt(key, data) : TriDes.decrypt(key, data);
	}

	static String check(byte[] key) {
		return hex(des(key, new byte[8], true)).substring(0, 8);
	}

	@Test
	public void mainKeysAreKeptEncryptedUnderPos() {
		for (int len : new int[] { 8, 16 }) {
			String posId = "2000000" + len;
			String mainKey = service.genMainKey(posId, len);
			// The main key is hex, so 8 bytes give 16 characters and 16 bytes give 32.
			assertEquals(len * 2, mainKey.length());
			PosKey stored = MagicFactory.getService(EjbService.class).loadByField(PosKey.class, "posId", posId);
			assertEquals(hex(TriDes.encrypt(posKey, bytes(mainKey))), stored.getMainKey());
			// Encrypting one zero block under the main key must match encWithMainKey of 16 zero
			// hex digits.
			assertEquals(hex(des(bytes(mainKey), new byte[8], true)), service.encWithMainKey(posId, "0000000000000000"));
		}
	}

	@Test
	public void signInBlocksCarryKeysMatchingTheirCheckValues() {
		byte[] mainKey = bytes(service.genMainKey("30000001", 8));
		String block = service.getWorkKey("30000001");
		// 48 characters: 16 for the encrypted PIN key, 8 for its check, 16 for the encrypted MAC
		// key and 8 for its check. Each check is taken over the decrypted key.
		assertEquals(48, block.length());
		assertEquals(check(des(mainKey, bytes(block.substring(0, 16)), false)), block.substring(16, 24));
		assertEquals(check(des(mainKey, bytes(block.substring(24, 40)), false)), block.substring(40));

		mainKey = bytes(service.genMainKey("30000002", 16));
		block = service.newGetWorkKey("30000002");
		// 80 characters with a 16-byte main key: a 32-character PIN key, 8 check, 16 MAC key, 16
		// zeros, then 8 check for the MAC key.
		assertEquals(80, block.length());
		assertEquals(check(des(mainKey, bytes(block.substring(0, 32)), false)), block.substring(32, 40));
		assertEquals("0000000000000000", block.substring(56, 72));
		assertEquals(check(des(mainKey, bytes(block.substring(40, 56)), false)), block.substring(72));
	}

	@Test
	public void savedWorkKeysAreCheckedAndUsedForMacs() {
		byte[] mainKey = bytes(service.genMainKey("40000001", 8));
		byte[] pinKey = bytes("1111111111111111");
		byte[] macKey = bytes("2222222222222222");
		String block = hex(des(mainKey, pinKey, true)) + check(pinKey) + hex(des(mainKey, macKey, true));
		// The block ends with the PIN key's check where the MAC key's belongs, so the save is
		// refused. The correct check is accepted.
		assertFalse(service.saveWorkKey("40000001", block + check(pinKey)));
		assertTrue(service.saveWorkKey("40000001", block + check(macKey)));

		// The data is 25 bytes. For type 1 it is zero-padded to 32, the four 8-byte blocks are
		// XORed together, and the result is DES-encrypted under the MAC key.
		byte[] data = "0200 mac data of nineteen".getBytes(StandardCharsets.UTF_8);
		byte[] padded = new byte[32];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] xor = new byte[8];
		for (int i = 0; i < padded.length; i++) {
			xor[i % 8] ^= padded[i];
		}
		assertEquals(hex(Des.encrypt(macKey, xor)), hex(service.calcMac("40000001", data, 1)));
		// Type 2 is Mac.dMac under the MAC key. Type 6 is the first 8 hex digits of that value,
		// uppercased and returned as ASCII bytes.
		assertEquals(hex(Mac.dMac(macKey, data)), hex(service.calcMac("40000001", data, 2)));
		assertEquals(hex(Mac.dMac(macKey, data)).substring(0, 8).toUpperCase(),
				new String(service.calcMac("40000001", data, 6), StandardCharsets.US_ASCII));
		// For each type, the MAC verifies its own data and fails on other data.
		for (int type : new int[] { 1, 2, 4, 6, 8 }) {
			String mac = hex(service.calcMac("40000001", data, type));
			assertTrue(service.verifyMac("40000001", data, mac, type));
			assertFalse(service.verifyMac("40000001", "other data".getBytes(), mac, type));
		}
	}

	@Test
	public void pinsAndTracksUseTheWorkKeys() {
		byte[] mainKey = bytes(service.genMainKey("50000001", 8));
		service.getWorkKey("50000001");
		String pan = "6222021234567890123";
		String pinBlock = service.getPinblock("50000001", pan, "123456");
		assertEquals("123456", service.uDecryptPin("50000001", pinBlock, pan));
		// A PAN of 6 digits is too short, and getPinblock returns null.
		assertNull(service.getPinblock("50000001", "622202", "123456"));
		// The clear block starts with 06, the digit count, then the six PIN digits, filled out
		// with f.
		assertEquals("123456", service.decryptPin("50000001", service.encWithPinKey("50000001", "06123456ffffffff")));

		byte[] trackKey = bytes("3333333333333333");
		assertTrue(service.saveTrackKey("50000001", hex(Des.encrypt(mainKey, trackKey)) + check(trackKey)));
		assertEquals(hex(Des.encrypt(trackKey, bytes("0123456789abcdef"))), service.encTrack("50000001", "0123456789abcdef"));
		// A wrong check value is refused, and the next line shows the earlier track key still in
		// use.
		assertFalse(service.saveTrackKey("50000001", hex(Des.encrypt(mainKey, bytes("4444444444444444"))) + "00000000"));
		assertEquals(hex(Des.encrypt(trackKey, bytes("0123456789abcdef"))), service.encTrack("50000001", "0123456789abcdef"));
		assertEquals(hex(TriDes.encrypt(posKey, trackKey)),
				MagicFactory.getService(EjbService.class).loadByField(PosKey.class, "posId", "50000001").getTrackKey());
	}

	@Test
	public void namedKeyMacAndHsKey() throws Exception {
		byte[] yhKey = MagicFactory.getService(KeyStoreService.class).getKey("YHMACKEY");
		// mac99 MACs the GBK bytes of the text under the named key and returns uppercase hex.
		assertEquals(hex(Mac.dMac(yhKey, "<a>中</a>".getBytes("GBK"))).toUpperCase(), service.mac99("YHMACKEY", "<a>中</a>"));
		assertEquals(hex(TriDes.decrypt(new byte[16], bytes("00112233445566778899aabbccddeeff"))),
				service.calcHsKey("", "00112233445566778899aabbccddeeff"));
	}
}
