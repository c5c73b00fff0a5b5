/*
 * Makes a GatewayConnect for each accepted socket, passing on the protocol definition that
 * GWConnectFactory sets before use; a null protocol makes construction throw NullPointerException.
 */
package com.gd.si.gw.socket;

import com.gd.magic.rmi.ConnectCreator;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.rmi.SocketConnect;
import com.gd.si.gw.gw8583.GWProtocolDef;

import java.net.Socket;

public class GWConnectCreator extends ConnectCreator {
	
	private GWProtocolDef protocol;

	public SocketConnect createConnect(Socket socket, RemoteServerDef rsd) {
		return new GatewayConnect(socket, rsd, protocol);
	}

	public GWProtocolDef getProtocol() {
	
		return protocol;
	}
	
	public void setProtocol(GWProtocolDef protocol) {
	
		this.protocol = protocol;
	}
	
	
}
