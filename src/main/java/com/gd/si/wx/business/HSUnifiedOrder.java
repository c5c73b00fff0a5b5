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
		UnifiedOrderReqData  scanPayReqData = (UnifiedOrderReqData) Util.getObjectFromXML(reqStr,UnifiedOrderReqData.class);
		setReqData(scanPayReqData);
		Object []  params = {scanPayReqData.getMch_id(),scanPayReqData.getOut_trade_no(),
				scanPayReqData.getNotify_url(),scanPayReqData.getTotal_fee(),scanPayReqData.getTrade_type()};
		this.resData = callMethod(_action_method,params);
	}
	
}
