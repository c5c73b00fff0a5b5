/*
 * Logs in through /gateway to get a token and an access key, then calls /mobile with requests
 * carrying that token and signed with that key. request signs the map with MD5 once every other
 * field, including the token, is in place. The test checks a balance answer and its signature,
 * then three failures: a wrong key, a service /mobile does not expose, and an unknown token.
 */
package com.gd.si.gateway;

import static org.junit.Assert.assertEquals;

import com.gd.si.HostSupport;
import com.gd.si.http.HttpServiceUtils;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

/** The mobile gateway on web path /mobile, with a token from the login on /gateway. */
public class GatewayMobileServiceTest extends HostSupport {

	static Map<String, String> request(String service, String token, String accessKey) {
		Map<String, String> request = new HashMap<String, String>();
		request.put("service", service);
		request.put("version", "1.0");
		request.put("input_charset", "UTF-8");
		request.put("account", "acc-1");
		request.put("order_id", "M1");
		request.put("token", token);
		request.put("sign_type", "MD5");
		request.put("sign", Utils.calcSign(request, accessKey, "MD5"));
		return request;
	}

	@Test
	public void tokenAndSignatureReachLevel99Handlers() throws Exception {
		// Login is an ordinary partner request for service login with user_id 7 added and signed
		// again. Its response element carries the token and the access_key.
		Map<String, String> login = GatewayHandleServiceTest.children(GatewayHandleServiceTest.post("/gateway",
				GatewayHandleServiceTest.resigned(GatewayHandleServiceTest.request("100000000000001", "login", "k1SignKey", "MD5"),
						"user_id", "7")).element("response"));
		String token = login.get("token");
		String accessKey = login.get("access_key");

		Element data = GatewayHandleServiceTest.post("/mobile", request("balance", token, accessKey));
		Map<String, String> answer = GatewayHandleServiceTest.children(data);
		assertEquals("T", answer.get("is_success"));
		Map<String, String> response = GatewayHandleServiceTest.children(data.element("response"));
		assertEquals("acc-1", response.get("account"));
		// /mobile signs its answer with the session's access key, not the partner's key.
		assertEquals(Utils.calcSign(response, accessKey, "MD5"), answer.get("sign"));

		assertEquals("ILLEGAL_SIGN", GatewayHandleServiceTest.children(
				GatewayHandleServiceTest.post("/mobile", request("balance", token, "other"))).get("error_msg"));
		// query is a valid /gateway service but is refused on /mobile.
		assertEquals("ILLEGAL_Interface", GatewayHandleServiceTest.children(
				GatewayHandleServiceTest.post("/mobile", request("query", token, accessKey))).get("error_msg"));
		// An unknown token is answered with HTTP status 701 instead of an XML error, so the raw
		// status is compared.
		assertEquals(701, HttpServiceUtils.post("http://127.0.0.1:8080/mobile", request("balance", "tok-x", accessKey),
				"UTF-8", new StringBuilder()));
	}
}
