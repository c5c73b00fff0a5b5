// Stand-in for a business service of the host application, called by the ISO 8583 server by
// action name: it keeps card balances in memory.
package demo;

import com.gd.magic.MagicException;

import java.util.HashMap;
import java.util.Map;

public class PosDemoService {

	private final Map<String, Long> balances = new HashMap<String, Long>();

	/** Adds a positive amount to the card's balance and answers the new balance. */
	public synchronized Balance deposit(String posId, String cardNo, long amount) {
		if (amount <= 0) {
			throw new MagicException("amount must be positive");
		}
		Balance result = new Balance();
		result.posId = posId;
		result.cardNo = cardNo;
		result.balance = balances.getOrDefault(cardNo, 0L) + amount;
		balances.put(cardNo, result.balance);
		return result;
	}

	/** A card's balance, as the POS sees it. */
	public static class Balance {

		private String posId;

		private String cardNo;

		private long balance;

		public String getPosId() {
			return posId;
		}

		public void setPosId(String posId) {
			this.posId = posId;
		}

		public String getCardNo() {
			return cardNo;
		}

		public void setCardNo(String cardNo) {
			this.cardNo = cardNo;
		}

		public long getBalance() {
			return balance;
		}

		public void setBalance(long balance) {
			this.balance = balance;
		}
	}
}
