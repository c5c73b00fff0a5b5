/*
 * Starts a loopback HttpServer on port 9006 that echoes each posted body. PartnerClient.orderInfo,
 * called through the proxy, therefore returns exactly what the interceptor sent. The body is split
 * into form pairs and sorted in a TreeMap. The signature is recomputed as the MD5 hex of getUrlStr
 * over the other parameters plus the partner key. request_json is DES-decrypted from hex and
 * checked for the order id and status.
 */
package com.gd.si.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.Des;
import com.gd.magic.util.StringUtil;
import com.gd.si.HostSupport;
import com.sun.net.httpserver.HttpServer;

import demo.PartnerClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/** A proxied service whose results go to partner P100, a loopback HTTP server on port 9006. */
public class HttpInterceptorTest extends HostSupport {

	@Test
	public void resultIsEncryptedSignedAndPostedToThePartner() throws Exception {
		HttpServer partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 9006), 0);
		partner.createContext("/partner", exchange -> {
			// The \A delimiter makes Scanner return the whole body as one token.
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// A length of 0 makes HttpServer send the echoed body chunked.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		});
		partner.start();
		String received;
		try {
			received = (String) MagicFactory.getProxy(PartnerClient.class).orderInfo("B2002");
		} finally {
			// Stopping with a zero delay in finally frees port 9006 even if the call throws.
			partner.stop(0);
		}
		TreeMap<String, String> params = new TreeMap<String, String>();
		for (String pair : received.split("&")) {
			// A limit of 2 keeps any '=' inside the value, which is then URL-decoded.
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		// sign and signMethod are removed first, so the digest covers only the remaining
		// parameters, in key order.
		String sign = params.remove("sign");
		assertEquals("md5", params.remove("signMethod"));
		assertEquals(DigestUtils.md5Hex(HttpServiceUtils.getUrlStr(params, true, null) + "p100SignKey"), sign);
		assertEquals("ORDER_INFO", params.get("service_type"));
		// trim drops characters at or below space around the decrypted text before the JSON is
		// inspected.
		String json = Des.decrypt("0123456789abcdef", StringUtil.hexStrToBytes(params.get("request_json"))).trim();
		assertTrue(json, json.contains("\"order_id\":\"B2002\""));
		assertTrue(json, json.contains("\"status\":\"unknown\""));
	}

	@Test
	public void actionWithoutServiceTypeIsRefused() throws Throwable {
		try {
			// Runnable.run has no serviceType mapping. The interceptor names the action
			// runnable_run in its refusal.
			new HttpInterceptor("http://127.0.0.1:9006/partner", "P100").intercept(Runnable.class.getMethod("run"),
					new Object[0], null);
			fail();
		} catch (MagicException e) {
			assertEquals("runnable_run 没有对应的  serviceType", e.getMessage());
		}
	}
}
