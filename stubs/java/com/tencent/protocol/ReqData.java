// Stand-in for the pay SDK's request data, written from the project's callers (wx.business): the
// fields every request and answer carries, and their signature.
package com.tencent.protocol;

import com.tencent.common.Signature;

public class ReqData {

	private String appid;

	private String mch_id;

	private String nonce_str;

	private String sign;

	/** Signs this object's non-empty fields (sign left out) with the key. */
	public void setAndcalcSign(String key) {
		this.sign = Signature.getSignFromObject(this, key);
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getMch_id() {
		return mch_id;
	}

	public String getNonce_str() {
		return nonce_str;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}
}
