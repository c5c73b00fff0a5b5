/*
 * Handles unified orders. The XML is parsed into UnifiedOrderReqData and kept as reqData. mch_id,
 * out_trade_no, notify_url, total_fee and trade_type are passed in that order to the method named
 * by _action_method, and whatever it returns becomes resData.
 */
package com.gd.si.wx.business;

import com.tencent.common.Util;
import com.tencent.protocol.unifiedorder_protocol.UnifiedOrderReqData;

import java.lang.reflect.InvocationTargetException;

public class HSUnifiedOrder extends BaseBusiness {

	static String _action_method = "wXPayService_unifiedOrder";
	
	public HSUnifiedOrder(String reqXml) { 
		super(reqXml);
	}


	@Override
	void callGroovyService() throws InvocationTargetException,IllegalAccessException{
		UnifiedOrderReqData  unifiedOrderReqData = (UnifiedOrderReqData) Util.getObjectFromXML(reqStr,UnifiedOrderReqData.class);
		setReqData(unifiedOrderReqData);
		Object []  params = {unifiedOrderReqData.getMch_id(),unifiedOrderReqData.getOut_trade_no(),
				unifiedOrderReqData.getNotify_url(),unifiedOrderReqData.getTotal_fee(),unifiedOrderReqData.getTrade_type()};
		this.resData = callMethod(_action_method,params);
	}
	
}
