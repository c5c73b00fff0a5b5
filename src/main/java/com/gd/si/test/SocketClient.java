/*
 * Test thread that connects to the gateway and, five times at one-second intervals, writes two
 * zero bytes, reads at most two bytes and prints what came back in hex. It stops early when the
 * server closes the connection, and closes the socket in every case.
 */
package com.gd.si.test;

import com.gd.magic.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 测试连接：向网关发送心跳报文并打印返回的内容，保持连接一段时间。
 */
public class SocketClient extends Thread {

	private String host;

	private int port;

	public SocketClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void run() {
		Socket socket = null;
		try {
			socket = new Socket(host, port);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[2];
			for (int i = 0; i < 5; i++) {
				out.write(new byte[2]);
				out.flush();
				// May return a single byte, so only len bytes are printed.
				int len = in.read(buf);
				if (len < 0) {
					System.out.println(getName() + " closed by server");
					return;
				}
				System.out.println(getName() + " received " + StringUtil.bytesToHexStr(buf, 0, len));
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			System.out.println(getName() + " error " + e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
