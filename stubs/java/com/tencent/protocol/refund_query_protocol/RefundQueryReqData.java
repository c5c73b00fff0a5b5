// Stand-in for the pay SDK's class of that name, written from the project's callers (wx.business).
package com.tencent.protocol.refund_query_protocol;

import com.tencent.protocol.TradeReqData;

public class RefundQueryReqData extends TradeReqData {
}
