package com.gd.si.gateway;

import static org.junit.Assert.assertEquals;

import com.gd.si.HostSupport;
import com.gd.si.http.HttpServiceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** The HTTP partner gateway on web path /gateway. */
public class GatewayHandleServiceTest extends HostSupport {

	/** The children of an element of the answer, by name. */
	@SuppressWarnings("unchecked")
	static Map<String, String> children(Element element) {
		// A null element, such as a missing response child, gives an empty map instead of failing.
		// A repeated child name keeps only the last text.
		Map<String, String> result = new HashMap<String, String>();
		if (element != null) {
			for (Element child : (List<Element>) element.elements()) {
				result.put(child.getName(), child.getTextTrim());
			}
		}
		return result;
	}

	static Element post(String path, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Failed checks come back as an XML answer with is_success "F", so HTTP 200 is expected on
		// every call, not only on success.
		assertEquals(200, HttpServiceUtils.post("http://127.0.0.1:8080" + path, params, "UTF-8", body));
		return DocumentHelper.parseText(body.toString()).getRootElement();
	}

	static Map<String, String> request(String partner, String service, String signKey, String signType) {
		Map<String, String> request = new HashMap<String, String>();
		request.put("partner", partner);
		request.put("service", service);
		request.put("version", "2.1");
		request.put("input_charset", "UTF-8");
		request.put("order_id", "A1001");
		request.put("amount", "250");
		request.put("sign_type", signType);
		// The signature is computed after every other field is in the map and before the sign
		// entry itself is added.
		request.put("sign", Utils.calcSign(request, signKey, signType));
		return request;
	}

	static String error(Map<String, String> request) throws Exception {
		Map<String, String> answer = children(post("/gateway", request));
		assertEquals("F", answer.get("is_success"));
		return answer.get("error_msg");
	}

	static Map<String, String> resigned(Map<String, String> request, String key, String value) {
		request.put(key, value);
		// Because the same map is changed and returned, nested calls pile their edits onto one
		// request. The key and type are fixed at k1 and MD5 whatever sign_type holds.
		request.put("sign", Utils.calcSign(request, "k1SignKey", "MD5"));
		return request;
	}

	@Test
	public void signedRequestIsDispatchedAndAnsweredSigned() throws Exception {
		// Both digest types must dispatch to the same handler and sign the answer with the type
		// the request used.
		for (String signType : new String[] { "MD5", "SHA1" }) {
			Element data = post("/gateway", request("100000000000001", "pay", "k1SignKey", signType));
			Map<String, String> answer = children(data);
			assertEquals("T", answer.get("is_success"));
			Map<String, String> response = children(data.element("response"));
			assertEquals("paid", response.get("status"));
			assertEquals("250", response.get("amount"));
			// The answer's sign covers only the children of the response element, signed with the
			// partner's key and the request's sign type.
			assertEquals(Utils.calcSign(response, "k1SignKey", signType), answer.get("sign"));
		}
	}

	@Test
	public void eachFailingCheckHasItsMessageInOrder() throws Exception {
		// Each following line clears one more check, so the expected message shows the order in
		// which the gateway checks fields.
		assertEquals("ILLEGAL_PARTNER", error(request("999", "pay", "k1SignKey", "MD5")));
		// Partner 3 signs correctly with its own key but is refused on its client address.
		assertEquals("ILLEGAL_CLIENT_IP", error(request("100000000000003", "pay", "k3SignKey", "MD5")));
		Map<String, String> request = request("100000000000001", "pay", "k1SignKey", "MD5");
		request.put("input_charset", "GBK");
		request.put("version", "1.0");
		// Version and charset are both wrong and the sign is now stale, yet version is reported,
		// so version is checked before charset and before the signature.
		assertEquals("ILLEGAL_VERSION", error(request));
		assertEquals("ILLEGAL_CHARSET", error(resigned(request, "version", "2.1")));
		// With charset fixed, a sign_type of RSA is refused even though the request was signed
		// with MD5.
		assertEquals("ILLEGAL_SIGN_TYPE", error(resigned(resigned(request, "input_charset", "UTF-8"), "sign_type", "RSA")));
		assertEquals("ILLEGAL_SERVICE", error(resigned(resigned(request, "sign_type", "MD5"), "service", "none")));
		// Partner 2 passes the earlier checks but may not call pay.
		assertEquals("PERMISSION_DENIED", error(request("100000000000002", "pay", "k2SignKey", "MD5")));
		// An empty amount is reported with the field name and a validation message instead of a
		// code.
		assertEquals("amount 不能为空。", error(resigned(resigned(request, "service", "pay"), "amount", "")));
		// A non-numeric amount such as 12a gets the field's description as the message.
		assertEquals("amount:金额(分)", error(resigned(request, "amount", "12a")));
		// Changing the amount without signing again leaves every field valid, so the signature
		// check is the one that fails, which puts it after field validation.
		request.put("amount", "13");
		assertEquals("ILLEGAL_SIGN", error(request));
	}

	@Test
	public void editedConfigIsPickedUpWithoutRestart() throws Exception {
		File file = new File("deploy/conf/gateway.xml");
		String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		try {
			Files.write(file.toPath(), original.replace("serviceType=\"query\"", "serviceType=\"lookup\"")
					.getBytes(StandardCharsets.UTF_8));
			// Moving the modification time 2 s forward makes the edit visible to a reload that
			// compares timestamps, even if the write lands within the file's old time resolution.
			file.setLastModified(file.lastModified() + 2000);
			// After the edit, query is no longer a known service and lookup is.
			assertEquals("ILLEGAL_SERVICE", error(request("100000000000001", "query", "k1SignKey", "MD5")));
			assertEquals("T", children(post("/gateway", request("100000000000001", "lookup", "k1SignKey", "MD5")))
					.get("is_success"));
		} finally {
			Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
			// The restoring write sets the time to now, which can still be earlier than the
			// earlier +2000 value. Adding 4000 makes it newer, so the original config is loaded
			// again.
			file.setLastModified(file.lastModified() + 4000);
		}
	}
}
