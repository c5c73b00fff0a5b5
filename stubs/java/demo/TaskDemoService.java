// Stand-in for a business service of the host application that the delayed notice and query tasks
// (NoticeUtil, QueryUtil) call back by action name; it records what they report.
package demo;

import com.gd.magic.MagicFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskDemoService {

	/** What the tasks reported, by trade id or order number. */
	public final Map<Object, Object> results = new ConcurrentHashMap<Object, Object>();

	public void notified(Object tradeId, int status, String answer) {
		results.put(tradeId, status + " " + answer);
	}

	public void remind(long tradeId) {
		results.put(tradeId, "remind");
	}

	/** Asks the order's status of the gateway's order store. */
	public String bankQuery(Object packageService, Object bankMerchant, String orderNo) {
		return bankMerchant + ":" + MagicFactory.getService(GatewayDemoService.class).query(orderNo).get("status");
	}

	public void queried(String orderNo, Object result) {
		results.put(orderNo, result);
	}
}
