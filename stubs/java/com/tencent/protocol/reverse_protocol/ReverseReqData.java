/*
 * Stand-in for the pay SDK's com.tencent.protocol.reverse_protocol.ReverseReqData class, written only from how
 * the business classes in com.gd.si.wx.business use it.
 */
package com.tencent.protocol.reverse_protocol;

import com.tencent.protocol.ReqData;

public class ReverseReqData extends ReqData {

    private String out_trade_no;
    private String transaction_id;

    public ReverseReqData() {
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }
}
