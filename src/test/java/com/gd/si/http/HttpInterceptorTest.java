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
			TreeMap<String, String> params = new TreeMap<String, String>();
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			String sign = params.remove("sign");
			assertEquals("md5", params.remove("signMethod"));
			String answer = DigestUtils.md5Hex(HttpServiceUtils.getUrlStr(params, true, null) + "p100SignKey").equals(sign)
					? params.get("service_type") + " " + Des.decrypt("0123456789abcdef",
							StringUtil.hexStrToBytes(params.get("request_json"))).trim()
					: "bad sign";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		partner.start();
		try {
			String answer = (String) MagicFactory.getProxy(PartnerClient.class).orderInfo("B2002");
			assertTrue(answer, answer.startsWith("ORDER_INFO {"));
			assertTrue(answer, answer.contains("\"order_id\":\"B2002\""));
			assertTrue(answer, answer.contains("\"status\":\"unknown\""));
		} finally {
			partner.stop(0);
		}
	}

	@Test
	public void actionWithoutServiceTypeIsRefused() throws Throwable {
		try {
			new HttpInterceptor("http://127.0.0.1:9006/partner", "P100").intercept(Runnable.class.getMethod("run"),
					new Object[0], null);
			fail();
		} catch (MagicException e) {
			assertEquals("runnable_run 没有对应的  serviceType", e.getMessage());
		}
	}
}
