// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

import java.net.Socket;

/** Makes the connection object for a newly opened socket. */
public class ConnectCreator {

	public SocketConnect createConnect(Socket socket, RemoteServerDef rsd) {
		return new RmiConnect(socket, rsd);
	}
}
