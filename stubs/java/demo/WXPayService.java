// Stand-in for the host application's pay service that the WeChat-style endpoint calls by action
// name (wXPayService_...); it keeps the trades it took in memory.
package demo;

import com.tencent.protocol.ResData;
import com.tencent.protocol.reverse_protocol.ReverseResData;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WXPayService {

	private final Set<String> trades = ConcurrentHashMap.newKeySet();

	public ResData micropay(String mchId, String authCode, String body, String deviceInfo, String outTradeNo,
			String totalFee) {
		trades.add(outTradeNo);
		return answer(new ResData(), outTradeNo);
	}

	public ResData unifiedOrder(String mchId, String outTradeNo, String notifyUrl, String totalFee, String tradeType) {
		trades.add(outTradeNo);
		return answer(new ResData(), outTradeNo);
	}

	public ResData orderQuery1(String mchId, String outTradeNo, String transactionId) {
		return answer(new ResData(), outTradeNo);
	}

	public ReverseResData scanOrderReverse(String mchId, String outTradeNo, String transactionId) {
		ReverseResData data = answer(new ReverseResData(), outTradeNo);
		data.setRecall("N");
		return data;
	}

	public ResData refund(String mchId, String outTradeNo, String transactionId) {
		return answer(new ResData(), outTradeNo);
	}

	public ResData refundQuery(String outTradeNo, String transactionId) {
		return answer(new ResData(), outTradeNo);
	}

	/** SUCCESS for a trade taken here, FAIL for another. */
	private <T extends ResData> T answer(T data, String outTradeNo) {
		data.setOut_trade_no(outTradeNo);
		data.setResult_code(trades.contains(outTradeNo) ? "SUCCESS" : "FAIL");
		return data;
	}
}
