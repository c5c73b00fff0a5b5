/*
 * Stand-in for the pay SDK's com.tencent.protocol.ReqData class, written only from how
 * the business classes in com.gd.si.wx.business use it.
 */
package com.tencent.protocol;

import com.tencent.common.Signature;

public class ReqData {

    private String appid;
    private String mch_id;
    private String nonce_str;
    private String sign;

    public ReqData() {
    }

    /**
     * Sets {@code sign} to the sign computed from this object's non-empty
     * fields (subclass fields included, {@code sign} itself excluded).
     *
     * @param key the shared key
     */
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

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public void setNonce_str(String nonce_str) {
        this.nonce_str = nonce_str;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
