/*
 * Talks to the POS-facing 8583 gateway on port 8888 over raw sockets. signIn loads gateway.xml
 * once and creates keys for the terminal, whose key id is POS_ID prefixed with seven zeros (15
 * characters). pack encodes a field map with send8583 and no handler. exchange writes the bytes
 * and decodes one reply from the same socket. heartbeat sends two zero bytes and expects them
 * echoed. The session tests also shorten the idle time of CacheHandle.connCache and read the
 * per-IP counter in CacheHandle.clients.
 */
package com.gd.si.gw.gw8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.si.HostSupport;
import com.gd.si.iso8583.PosWorkKeyService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The POS-facing 8583 gateway on port 8888, with the bank's server behind it. */
public class GatewayTest extends HostSupport {

	static final String POS_ID = "20000001";

	static GWProtocolDef protocol;

	@BeforeClass
	public static void signIn() {
		protocol = GW8583Config.getInstance().getProtocol("conf/gw/gateway.xml");
		PosWorkKeyService keys = MagicFactory.getService(PosWorkKeyService.class);
		// An 8-byte main key, then work keys, must exist before messages from this terminal are
		// packed or answered with a MAC.
		keys.genMainKey("0000000" + POS_ID, 8);
		keys.getWorkKey("0000000" + POS_ID);
	}

	static Map<Integer, String> request(String msgId, String amount) {
		Map<Integer, String> request = new HashMap<Integer, String>();
		request.put(-3, msgId);
		request.put(2, "6222000011114444");
		request.put(3, "000000");
		request.put(4, amount);
		request.put(41, POS_ID);
		return request;
	}

	static Map<Integer, String> exchange(Socket socket, byte[] message) throws IOException {
		socket.getOutputStream().write(message);
		Map<Integer, String> response = new HashMap<Integer, String>();
		GW8583Util.receive8583(protocol, new DataInputStream(socket.getInputStream()), response, null);
		return response;
	}

	static byte[] pack(Map<Integer, String> request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GW8583Util.send8583(protocol, null, request, bytes, null);
		return bytes.toByteArray();
	}

	/** Sends the 2-byte heartbeat: true when it is echoed, false when the gateway closed the session. */
	static boolean heartbeat(Socket socket) throws IOException {
		// A 5 s timeout makes a missing echo throw SocketTimeoutException. That exception is not a
		// SocketException, so it fails the test instead of counting as a closed session.
		socket.setSoTimeout(5000);
		byte[] echo = new byte[2];
		try {
			socket.getOutputStream().write(new byte[2]);
			// End of stream means the gateway closed the session. The read may return fewer than 2
			// bytes, but the assertion below expects both to be zero.
			if (socket.getInputStream().read(echo) < 0) {
				return false;
			}
		} catch (SocketException reset) {
			return false;
		}
		assertArrayEquals(new byte[2], echo);
		return true;
	}

	@Test
	public void requestsAreRoutedByMessageIdAndAnswered() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			assertTrue(heartbeat(socket));

			Map<Integer, String> answer = exchange(socket, pack(request("0200", "100")));
			assertEquals("00", answer.get(39));
			assertEquals("000000", answer.get(3));
			// Amount 100 is answered as 000000000100 and the answer carries a MAC in field 64.
			assertEquals("000000000100", answer.get(4));
			assertNotNull(answer.get(64));

			// A zero amount is rejected with code 13 on the same session.
			assertEquals("13", exchange(socket, pack(request("0200", "0"))).get(39));

			answer = exchange(socket, pack(request("0300", "100")));
			// Message type 0300 has no handler for processing code 000000, so the answer is 96 and
			// field 63 names the code.
			assertEquals("96", answer.get(39));
			assertEquals("no protocol : 000000", answer.get(63));

			byte[] message = pack(request("0200", "100"));
			// Flipping the lowest bit of the last byte, which lies in the MAC, makes verification
			// fail and gives code A0.
			message[message.length - 1] ^= 1;
			assertEquals("A0", exchange(socket, message).get(39));
		}
	}

	@Test
	public void messageWithTheExtendedBitmapFlagPassesItsMac() throws Exception {
		File dir = MagicFactory.getDeployFile("work/gw");
		dir.mkdirs();
		// With fieldCount and macField at 136, fields above 128 are in use, so the extended bitmap
		// flag is needed. verify is true, so the receive side checks the MAC.
		write(new File(dir, "wide.xml"), "<gw8583><protocol dataRef=\"work/gw/widetypes.xml\" verify=\"true\""
				+ " fieldCount=\"136\" macField=\"136\"/></gw8583>");
		write(new File(dir, "widetypes.xml"), "<datatypes><field ref=\"4\" type=\"b\" length=\"12\"/>"
				+ "<field ref=\"41\" type=\"s\" length=\"15\"/><field ref=\"136\" type=\"b\" length=\"16\"/></datatypes>");
		GWProtocolDef wide = GW8583Config.getInstance().getProtocol("work/gw/wide.xml");
		Map<Integer, String> request = new HashMap<Integer, String>();
		request.put(-3, "0200");
		request.put(4, "100");
		request.put(41, POS_ID);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GW8583Util.send8583(wide, null, request, bytes, null);
		Map<Integer, String> received = new HashMap<Integer, String>();
		GW8583Util.receive8583(wide, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), received, null);
		// Field 4 is type b of length 12, so 100 reads back as 000000000100 once the MAC has
		// passed.
		assertEquals("000000000100", received.get(4));
	}

	static void write(File file, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void transferIsAnsweredFromTheBank() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			Map<Integer, String> answer = exchange(socket, pack(request("0220", "300")));
			assertEquals("00", answer.get(39));
			// The terminal id in field 41 comes back unchanged from the bank's answer.
			assertEquals(POS_ID, answer.get(41));
			assertEquals("000000", answer.get(3));
			assertEquals("000000000300", answer.get(4));
			assertTrue(answer.get(37).matches("\\d{12}"));
			assertNotNull(answer.get(64));
		}
	}

	@Test
	public void anIpKeepsTenSessionsAndIdleOnesAreClosed() throws Exception {
		waitForSessionsOfOthersToClose();
		List<Socket> sockets = new ArrayList<Socket>();
		try {
			sockets.add(new Socket("127.0.0.1", 8888));
			assertTrue(heartbeat(sockets.get(0)));
			// Ten more sockets make eleven in all. Exactly ten answering heartbeats shows the
			// per-IP limit of ten.
			for (int i = 1; i < 11; i++) {
				sockets.add(new Socket("127.0.0.1", 8888));
			}
			int served = 0;
			for (Socket socket : sockets) {
				served += heartbeat(socket) ? 1 : 0;
			}
			assertEquals(10, served);
		} finally {
			for (Socket socket : sockets) {
				socket.close();
			}
		}

		waitForSessionsOfOthersToClose();
		// An idle time of 1 s and a 2.5 s sleep make the session expire. evictExpiredElements
		// forces the eviction, after which the gateway's side is closed and read returns -1. The
		// finally block puts back 120 s.
		CacheHandle.connCache.getCacheConfiguration().setTimeToIdleSeconds(1);
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			assertTrue(heartbeat(socket));
			Thread.sleep(2500);
			CacheHandle.connCache.evictExpiredElements();
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read());
		} finally {
			CacheHandle.connCache.getCacheConfiguration().setTimeToIdleSeconds(120);
		}
	}

	static void waitForSessionsOfOthersToClose() throws InterruptedException {
		for (int i = 0; i < 100 && CacheHandle.clients.get("127.0.0.1") != null
				&& CacheHandle.clients.get("127.0.0.1").get() > 1; i++) {
			Thread.sleep(100);
		}
	}
}
