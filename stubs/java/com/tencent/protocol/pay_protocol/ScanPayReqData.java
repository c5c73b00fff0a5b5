/*
 * Stand-in for the pay SDK's com.tencent.protocol.pay_protocol.ScanPayReqData class, written only from how
 * the business classes in com.gd.si.wx.business use it.
 */
package com.tencent.protocol.pay_protocol;

import com.tencent.protocol.ReqData;

public class ScanPayReqData extends ReqData {

    private String auth_code;
    private String body;
    private String device_info;
    private String out_trade_no;
    private String total_fee;

    public ScanPayReqData() {
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDevice_info() {
        return device_info;
    }

    public void setDevice_info(String device_info) {
        this.device_info = device_info;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }
}
