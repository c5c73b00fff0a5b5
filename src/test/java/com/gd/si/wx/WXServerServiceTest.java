package com.gd.si.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gd.si.HostSupport;
import com.tencent.common.Signature;
import com.tencent.common.XMLParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.junit.Test;

/** The WeChat-style pay endpoint on web path /wx, signing with the agreed key. */
public class WXServerServiceTest extends HostSupport {

	static final String KEY = "YOUR_API_KEY";

	/**
	 * Each entry is written as <name>value</name> inside <xml>, with the value as it stands, with
	 * no escaping or CDATA.
	 */
	static Map<String, Object> post(String action, Map<String, Object> fields) throws Exception {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			xml.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</")
					.append(field.getKey()).append('>');
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/wx/" + action).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter reads the whole response body as one string.
		return XMLParser.getMapFromXML(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * Takes alternating names and values. The sign is computed over the sorted fields and added
	 * last, so any field changed afterwards no longer matches, which the second test relies on
	 * when it changes out_trade_no.
	 */
	static Map<String, Object> signed(String... pairs) {
		Map<String, Object> fields = new TreeMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put(pairs[i], pairs[i + 1]);
		}
		fields.put("sign", Signature.getSign(fields, KEY));
		return fields;
	}

	@Test
	public void everyActionAnswersSignedSuccess() throws Exception {
		String[] actions = { "micropay", "orderquery", "reverse", "refund", "refundquery", "unifiedorder" };
		for (String action : actions) {
			// Every action gets the same fields, including auth_code and total_fee. The reply must
			// echo appid, nonce_str and out_trade_no and carry a valid sign.
			Map<String, Object> answer = post(action, signed("appid", "wx01", "mch_id", "1001", "nonce_str", "n-" + action,
					"out_trade_no", "T100", "auth_code", "13", "total_fee", "1", "body", "goods"));
			assertEquals(action, "SUCCESS", answer.get("return_code"));
			assertEquals("SUCCESS", answer.get("result_code"));
			assertEquals("wx01", answer.get("appid"));
			assertEquals("n-" + action, answer.get("nonce_str"));
			assertEquals("T100", answer.get("out_trade_no"));
			assertTrue(Signature.checkSign(answer, KEY));
		}
	}

	@Test
	public void incompleteOrBadlySignedRequestsFail() throws Exception {
		// With both appid and mch_id absent, the missing appid is reported. The next line shows
		// mch_id is checked once appid is present. The messages are matched exactly.
		Map<String, Object> answer = post("micropay", signed("mch_id", "1001", "out_trade_no", "T1"));
		assertEquals("FAIL", answer.get("return_code"));
		assertEquals("appid 不能是空!", answer.get("return_msg"));
		assertEquals("mch_id 不能是空!", post("micropay", signed("appid", "wx01")).get("return_msg"));
		Map<String, Object> fields = signed("appid", "wx01", "mch_id", "1001", "out_trade_no", "T1");
		fields.put("out_trade_no", "T2");
		assertEquals("签名错误!", post("micropay", fields).get("return_msg"));
	}
}
