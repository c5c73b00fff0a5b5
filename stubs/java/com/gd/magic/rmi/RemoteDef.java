// Stand-in for the host framework's (com.gd.magic.rmi) class, written from the project's callers.
package com.gd.magic.rmi;

import java.util.Properties;

/**
 * A remote connection definition from the settings remote.<name>.host, port, poolSize, timeout,
 * interceptor and service; every other remote.<name>.<key> is one of its properties.
 */
public class RemoteDef {

	private final String name;

	private final RemoteServerDef serverDef;

	private final int poolSize;

	private final int timeout;

	private final String interceptor;

	private final String service;

	private final Properties properties = new Properties();

	public RemoteDef(String name, Properties settings) {
		this.name = name;
		this.serverDef = new RemoteServerDef(settings.getProperty("host"),
				Integer.parseInt(settings.getProperty("port", "0")));
		this.poolSize = Integer.parseInt(settings.getProperty("poolSize", "0"));
		this.timeout = Integer.parseInt(settings.getProperty("timeout", "0"));
		this.interceptor = settings.getProperty("interceptor");
		this.service = settings.getProperty("service");
		for (String key : settings.stringPropertyNames()) {
			if (!key.matches("host|port|poolSize|timeout|interceptor|service")) {
				properties.setProperty(key, settings.getProperty(key));
			}
		}
	}

	public String getName() {
		return name;
	}

	public RemoteServerDef getServerDef() {
		return serverDef;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getInterceptor() {
		return interceptor;
	}

	public String getService() {
		return service;
	}

	public Properties getProperties() {
		return properties;
	}
}
