package com.gd.si;

import com.gd.magic.MagicServer;

import device.JmjDevice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;

/** Starts the encryption machine stand-in, then the host on deploy/, once for all tests. */
public abstract class HostSupport {

	private static boolean started;

	@BeforeClass
	public static synchronized void startHost() throws Exception {
		if (!started) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream("deploy/conf/magic.properties")) {
				props.load(in);
			}
			JmjDevice.start(props);
			MagicServer.start();
			started = true;
		}
	}
}
