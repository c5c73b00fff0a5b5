// Stand-in for the pay SDK's requests about one trade (query, refund, refund query, reverse),
// written from the project's callers (wx.business).
package com.tencent.protocol;

public class TradeReqData extends ReqData {

	private String out_trade_no;

	private String transaction_id;

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getTransaction_id() {
		return transaction_id;
	}
}
