// Stand-in for the pay SDK's unified order request, written from the project's callers (wx.business).
package com.tencent.protocol.unifiedorder_protocol;

import com.tencent.protocol.TradeReqData;

public class UnifiedOrderReqData extends TradeReqData {

	private String notify_url;

	private String total_fee;

	private String trade_type;

	public String getNotify_url() {
		return notify_url;
	}

	public String getTotal_fee() {
		return total_fee;
	}

	public String getTrade_type() {
		return trade_type;
	}
}
