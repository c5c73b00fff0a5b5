// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

/** The address of a remote server. */
public class RemoteServerDef {

	private final String ip;

	private final int port;

	public RemoteServerDef(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
