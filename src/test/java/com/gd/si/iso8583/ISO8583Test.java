/*
 * Tests the ISO 8583 server on port 9001 together with the PosClient proxy. protocol is loaded
 * from client.xml per test instance, and JUnit 4 creates a new instance for each test, so the
 * widening in one test does not reach the others. The client signs in, gets a work key block that
 * saveWorkKey accepts, and deposits. A server-side rejection arrives as a MagicException carrying
 * the remote code. Raw sockets cover an unknown processing code and a bad MAC.
 */
package com.gd.si.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.si.HostSupport;

import demo.PosClient;
import demo.PosDemoService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/** The ISO 8583 server on port 9001 and its client, as the host joins them. */
public class ISO8583Test extends HostSupport {

	static final String POS_ID = "10000001";

	ProtocolDef protocol = new ISO8583Config().getProtocol("conf/iso8583/client.xml");

	@Test
	public void clientSignsInAndGetsAnswersWithMac() {
		PosWorkKeyService keys = MagicFactory.getService(PosWorkKeyService.class);
		// A 16-byte main key must exist before sign-in so the server can encrypt the work keys
		// under it.
		keys.genMainKey(POS_ID, 16);
		PosClient client = MagicFactory.getProxy(PosClient.class);

		String workKey = client.signIn(POS_ID);
		// The sign-in block is 80 hex characters for this 16-byte main key.
		assertEquals(80, workKey.length());
		assertTrue(keys.saveWorkKey(POS_ID, workKey));

		PosDemoService.Balance balance = client.deposit(POS_ID, "6222000011112222", 300);
		assertEquals(POS_ID, balance.getPosId());
		assertEquals("6222000011112222", balance.getCardNo());
		assertEquals(300, balance.getBalance());

		try {
			client.deposit(POS_ID, "6222000011112222", 0);
			fail();
		} catch (MagicException e) {
			// The remote code 96 and the server's error text come back inside the exception
			// message.
			assertEquals("remote error(96): amount must be posit", e.getMessage());
		}
	}

	@Test
	public void unknownActionCodeIsAnsweredWithError() throws Exception {
		Map<Integer, String> request = new HashMap<Integer, String>();
		// Only processing code 999999 is sent, and no handler is configured for it.
		request.put(3, "999999");
		try (Socket socket = new Socket("127.0.0.1", 9001)) {
			ISO8583Util.send8583(protocol, null, request, socket.getOutputStream());
			Map<Integer, String> response = new HashMap<Integer, String>();
			ISO8583Util.receive8583(protocol, new DataInputStream(socket.getInputStream()), response);
			assertEquals("96", response.get(39));
			assertEquals("no protocol : 999999", response.get(63));
		}
	}

	@Test
	public void wideBitmapAndLongFieldAreReadAsSent() throws Exception {
		PosWorkKeyService keys = MagicFactory.getService(PosWorkKeyService.class);
		keys.genMainKey("10000003", 8);
		keys.getWorkKey("10000003");
		// Widening to 128 fields with the MAC in field 128, typed like field 64, makes the sender
		// set the extended bitmap.
		protocol.setFieldCount(128);
		protocol.setMacField(128);
		protocol.getDataTypes().put(128, protocol.getDataTypes().get(64));
		Map<Integer, String> request = new HashMap<Integer, String>();
		request.put(3, "210000");
		request.put(41, "10000003");
		// Field 63 is sent 10050 characters long and read back as 9999, so longer values are cut
		// to 9999 characters.
		request.put(63, StringUtils.repeat("x", 10050));
		byte[] sent = ISO8583Util.send8583(protocol, null, request, new ByteArrayOutputStream());
		Map<Integer, String> received = new HashMap<Integer, String>();
		byte[] data = ISO8583Util.receive8583(protocol, new DataInputStream(new ByteArrayInputStream(sent)), received);
		// receive8583 returns the received message without the first two bytes of what was sent.
		assertArrayEquals(Arrays.copyOfRange(sent, 2, sent.length), data);
		assertEquals(StringUtils.repeat("x", 9999), received.get(63));
	}

	@Test
	public void requestWithWrongMacGetsNoAnswer() throws Exception {
		PosWorkKeyService keys = MagicFactory.getService(PosWorkKeyService.class);
		keys.genMainKey("10000002", 8);
		keys.getWorkKey("10000002");
		Map<Integer, String> request = new HashMap<Integer, String>();
		request.put(3, "210000");
		request.put(41, "10000002");
		request.put(2, "6222000011113333");
		request.put(4, "100");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Packing with the 210000 handler produces the MAC that the server checks.
		ISO8583Util.send8583(protocol, protocol.handlers.get("210000"), request, bytes);
		byte[] message = bytes.toByteArray();
		// Flipping the last bit breaks the MAC, and the server then closes without answering, so
		// read returns -1.
		message[message.length - 1] ^= 1;
		try (Socket socket = new Socket("127.0.0.1", 9001)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(message);
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
