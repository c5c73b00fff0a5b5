/*
 * Exercises the YH bank server on port 9004 and the plain-string server on port 9005. The bank
 * server is reached both through the YhClient proxy and with a hand-built frame. A raw frame is a
 * 5-digit zero-padded length, a 16-character MAC field and the XML, where the length counts the
 * MAC field plus the body. The set helper flips private boolean flags so that one exchange runs
 * without MAC checking or MAC use, and each is set back to true in finally.
 */
package com.gd.si.yhb;

import static org.junit.Assert.assertEquals;

import com.gd.magic.MagicFactory;
import com.gd.si.HostSupport;

import demo.YhClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The YH bank server on port 9004 and its client, the plain-string server on port 9005. */
public class YHTest extends HostSupport {

	static final String REQUEST = "<request><tradeCode>1001</tradeCode><account>62220001</account></request>";

	static final String ANSWER = "<response><tradeCode>1001</tradeCode><account>62220001</account><retCode>00</retCode></response>";

	/**
	 * A null target sets a static field. The field must be declared on type itself, since
	 * getDeclaredField does not search superclasses.
	 */
	static void set(Object target, Class<?> type, String name, boolean value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.setBoolean(target, value);
	}

	@Test
	public void macProtectedExchangeAndWrongMac() throws Exception {
		assertEquals(ANSWER, MagicFactory.getProxy(YhClient.class).send(REQUEST));

		// REQUEST is 73 characters, so the length is 16 + 73 = 89, written "00089".
		byte[] frame = (String.format("%05d", 16 + REQUEST.length()) + "0000000000000000" + REQUEST).getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("127.0.0.1", 9004)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(frame);
			// With MAC checking on, the server closes the connection on this frame without
			// replying, so the first read returns -1.
			assertEquals(-1, socket.getInputStream().read());
		}
		set(null, YHUtil.class, "verifyMac", false);
		try (Socket socket = new Socket("127.0.0.1", 9004)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(frame);
			// With verifyMac off, the same frame is answered, and receivePackage reads the framed
			// reply back to the bare XML.
			assertEquals(ANSWER, YHUtil.receivePackage(new DataInputStream(socket.getInputStream()), true));
		} finally {
			set(null, YHUtil.class, "verifyMac", true);
		}
	}

	@Test
	public void exchangeWithoutMac() throws Throwable {
		YHService server = MagicFactory.getService(YHService.class);
		// The interceptor is built directly instead of through getProxy, so useMac can be cleared
		// on this instance alone. Only the server's flag needs restoring, since this client is not
		// kept after the test.
		YHRemoteInterceptor client = new YHRemoteInterceptor();
		client.setRemoteDef(MagicFactory.getRemoteDefs().get("yh"));
		set(client, YHRemoteInterceptor.class, "useMac", false);
		set(server, YHService.class, "useMac", false);
		try {
			assertEquals(ANSWER, client.intercept(YhClient.class.getMethod("send", String.class), new Object[] { REQUEST }, null));
		} finally {
			set(server, YHService.class, "useMac", true);
		}
	}

	@Test
	public void plainStringIsAnsweredInTheConfiguredCharset() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9005)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write("查询 62220001".getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
			InputStream in = socket.getInputStream();
			byte[] answer = new byte[256];
			int len = 0;
			// Reads until the server closes the stream or the 256-byte buffer fills, when read
			// returns 0. The expected reply is the sent text with "received:" in front.
			for (int n; (n = in.read(answer, len, answer.length - len)) > 0;) {
				len += n;
			}
			assertEquals("received:查询 62220001", new String(answer, 0, len, StandardCharsets.UTF_8));
		}
	}
}
