/*
 * Tests the pooled link to the bank remote that startup opens, as GWBootStrapService.getConnInfo
 * reports it. forwardToBank sends a field map keyed by field number, with -3 holding the message
 * type, and returns the bank's fields. bank registers extra one-connection remotes aimed at local
 * ports that never answer or have nothing listening. queueTransfer puts a 0220 TransferRequest on
 * POSQueueMgnt that writes its reply into a byte stream. answerOf polls that stream, decodes it
 * with the gateway protocol, expects message type 0230 and returns field 39.
 */
package com.gd.si.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.si.HostSupport;
import com.gd.si.gw.gw8583.GW8583Config;
import com.gd.si.gw.gw8583.GW8583Util;
import com.gd.si.gw.gw8583.GWProtocolDef;
import com.gd.si.gw.socket.GWBootStrapService;
import com.gd.si.gw.socket.GatewayConnect;
import com.gd.si.gw.socket.RemoteConnectFactoryMgnt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** The gateway's pooled link to the bank's server, opened by the startup action. */
public class BankLinkTest extends HostSupport {

	static Map<Integer, String> payment() {
		Map<Integer, String> request = new HashMap<Integer, String>();
		request.put(-3, "0100");
		request.put(2, "6222000011115555");
		request.put(4, "700");
		return request;
	}

	@Test
	public void startupOpensThePoolWhoseConnectionsForwardAndHeartbeat() throws Exception {
		String info = MagicFactory.getService(GWBootStrapService.class).getConnInfo("bank");
		// A pool size of 2 with a 10000 ms timeout and 2 open connections. The exact text, spaces
		// included, is compared.
		assertEquals(" name:bank,pooSize:2,timeout:10000,conn:2 ", info);

		Map<Integer, String> answer = POSQueueMgnt.getInstance().forwardToBank("bank", payment());
		assertEquals("00", answer.get(39));
		// The amount 700 comes back padded to 12 digits as 000000000700.
		assertEquals("000000000700", answer.get(4));
		assertTrue(answer.get(37).matches("\\d{12}"));

		// The borrowed connection is handed back through closeConnect in the finally block, even
		// when an assertion fails.
		GatewayConnect connect = (GatewayConnect) RemoteConnectFactoryMgnt.getInstance("bank").getConnect();
		try {
			long before = connect.getLastAccessed();
			// Sleeping 5 ms lets the millisecond lastAccessed value strictly increase after the
			// heartbeat.
			Thread.sleep(5);
			connect.heartBeat();
			assertTrue(connect.getLastAccessed() > before);
			assertTrue(connect.isHealthy());
		} finally {
			RemoteConnectFactoryMgnt.getInstance("bank").closeConnect(connect);
		}
	}

	@Test
	public void aConnectionKeepsItsOwnProtocolsHeartbeat() throws Exception {
		GWProtocolDef longBeat = new GWProtocolDef();
		longBeat.setHeartBitStr("00000000");
		try (ServerSocket peer = new ServerSocket(0); Socket mine = new Socket("127.0.0.1", peer.getLocalPort());
				Socket theirs = peer.accept(); Socket other = new Socket("127.0.0.1", peer.getLocalPort())) {
			RemoteServerDef rsd = new RemoteServerDef("127.0.0.1", peer.getLocalPort());
			GatewayConnect connect = new GatewayConnect(mine, rsd,
					GW8583Config.getInstance().getProtocol("conf/gw/banklink.xml"));
			// A second connection with a different heartbeat string opens after the first. It must
			// not change what the first connection sends.
			new GatewayConnect(other, rsd, longBeat);
			// Two bytes are placed on the first connection's input before its heartbeat, so data
			// is there if the heartbeat reads a reply.
			theirs.getOutputStream().write(new byte[2]);
			connect.heartBeat();
			// Closing the output ends the peer's stream, so the counting loop stops at -1.
			mine.shutdownOutput();
			InputStream in = theirs.getInputStream();
			int received = 0;
			while (in.read() >= 0) {
				received++;
			}
			// Exactly 2 bytes arrive, the heartbeat defined by banklink.xml.
			assertEquals(2, received);
		}
	}

	@Test
	public void queuedTransferWithoutBankAnswerGetsAnErrorCode() throws Exception {
		try (ServerSocket silent = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
			int closedPort = closed.getLocalPort();
			// Closing the second server frees a port with nothing listening, so connecting to it
			// fails at once.
			closed.close();
			// A bank that accepts but never answers yields 92, and one that cannot be reached
			// yields 96.
			assertEquals("92", answerOf(queueTransfer(bank("silentbank", silent.getLocalPort()))));
			assertEquals("96", answerOf(queueTransfer(bank("deadbank", closedPort))));
		}
	}

	@Test
	public void transfersBeyondTheForwardThreadsAreAnswered() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			String remoteName = bank("busybank", silent.getLocalPort());
			List<ByteArrayOutputStream> outs = new ArrayList<ByteArrayOutputStream>();
			// Twelve transfers are queued against a one-connection bank that never answers. Every
			// one must still get an answer code starting with 9.
			for (int i = 0; i < 12; i++) {
				outs.add(queueTransfer(remoteName));
			}
			for (ByteArrayOutputStream out : outs) {
				assertTrue(answerOf(out).startsWith("9"));
			}
		}
	}

	static String bank(String name, int port) {
		Properties settings = new Properties();
		settings.setProperty("host", "127.0.0.1");
		settings.setProperty("port", String.valueOf(port));
		// One connection and a 1000 ms timeout keep the silent-bank cases short.
		settings.setProperty("poolSize", "1");
		settings.setProperty("timeout", "1000");
		settings.setProperty("protocol", "conf/gw/banklink.xml");
		MagicFactory.getRemoteDefs().put(name, new RemoteDef(name, settings));
		return name;
	}

	static ByteArrayOutputStream queueTransfer(String remoteName) {
		GWProtocolDef protocol = GW8583Config.getInstance().getProtocol("conf/gw/gateway.xml");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransferRequest request = new TransferRequest(remoteName, payment());
		request.setProtocol(protocol);
		request.setHandlerDef(protocol.getHandlers().get("0220"));
		request.setOut(out);
		POSQueueMgnt.getInstance().addRequest(request);
		return out;
	}

	static String answerOf(ByteArrayOutputStream out) throws Exception {
		GWProtocolDef protocol = GW8583Config.getInstance().getProtocol("conf/gw/gateway.xml");
		// Polls every 100 ms, up to 100 times (about 10 s), for the queue to write a reply, then
		// decodes whatever is there.
		for (int i = 0; i < 100 && out.size() == 0; i++) {
			Thread.sleep(100);
		}
		Map<Integer, String> answer = new HashMap<Integer, String>();
		GW8583Util.receive8583(protocol, new DataInputStream(new ByteArrayInputStream(out.toByteArray())), answer, null);
		assertEquals("0230", answer.get(-3));
		return answer.get(39);
	}
}
