/*
 * Holds a connection's numeric id and its session; CacheHandle stores one as each cache entry's
 * value.
 */
package com.gd.si.gw.gw8583;

import org.apache.mina.common.IoSession;

public class ClientConnect {
	
	Integer id;
	IoSession session;
	
	public ClientConnect(Integer id, IoSession session) {
		this.id = id;
		this.session = session;
	}

	public Integer getId() {
		return id;
	}

	public IoSession getSession() {
		return session;
	}
}
