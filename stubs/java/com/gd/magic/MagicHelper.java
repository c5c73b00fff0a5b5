// Stand-in for the host framework's (com.gd.magic) class, written from the project's callers.
package com.gd.magic;

/** Per-thread state of the call being served: the caller's IP and its session. */
public class MagicHelper {

	private final ThreadLocal<String> loginIP = new ThreadLocal<String>();

	private final ThreadLocal<Object> session = new ThreadLocal<Object>();

	public void setLoginIP(String ip) {
		loginIP.set(ip);
	}

	public void setSession(Object value) {
		session.set(value);
	}

	public String getProperty(String name) {
		return MagicFactory.getProperty(name);
	}
}
