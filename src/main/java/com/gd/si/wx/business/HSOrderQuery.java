/*
 * Handles order queries. It parses the request XML into ScanPayQueryReqData, keeps it as reqData
 * for run(), and calls the business method named by _action_method with the merchant id, merchant
 * order number and transaction id, storing the result as resData.
 */
package com.gd.si.wx.business;

import com.tencent.common.Util;
import com.tencent.protocol.pay_query_protocol.ScanPayQueryReqData;

import java.lang.reflect.InvocationTargetException;

//订单查询
public class HSOrderQuery extends BaseBusiness{
	static String _action_method = "wXPayService_orderQuery1";
	
	public HSOrderQuery(String reqXml) { 
		super(reqXml);
	}

	@Override
	void callGroovyService() throws InvocationTargetException,IllegalAccessException{
		ScanPayQueryReqData  scanPayReqData = (ScanPayQueryReqData) Util.getObjectFromXML(reqStr,ScanPayQueryReqData.class);
		setReqData(scanPayReqData);		
		Object []  params = {scanPayReqData.getMch_id(),scanPayReqData.getOut_trade_no(),scanPayReqData.getTransaction_id()};
		setResData(callMethod(_action_method,params));
	}
	
}
