// Stand-in for a business service of the host application, called by the HTTP partner and mobile
// gateways (conf/gateway.xml) by action name; it keeps orders in memory.
package demo;

import com.gd.si.mobile.MobileUserToken;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayDemoService implements PartnerClient {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, Long> orders = new ConcurrentHashMap<String, Long>();

	/** A user's login: records a MobileUserToken (status 200) and answers its token and access key. */
	public Map<String, String> login(Long userId) {
		MobileUserToken token = new MobileUserToken();
		token.setId(new BigInteger(128, RANDOM).toString(16));
		token.setAccessKey(new BigInteger(128, RANDOM).toString(16));
		token.setUserId(userId);
		token.persist();
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("token", (String) token.getId());
		answer.put("access_key", token.getAccessKey());
		return answer;
	}

	public Map<String, String> query(String orderId) {
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("order_id", orderId);
		answer.put("status", orders.containsKey(orderId) ? "paid" : "unknown");
		answer.put("amount", orders.containsKey(orderId) ? String.valueOf(orders.get(orderId)) : null);
		return answer;
	}

	public Map<String, String> pay(String orderId, long amount, String memo) {
		orders.put(orderId, amount);
		return query(orderId);
	}

	/** The sum of the paid orders, for the mobile gateway. */
	public Map<String, String> balance(String account) {
		long sum = 0;
		for (long amount : orders.values()) {
			sum += amount;
		}
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("account", account);
		answer.put("balance", String.valueOf(sum));
		return answer;
	}

	public Object orderInfo(String orderId) {
		return query(orderId);
	}
}
