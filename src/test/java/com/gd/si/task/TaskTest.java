/*
 * Drives NoticeUtil and QueryUtil end to end. Work is queued with a delay in seconds, and when it
 * is due, the named TaskDemoService callback writes its outcome into the service's shared results
 * map, keyed by trade id or query id. The tests wait on that map through await. One test runs a
 * local HTTP partner that checks the sign of the notice it receives.
 */
package com.gd.si.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.si.HostSupport;
import com.gd.si.gateway.Utils;
import com.sun.net.httpserver.HttpServer;

import demo.TaskDemoService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

/** Delayed notices (NoticeUtil) and queries (QueryUtil), calling back TaskDemoService. */
public class TaskTest extends HostSupport {

	Map<Object, Object> results = MagicFactory.getService(TaskDemoService.class).results;

	/**
	 * Polls up to 100 times at 100 ms, so about ten seconds, and returns null if the key never
	 * appears.
	 */
	Object await(Object key) throws InterruptedException {
		for (int i = 0; i < 100 && !results.containsKey(key); i++) {
			Thread.sleep(100);
		}
		return results.get(key);
	}

	@Test
	public void partnerIsNotifiedAfterTheDelayAndTheCallbackGetsItsAnswer() throws Exception {
		HttpServer partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The partner splits the form body into decoded fields and recomputes the sign over them
		// with k1SignKey and the sign_type it received. It answers "ok" with the orderId, id and
		// memo only when that sign equals the one sent.
		partner.createContext("/notify", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			// The \A delimiter makes Scanner return the whole body as one token.
			for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			byte[] answer = (Utils.calcSign(params, "k1SignKey", params.get("sign_type")).equals(params.get("sign"))
					? "ok " + params.get("orderId") + " " + params.get("id") + " " + params.get("memo") : "bad sign").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		partner.start();
		try {
			NoticeUtil notice = new NoticeUtil("taskDemoService_notified");
			notice.startNotice();
			Map<String, Object> trade = new HashMap<String, Object>();
			trade.put("id", 9001L);
			trade.put("orderId", "A9001");
			// The memo holds a quote and a space, so the expected answer shows it survives
			// encoding and decoding intact.
			trade.put("memo", "5\" disk");
			notice.addNoticeTradeInfo(trade, "http://127.0.0.1:" + partner.getAddress().getPort() + "/notify",
					"100000000000001", 1);
			Thread.sleep(300);
			// After 300 ms the one-second delay has not passed, so nothing is recorded yet. The
			// awaited result starts with the partner's HTTP status, 200.
			assertNull(results.get(9001L));
			assertEquals("200 ok A9001 9001 5\" disk", await(9001L));
		} finally {
			partner.stop(0);
		}

		NoticeUtil remind = new NoticeUtil("taskDemoService_remind");
		remind.startNotice();
		remind.addNoticeTradeId(9002L, 1);
		assertEquals("remind", await(9002L));
	}

	@Test
	public void delayedQueryResultGoesToTheAfterAction() throws Exception {
		QueryUtil query = new QueryUtil("taskDemoService_bankQuery", "taskDemoService_queried");
		query.startQuery();
		query.addTask(1, "package", "M01", "Q3003");
		// The after action stores the query outcome under the query id, "Q3003", as the merchant
		// id joined to "unknown".
		assertEquals("M01:unknown", await("Q3003"));
	}

	@Test
	public void anEntryDueEarlierIsNotHeldBehindOneQueuedBeforeIt() throws Exception {
		NoticeUtil remind = new NoticeUtil("taskDemoService_remind");
		NoticeUtil notice = new NoticeUtil("taskDemoService_notified");
		QueryUtil query = new QueryUtil("taskDemoService_bankQuery", "taskDemoService_queried");
		remind.startNotice();
		notice.startNotice();
		query.startQuery();
		// Each queue gets delays of 3, 6 and 4 seconds in that order. After 5 seconds, the
		// 4-second entry must have run even though the 6-second one was queued before it, and the
		// 6-second entry must not have run yet.
		int[] delays = { 3, 6, 4 };
		for (int i = 0; i < delays.length; i++) {
			remind.addNoticeTradeId(9100L + i, delays[i]);
			Map<String, Object> trade = new HashMap<String, Object>();
			trade.put("id", 9200L + i);
			notice.addNoticeTradeInfo(trade, "http://127.0.0.1:8080/gateway", "100000000000001", delays[i]);
			query.addTask(delays[i], "package", "M01", "Q930" + i);
		}
		Thread.sleep(5000);
		for (Object key : new Object[] { 9102L, 9202L, "Q9302" }) {
			assertTrue(key.toString(), results.containsKey(key));
		}
		for (Object key : new Object[] { 9101L, 9201L, "Q9301" }) {
			assertFalse(key.toString(), results.containsKey(key));
		}
	}
}
