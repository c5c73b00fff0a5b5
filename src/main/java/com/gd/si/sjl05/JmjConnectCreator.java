/*
 * Makes the connection factory hand out a new JmjConnect for each socket it is given.
 */
package com.gd.si.sjl05;

import com.gd.magic.rmi.ConnectCreator;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.rmi.SocketConnect;

import java.net.Socket;

public class JmjConnectCreator extends ConnectCreator {

	public SocketConnect createConnect(Socket socket,RemoteServerDef rsd) {		
		return new JmjConnect(socket,rsd);
	}

}
