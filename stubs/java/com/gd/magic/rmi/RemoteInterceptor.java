// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

import com.gd.magic.kernel.ServiceInterceptor;

/** An interceptor that answers calls over connections to the server of its remote def. */
public abstract class RemoteInterceptor extends ServiceInterceptor {

	private RmiConnectFactory connectFactory;

	public void setRemoteDef(RemoteDef remoteDef) {
		connectFactory = new RmiConnectFactory(remoteDef, new ConnectCreator());
	}

	protected Object getConnect() throws Exception {
		return connectFactory.getConnect();
	}

	protected void closeConnect(Object connect) throws Exception {
		connectFactory.closeConnect(connect);
	}
}
