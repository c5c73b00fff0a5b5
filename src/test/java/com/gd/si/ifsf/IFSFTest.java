/*
 * Sends XML requests to the IFSF server on port 9003. A Login request through the client proxy
 * gets a response that repeats its RequestType and RequestID with OverallResult Success. A
 * RequestType with no handler gets no answer: the server closes the socket without writing.
 */
package com.gd.si.ifsf;

import static org.junit.Assert.assertEquals;

import com.gd.magic.MagicFactory;
import com.gd.si.HostSupport;

import demo.IfsfClient;

import java.net.Socket;

import org.junit.Test;

/** The IFSF server on port 9003 and its client. */
public class IFSFTest extends HostSupport {

	@Test
	public void clientRequestIsRoutedByItsTypeAndAnswered() {
		String answer = MagicFactory.getProxy(IfsfClient.class).send(
				"<?xml version=\"1.0\"?><ServiceRequest RequestType=\"Login\" RequestID=\"77\"><POSdata/></ServiceRequest>");
		assertEquals("<?xml version=\"1.0\"?><ServiceResponse RequestType=\"Login\" RequestID=\"77\" OverallResult=\"Success\"/>",
				answer);
	}

	@Test
	public void requestTypeWithoutHandlerGetsNoAnswer() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9003)) {
			// The 10 s timeout turns a silent hang into a failure. A read of -1 means the server
			// closed the socket without sending a byte.
			socket.setSoTimeout(10000);
			IFSFUtil.sendPackage("<?xml version=\"1.0\"?><ServiceRequest RequestType=\"Logoff\"/>", socket.getOutputStream());
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
