/*
 * Handles refund requests by parsing the XML into RefundReqData and keeping it as reqData. It
 * passes mch_id, out_trade_no and transaction_id, in that order, to the method named by
 * _action_method, and that method's return value becomes resData.
 */
package com.gd.si.wx.business;

import com.tencent.common.Util;
import com.tencent.protocol.refund_protocol.RefundReqData;

import java.lang.reflect.InvocationTargetException;

public class HSRefund extends BaseBusiness{
	
	static String _action_method = "wXPayService_refund";
	
	public HSRefund(String reqXml) { 
		super(reqXml);
	}

	@Override
	void callGroovyService() throws InvocationTargetException,IllegalAccessException{
		RefundReqData refundReqData = (RefundReqData) Util.getObjectFromXML(reqStr,RefundReqData.class);
		setReqData(refundReqData);
		Object []  params = {refundReqData.getMch_id(),refundReqData.getOut_trade_no(),refundReqData.getTransaction_id()};
		setResData(callMethod(_action_method,params));
	}
}
