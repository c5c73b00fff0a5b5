// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** A socket connection with its data streams. */
public class RmiConnect extends SocketConnect {

	protected DataInputStream input;

	protected OutputStream output;

	public RmiConnect(Socket socket, RemoteServerDef rsd) {
		super(socket, rsd);
		try {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = socket.getOutputStream();
		} catch (IOException e) {
			throw new com.gd.magic.MagicException("cannot open streams", e);
		}
	}

	public DataInputStream getInput() {
		return input;
	}

	public OutputStream getOutput() {
		return output;
	}
}
