package com.gd.si;

import com.gd.magic.MagicServer;

import device.JmjDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;

/**
 * Makes the PKCS12 signing keys, starts the encryption machine stand-in, then the host on deploy/,
 * once for all tests, as start.sh does.
 */
public abstract class HostSupport {

	/**
	 * A static flag plus the synchronized method give all test classes one start.
	 */
	private static boolean started;

	@BeforeClass
	public static synchronized void startHost() throws Exception {
		if (!started) {
			// Made only when missing; waitFor ensures the file exists before the host reads it.
			// Alias eai is the key id the tests sign with.
			if (!new File("deploy/conf/pki.p12").exists()) {
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "eai",
						"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=eai", "-storetype", "PKCS12", "-keystore",
						"deploy/conf/pki.p12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
			}
			Properties props = new Properties();
			try (InputStream in = new FileInputStream("deploy/conf/magic.properties")) {
				props.load(in);
			}
			JmjDevice.start(props);
			MagicServer.start();
			// Set last, so a failed start is retried by the next test class.
			started = true;
		}
	}
}
