/*
 * Handles order reversal. The XML is parsed into ReverseReqData and kept as reqData, then mch_id,
 * out_trade_no and transaction_id go to the named business method. Its result is cast to
 * ReverseResData before being stored as resData, so any other result type throws a
 * ClassCastException there.
 */
package com.gd.si.wx.business;

import com.tencent.common.Util;
import com.tencent.protocol.reverse_protocol.ReverseReqData;
import com.tencent.protocol.reverse_protocol.ReverseResData;

import java.lang.reflect.InvocationTargetException;

/**
 * 调用撤销订单
 *
 */
//撤销订单  
public class HSScanReverse extends BaseBusiness{
	
	static String _action_method = "wXPayService_scanOrderReverse";
	
	public HSScanReverse(String reqXml) { 
		super(reqXml);
	}

	@Override
	void callGroovyService() throws InvocationTargetException, IllegalAccessException {
		ReverseReqData revReqData = (ReverseReqData) Util.getObjectFromXML(reqStr,ReverseReqData.class);
		setReqData(revReqData);
		Object []  params = {revReqData.getMch_id(),revReqData.getOut_trade_no(),revReqData.getTransaction_id()};
		this.resData = (ReverseResData) callMethod(_action_method,params);
	}
}
