// Stand-in for the pay SDK's pay request, written from the project's callers (wx.business).
package com.tencent.protocol.pay_protocol;

import com.tencent.protocol.TradeReqData;

public class ScanPayReqData extends TradeReqData {

	private String auth_code;

	private String body;

	private String device_info;

	private String total_fee;

	public String getAuth_code() {
		return auth_code;
	}

	public String getBody() {
		return body;
	}

	public String getDevice_info() {
		return device_info;
	}

	public String getTotal_fee() {
		return total_fee;
	}
}
