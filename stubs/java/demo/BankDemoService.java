// Stand-in for the bank's business service behind the bank's 8583 server: it accepts a payment and
// answers it with a new reference number.
package demo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class BankDemoService {

	private final AtomicLong lastReference = new AtomicLong();

	public void pay(Map<Integer, String> params, Map<Integer, String> response) {
		response.put(2, params.get(2));
		response.put(4, params.get(4));
		response.put(37, String.format("%012d", lastReference.incrementAndGet()));
	}
}
