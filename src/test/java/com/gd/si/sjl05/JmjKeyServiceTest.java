/*
 * Checks JmjKeyService results against values computed locally with TriDes and Mac from the key
 * bytes in the properties: jmjdevice.key.21 as MK and jmjdevice.key.22 as CTRL. The helpers
 * rebuild a diversified double-length key and a truncated CBC-MAC, so each remote result has its
 * own expected value. Other tests check the key blocks the service builds, the reading of a
 * length-framed reply that arrives in two parts, and zone key export and import by index.
 */
package com.gd.si.sjl05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.Mac;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.util.StringUtil;
import com.gd.si.HostSupport;
import com.gd.si.iso8583.PosWorkKeyService;

import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** JmjKeyService on remote jmj, against the encryption machine stand-in and its keys of magic.properties. */
public class JmjKeyServiceTest extends HostSupport {

	static final byte[] MK = key(21);

	static final byte[] CTRL = key(22);

	/**
	 * Twelve bytes, so the MAC helper handles one full block and one short block of four bytes.
	 */
	static final byte[] DATA = "twelve bytes".getBytes();

	static final byte[] DIV = StringUtil.hexStrToBytes("0102030405060708");

	JmjKeyService jmj = MagicFactory.getProxy(JmjKeyService.class);

	static byte[] key(int index) {
		return StringUtil.hexStrToBytes(MagicFactory.getProperty("jmjdevice.key." + index));
	}

	/**
	 * Builds a 16-byte key. The left half is the divisor encrypted under key, and the right half
	 * is the divisor's bitwise complement encrypted under key. For DIV 0102030405060708 the second
	 * input is FEFDFCFBFAF9F8F7.
	 */
	static byte[] diversified(byte[] key, byte[] div) {
		byte[] not = new byte[8];
		for (int i = 0; i < 8; i++) {
			not[i] = (byte) ~div[i];
		}
		byte[] result = Arrays.copyOf(TriDes.encrypt(key, div), 16);
		System.arraycopy(TriDes.encrypt(key, not), 0, result, 8, 8);
		return result;
	}

	/** 3DES CBC-MAC of zero-padded data from an IV, its first 4 bytes. */
	static byte[] mac(byte[] key, byte[] iv, byte[] data) {
		byte[] block = iv.clone();
		for (int i = 0; i < data.length; i += 8) {
			// The inner bound stops at the end of the data, so a short last block is XORed only
			// with its real bytes, which is the same as zero padding. With 12 bytes, the second
			// block mixes in 4 bytes.
			for (int j = 0; j < 8 && i + j < data.length; j++) {
				block[j] ^= data[i + j];
			}
			block = TriDes.encrypt(key, block);
		}
		return Arrays.copyOf(block, 4);
	}

	@Test
	public void encryptionAndMacsUseTheMachinesKeys() {
		assertArrayEquals(TriDes.encrypt(MK, DATA), jmj.getTriDES("MK", DATA));
		assertArrayEquals(TriDes.encrypt(diversified(MK, DIV), DATA), jmj.getTriDESWithDiv("MK", DIV, DATA));
		// DMAC uses the diversified key with a zero IV. CMAC below uses the undiversified MK, with
		// the 4-byte random padded by zeros to an 8-byte IV.
		assertArrayEquals(mac(diversified(MK, DIV), new byte[8], DATA), jmj.getDMAC("MK", DIV, DATA));
		byte[] random = StringUtil.hexStrToBytes("a1b2c3d4");
		assertArrayEquals(mac(MK, StringUtil.hexStrToBytes("a1b2c3d400000000"), DATA), jmj.getCMAC("MK", null, DATA, random));
		byte[] session = StringUtil.hexStrToBytes("1122334455667788");
		// The session key is the 8-byte session value encrypted under the diversified key.
		// Mac.dMac then runs over the data with that key, and 4 bytes are kept.
		assertArrayEquals(Arrays.copyOf(Mac.dMac(TriDes.encrypt(diversified(MK, DIV), session), DATA), 4),
				jmj.getSMAC("MK", DIV, DATA, session));
	}

	@Test
	public void keyBlocksAreEncryptedUnderTheControlKeyWithAMac() {
		byte[] random = StringUtil.hexStrToBytes("0102030405060708");
		// Captures JmjConnect's debug output so the asserts below can check that no plaintext key
		// bytes reach the log.
		Logger log = Logger.getLogger(JmjConnect.class);
		StringWriter written = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), written);
		log.addAppender(appender);
		log.setLevel(Level.DEBUG);
		byte[][] blocks;
		try {
			blocks = new byte[][] { jmj.getSDEncryptedKey("CTRL", "MK", DIV, (byte) 5, (byte) 3, random, (byte) 16),
					jmj.getZTEncyrptedKey("MK", null, (byte) 0, (byte) 0, "CTRL", (byte) 0, random, null) };
		} finally {
			log.removeAppender(appender);
			// A null level makes the log4j logger inherit its level again.
			log.setLevel(null);
		}
		for (byte[] block : blocks) {
			// Each result is 24 bytes of ciphertext under CTRL followed by a 4-byte MAC.
			assertEquals(28, block.length);
			// The MAC covers this fixed 5-byte prefix, whose last byte 0x1c is 28 (the block
			// length), followed by the 24 ciphertext bytes. It uses CTRL with the first four
			// random bytes as the IV.
			byte[] header = { (byte) 0x84, (byte) 0xd4, 0, 0, 0x1c };
			byte[] macData = Arrays.copyOf(header, 29);
			System.arraycopy(block, 0, macData, 5, 24);
			assertArrayEquals(mac(CTRL, new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }, macData), Arrays.copyOfRange(block, 24, 28));
			byte[] plain = TriDes.decrypt(CTRL, Arrays.copyOf(block, 24));
			// A first plaintext byte of 0x16 marks the layout that ends in 0x80 with key bytes
			// from offset 4. The other layout has key bytes from offset 3, between the tags 01 01
			// 05 and 01 01 03, which carry the 5 and 3 passed to getSDEncryptedKey.
			if (plain[0] == 0x16) {
				assertEquals((byte) 0x80, plain[23]);
				assertFalse(written.toString().contains(BasicFunction.BytesToString(plain, 4, 16)));
			} else {
				assertFalse(written.toString().contains(BasicFunction.BytesToString(plain, 3, 16)));
				assertArrayEquals(new byte[] { 1, 1, 5 }, Arrays.copyOf(plain, 3));
				assertArrayEquals(new byte[] { 1, 1, 3 }, Arrays.copyOfRange(plain, 19, 22));
			}
		}
	}

	@Test
	public void lengthFramedReplySplitAcrossPacketsIsReadWhole() throws Exception {
		// Reaches MagicFactory's private props field so the two jmj.sjl06 settings take effect for
		// this test. The finally block sets packLength back to false and removes packHeader.
		Field field = MagicFactory.class.getDeclaredField("props");
		field.setAccessible(true);
		Properties settings = (Properties) field.get(null);
		settings.setProperty("jmj.sjl06.packLength", "true");
		settings.setProperty("jmj.sjl06.packHeader", "HEAD");
		// The reply is 23 bytes. Its first two bytes give 0x0015 = 21, the count of bytes after
		// them. The expected result is the last 8 bytes, offsets 15 to 22.
		byte[] reply = StringUtil.hexStrToBytes("00154845414441" + "0000000000000000" + "0102030405060708");
		// Port 0 lets the system pick a free loopback port, and a backlog of 1 is enough for the
		// single connection.
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = device.accept()) {
					// The device reads the request once, sends the first 7 bytes, then sends the
					// rest 200 ms later. The client must therefore keep reading until the framed
					// length is complete.
					socket.getInputStream().read(new byte[64]);
					OutputStream out = socket.getOutputStream();
					out.write(reply, 0, 7);
					out.flush();
					Thread.sleep(200);
					out.write(reply, 7, reply.length - 7);
				} catch (Exception e) {
				}
			}).start();
			try (Socket socket = new Socket(device.getInetAddress(), device.getLocalPort())) {
				assertArrayEquals(Arrays.copyOfRange(reply, 15, 23), new JmjConnect(socket, null).getTriDES(0, 21, 0, null, DATA, 8));
			}
		} finally {
			settings.setProperty("jmj.sjl06.packLength", "false");
			settings.remove("jmj.sjl06.packHeader");
		}
	}

	@Test
	public void zoneKeysAreExportedAndImportedAboveIndex20() {
		// exportZMK(21) is expected to return MK encrypted under the key given in jmjdevice.lmk.
		assertArrayEquals(TriDes.encrypt(StringUtil.hexStrToBytes(MagicFactory.getProperty("jmjdevice.lmk")), MK), jmj.exportZMK(21));
		PosWorkKeyService keys = MagicFactory.getService(PosWorkKeyService.class);
		String exported = keys.exportKey(21);
		// After the exported key is imported at index 25, the key named IMPORTED gives the same
		// result as MK. After it is imported at 20, using the key named LOW fails with code 12.
		keys.importKey2jmj(25, exported);
		assertArrayEquals(jmj.getTriDES("MK", DATA), jmj.getTriDES("IMPORTED", DATA));
		keys.importKey2jmj(20, exported);
		try {
			jmj.getTriDES("LOW", DATA);
			fail();
		} catch (JmjException e) {
			assertEquals("JmjException[code=12][invalid bank root-key index]", e.toString());
		}
	}
}
