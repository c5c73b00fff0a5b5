/*
 * Handles micropay requests. The XML becomes ScanPayReqData and is stored as reqData. Six values,
 * mch_id, auth_code, body, device_info, out_trade_no and total_fee, are passed in that order to
 * the method named by _action_method, and its result becomes resData.
 */
package com.gd.si.wx.business;

import com.tencent.common.Util;
import com.tencent.protocol.pay_protocol.ScanPayReqData;

import java.lang.reflect.InvocationTargetException;

public class HSScanPay extends BaseBusiness{
	
	static String _action_method = "wXPayService_micropay";
	
	public HSScanPay(String reqXml) { 
		super(reqXml);
	}

	@Override
	void callGroovyService() throws InvocationTargetException,IllegalAccessException{
		ScanPayReqData  scanPayReqData = (ScanPayReqData) Util.getObjectFromXML(reqStr,ScanPayReqData.class);
		setReqData(scanPayReqData);
		Object []  params = {scanPayReqData.getMch_id(),scanPayReqData.getAuth_code(),scanPayReqData.getBody(),
				scanPayReqData.getDevice_info(),scanPayReqData.getOut_trade_no(),scanPayReqData.getTotal_fee()};
		this.resData = callMethod(_action_method,params);
	}
}
