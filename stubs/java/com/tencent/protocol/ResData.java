// Stand-in for the pay SDK's answer data, written from the project's callers (wx.business): the
// signed fields of ReqData and the answer's codes.
package com.tencent.protocol;

public class ResData extends ReqData {

	private String return_code;

	private String return_msg;

	private String result_code;

	private String out_trade_no;

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public void setReturn_msg(String return_msg) {
		this.return_msg = return_msg;
	}

	public void setResult_code(String result_code) {
		this.result_code = result_code;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}
}
