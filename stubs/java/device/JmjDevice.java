/*
 * Stand-in for the encryption machine (HSM) that JmjConnect talks to. This is NOT the real device:
 * it is a small loopback TCP server for development and tests that holds 3DES keys by index and
 * answers the commands JmjConnect builds, computing real DES/3DES results with javax.crypto.
 *
 * Supported commands (layouts as built by JmjConnect): B0 91 (3DES encrypt), B0 83 (DMAC),
 * B0 93 (CMAC), B0 80 (SMAC), B0 8B (get key), B0 61 (distribute key), 05 24 (export ZMK) and
 * 05 25 (import ZMK). Reply bodies are 'A' + payload (05 commands), 'A' + 8 zero bytes + payload
 * (B0 commands) or 'E' + one error code byte.
 */
package device;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JmjDevice {
	private static final String KEY_PREFIX = "jmjdevice.key.";

	private final ServerSocket server;
	private final boolean lengthFramed;
	private final byte[] packHeader;
	private final byte[] lmk;
	private final Map<Integer, byte[]> keys = new ConcurrentHashMap<Integer, byte[]>();
	private final Thread acceptThread;

	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : "deploy/conf/magic.properties";
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		}
		JmjDevice device = start(props);
		System.out.println("JmjDevice (HSM stand-in) listening on 127.0.0.1:" + device.server.getLocalPort());
		device.acceptThread.join();
	}

	/** Binds 127.0.0.1:remote.jmj.port, starts accepting on a daemon thread and returns. */
	public static JmjDevice start(Properties props) throws IOException {
		return new JmjDevice(props);
	}

	private JmjDevice(Properties props) throws IOException {
		lengthFramed = "true".equals(trim(props.getProperty("jmj.sjl06.packLength")));
		String header = props.getProperty("jmj.sjl06.packHeader");
		packHeader = header == null ? null : Arrays.copyOf(header.getBytes("ISO-8859-1"), 4);
		String lmkHex = trim(props.getProperty("jmjdevice.lmk"));
		lmk = lmkHex == null || lmkHex.isEmpty() ? null : hex(lmkHex);
		for (String name : props.stringPropertyNames()) {
			if (name.startsWith(KEY_PREFIX)) {
				int index = Integer.parseInt(name.substring(KEY_PREFIX.length()).trim());
				keys.put(index, hex(trim(props.getProperty(name))));
			}
		}
		int port = Integer.parseInt(trim(props.getProperty("remote.jmj.port")));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptThread = new Thread(this::acceptLoop, "JmjDevice-accept-" + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void acceptLoop() {
		while (true) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(() -> serve(socket), "JmjDevice-conn-" + socket.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	/** Answers commands on one connection until the client closes it (EOF ends the loop). */
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] reply;
				if (lengthFramed) {
					int len = in.readUnsignedShort();
					byte[] frame = new byte[len];
					in.readFully(frame);
					byte[] header = Arrays.copyOf(frame, 4);
					byte[] body;
					if (len < 4 || (packHeader != null && !Arrays.equals(header, packHeader))) {
						body = err(0x60);
					} else {
						try {
							body = execute(new DataInputStream(new ByteArrayInputStream(frame, 4, len - 4)));
						} catch (EOFException e) {
							body = err(0x61);
						}
					}
					reply = new byte[6 + body.length];
					reply[0] = (byte) ((body.length + 4) >> 8);
					reply[1] = (byte) (body.length + 4);
					System.arraycopy(header, 0, reply, 2, 4);
					System.arraycopy(body, 0, reply, 6, body.length);
				} else {
					reply = execute(in);
				}
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// client closed the connection (or went away mid-command)
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads exactly one command from in and returns the reply body. */
	private byte[] execute(DataInputStream in) throws IOException {
		int op = in.readUnsignedShort();
		switch (op) {
		case 0xB091: { // 8 zero, idx(2), ds_time, ds data, len(2), data
			skip(in, 8);
			int idx = in.readUnsignedShort();
			byte[] div = readBlocks(in);
			byte[] data = readData(in);
			byte[] key = keys.get(idx);
			if (key == null) {
				return err(0x0C);
			}
			return b0(des3(diversify(key, div), pad(data, 0), Cipher.ENCRYPT_MODE));
		}
		case 0xB083: { // 8 zero, 00, idx(2), ds_time, ds data, 8 zero, len(2), data
			skip(in, 9);
			int idx = in.readUnsignedShort();
			byte[] div = readBlocks(in);
			skip(in, 8);
			byte[] data = readData(in);
			byte[] key = keys.get(idx);
			if (key == null) {
				return err(0x0C);
			}
			return b0(cbcMac("DESede", expand(diversify(key, div)), new byte[8], data));
		}
		case 0xB093: { // 8 zero, 00, idx(2), 01, ds_time, ds data, 4 random + 4 zero, len(2), data
			skip(in, 9);
			int idx = in.readUnsignedShort();
			skip(in, 1);
			byte[] div = readBlocks(in);
			byte[] iv = new byte[8];
			in.readFully(iv);
			byte[] data = readData(in);
			byte[] key = keys.get(idx);
			if (key == null) {
				return err(0x0C);
			}
			return b0(cbcMac("DESede", expand(diversify(key, div)), iv, data));
		}
		case 0xB080: { // 8 zero, 00, idx(2), ds_time, ds data, 00, 8 session, 8 zero, len(2), data
			skip(in, 9);
			int idx = in.readUnsignedShort();
			byte[] div = readBlocks(in);
			skip(in, 1);
			byte[] session = new byte[8];
			in.readFully(session);
			skip(in, 8);
			byte[] data = readData(in);
			byte[] key = keys.get(idx);
			if (key == null) {
				return err(0x0C);
			}
			byte[] sessionKey = des3(diversify(key, div), session, Cipher.ENCRYPT_MODE);
			return b0(cbcMac("DES", sessionKey, new byte[8], data));
		}
		case 0xB08B:   // 8 zero, transport idx(2), key idx(2)
		case 0xB061: { // as B0 8B, then 8 div bytes
			skip(in, 8);
			byte[] trans = keys.get(in.readUnsignedShort());
			byte[] key = keys.get(in.readUnsignedShort());
			byte[] div = new byte[op == 0xB061 ? 8 : 0];
			in.readFully(div);
			if (trans == null || key == null) {
				return err(0x0C);
			}
			return b0(des3(trans, diversify(key, div), Cipher.ENCRYPT_MODE));
		}
		case 0x0524: { // 00, idx(2)
			skip(in, 1);
			byte[] key = keys.get(in.readUnsignedShort());
			if (lmk == null) {
				return err(0x01);
			}
			if (key == null) {
				return err(0x0C);
			}
			return a05(des3(lmk, key, Cipher.ENCRYPT_MODE));
		}
		case 0x0525: { // 00, idx(2), 16 bytes of key under the lmk
			skip(in, 1);
			int idx = in.readUnsignedShort();
			byte[] enc = new byte[16];
			in.readFully(enc);
			if (lmk == null) {
				return err(0x01);
			}
			byte[] key = des3(lmk, enc, Cipher.DECRYPT_MODE);
			keys.put(idx, key);
			return a05(Arrays.copyOf(des3(key, new byte[8], Cipher.ENCRYPT_MODE), 4));
		}
		default:
			return err(0x0A);
		}
	}

	private static void skip(DataInputStream in, int n) throws IOException {
		in.readFully(new byte[n]);
	}

	private static byte[] readBlocks(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte() * 8];
		in.readFully(b);
		return b;
	}

	private static byte[] readData(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return b;
	}

	/** For each 8-byte block d: key = 3DES(key, d) || 3DES(key, ~d). */
	private static byte[] diversify(byte[] key, byte[] div) {
		for (int off = 0; off < div.length; off += 8) {
			byte[] d = Arrays.copyOfRange(div, off, off + 8);
			byte[] nd = new byte[8];
			for (int i = 0; i < 8; i++) {
				nd[i] = (byte) ~d[i];
			}
			byte[] next = new byte[16];
			System.arraycopy(des3(key, d, Cipher.ENCRYPT_MODE), 0, next, 0, 8);
			System.arraycopy(des3(key, nd, Cipher.ENCRYPT_MODE), 0, next, 8, 8);
			key = next;
		}
		return key;
	}

	/** 3DES-ECB without padding; data must be a multiple of 8 bytes. */
	private static byte[] des3(byte[] key, byte[] data, int mode) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(expand(key), "DESede"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** CBC-MAC: last block of CBC encryption of the zero-padded data (at least one block). */
	private static byte[] cbcMac(String alg, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
			byte[] out = c.doFinal(pad(data, 8));
			return Arrays.copyOfRange(out, out.length - 8, out.length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 16-byte keys become K1K2K1; 24-byte keys are used as they are. */
	private static byte[] expand(byte[] key) {
		if (key.length == 24) {
			return key;
		}
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		return k;
	}

	private static byte[] pad(byte[] data, int min) {
		return Arrays.copyOf(data, Math.max(min, (data.length + 7) / 8 * 8));
	}

	private static byte[] b0(byte[] payload) {
		byte[] body = new byte[9 + payload.length];
		body[0] = 'A';
		System.arraycopy(payload, 0, body, 9, payload.length);
		return body;
	}

	private static byte[] a05(byte[] payload) {
		byte[] body = new byte[1 + payload.length];
		body[0] = 'A';
		System.arraycopy(payload, 0, body, 1, payload.length);
		return body;
	}

	private static byte[] err(int code) {
		return new byte[] { 'E', (byte) code };
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}
}
