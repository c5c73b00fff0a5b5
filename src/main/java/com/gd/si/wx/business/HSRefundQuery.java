/*
 * Handles refund queries. The XML is parsed into RefundQueryReqData and stored as reqData. Only
 * out_trade_no and transaction_id, without mch_id, are passed to the named business method, and
 * its return value is assigned to resData directly.
 */
package com.gd.si.wx.business;

import com.tencent.common.Util;
import com.tencent.protocol.refund_query_protocol.RefundQueryReqData;

import java.lang.reflect.InvocationTargetException;

/**
 * 用于退款查询
 *
 */
public class HSRefundQuery extends BaseBusiness {
	
	static String _action_method = "wXPayService_refundQuery";
	
	public HSRefundQuery(String reqXml) { 
		super(reqXml);
	}

	@Override
	void callGroovyService() throws InvocationTargetException, IllegalAccessException {
		RefundQueryReqData refundQueryReqData = (RefundQueryReqData) Util.getObjectFromXML(reqStr,RefundQueryReqData.class);
		setReqData(refundQueryReqData);
		Object []  params = {refundQueryReqData.getOut_trade_no(),refundQueryReqData.getTransaction_id()};
		this.resData = callMethod(_action_method,params);
	}
}
