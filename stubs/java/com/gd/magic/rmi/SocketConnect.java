// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

import java.io.IOException;
import java.net.Socket;

/** One socket connection to a remote server; an invalid one is not handed out again. */
public class SocketConnect {

	protected Socket socket;

	protected RemoteServerDef rsd;

	private boolean invalid;

	public SocketConnect(Socket socket, RemoteServerDef rsd) {
		this.socket = socket;
		this.rsd = rsd;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public boolean isInvalid() {
		return invalid || socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
