// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Connections to one remote server: a pool of poolSize connections, or a new connection for each
 * call when poolSize is 0.
 */
public class RmiConnectFactory extends BasePoolableObjectFactory {

	protected GenericObjectPool pool;

	protected RemoteDef remoteDef;

	private final ConnectCreator creator;

	public RmiConnectFactory(RemoteDef remoteDef, ConnectCreator creator) {
		this.remoteDef = remoteDef;
		this.creator = creator;
	}

	protected GenericObjectPool createPool(RemoteDef remoteDef) {
		GenericObjectPool pool = new GenericObjectPool(this);
		pool.setMaxActive(remoteDef.getPoolSize());
		pool.setMaxIdle(remoteDef.getPoolSize());
		pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		pool.setMaxWait(remoteDef.getTimeout());
		return pool;
	}

	/** Opens the pool's connections now, so a server that is down is found at once. */
	public synchronized void bootstrap() {
		if (remoteDef.getPoolSize() <= 0) {
			return;
		}
		if (pool == null) {
			pool = createPool(remoteDef);
		}
		try {
			while (pool.getNumIdle() + pool.getNumActive() < remoteDef.getPoolSize()) {
				pool.addObject();
			}
		} catch (Exception e) {
			throw new com.gd.magic.MagicException("cannot connect to " + remoteDef.getName(), e);
		}
	}

	public Object getConnect() throws Exception {
		synchronized (this) {
			if (pool == null && remoteDef.getPoolSize() > 0) {
				pool = createPool(remoteDef);
			}
		}
		return pool == null ? makeObject() : pool.borrowObject();
	}

	public void closeConnect(Object connect) throws Exception {
		if (pool == null) {
			destroyObject(connect);
		} else if (((SocketConnect) connect).isInvalid()) {
			pool.invalidateObject(connect);
		} else {
			pool.returnObject(connect);
		}
	}

	@Override
	public Object makeObject() throws Exception {
		RemoteServerDef rsd = remoteDef.getServerDef();
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(rsd.getIp(), rsd.getPort()), remoteDef.getTimeout());
		socket.setSoTimeout(remoteDef.getTimeout());
		return creator.createConnect(socket, rsd);
	}

	@Override
	public void destroyObject(Object obj) throws Exception {
		((SocketConnect) obj).close();
	}

	@Override
	public boolean validateObject(Object obj) {
		return !((SocketConnect) obj).isInvalid();
	}
}
