/*
 * Stand-in for the pay SDK's com.tencent.protocol.unifiedorder_protocol.UnifiedOrderReqData class, written only from how
 * the business classes in com.gd.si.wx.business use it.
 */
package com.tencent.protocol.unifiedorder_protocol;

import com.tencent.protocol.ReqData;

public class UnifiedOrderReqData extends ReqData {

    private String out_trade_no;
    private String notify_url;
    private String total_fee;
    private String trade_type;

    public UnifiedOrderReqData() {
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }

    public String getTrade_type() {
        return trade_type;
    }

    public void setTrade_type(String trade_type) {
        this.trade_type = trade_type;
    }
}
