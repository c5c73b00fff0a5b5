/*
 * Serves payment requests over HTTP. It reads the whole request body as UTF-8 XML, picks a
 * BaseBusiness subclass from the ending of the request URI, runs it, and writes the XML string it
 * returns as a text/xml response. Each request gets its own business object, so no state is shared
 * between calls. A URI that matches none of the endings gets an empty body.
 */
package com.gd.si.wx;

import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.si.wx.business.BaseBusiness;
import com.gd.si.wx.business.HSOrderQuery;
import com.gd.si.wx.business.HSRefund;
import com.gd.si.wx.business.HSRefundQuery;
import com.gd.si.wx.business.HSScanPay;
import com.gd.si.wx.business.HSScanReverse;
import com.gd.si.wx.business.HSUnifiedOrder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class WXServerService implements Service {

	private static Logger logger = Logger.getLogger(WXServerService.class);
		
	public void handleWebRequest(Request req, Response sres)
			throws IOException, ParserConfigurationException, SAXException,
			InvocationTargetException, IllegalAccessException {
		sres.addHeader(	"Content-Type", "text/xml");
		PrintWriter out = sres.getWriter();
		char buf[] = new char[1024];
		// 读取请求内容
		BufferedInputStream bis = new BufferedInputStream(req.getInputStream());
		InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
		StringBuilder sb = new StringBuilder();
		int len;
		// Reads in chunks of up to 1024 chars until end of stream, so a 2500-char body takes three
		// reads of 1024, 1024 and 452.
		while ((len = isr.read(buf, 0, 1024)) != -1) {
			sb.append(buf, 0, len);
		}
		String reqXml = sb.toString();
		logger.debug("reqXml:"+reqXml);
		//判断请求的地址，根据不同的地址进行不同的操作
		String url = req.getRequestURI();
		logger.debug("url:"+url);
		
		String respStr = "";
		// The endings are checked in this order; refundquery does not end with refund, so the two
		// routes stay distinct.
		if (url.endsWith("micropay")) {
			logger.debug("刷卡下单");
			BaseBusiness hsScanPay = new HSScanPay(reqXml);			
			respStr = hsScanPay.run();
		} else if (url.endsWith("orderquery")) {
			logger.debug("订单查询");
			BaseBusiness hsOrderQuery = new HSOrderQuery(reqXml);
			respStr = hsOrderQuery.run();
		} else if (url.endsWith("reverse")) {
			logger.debug("撤销订单");
			BaseBusiness hsScanReverse = new HSScanReverse(reqXml);
			respStr = hsScanReverse.run();
		} else if (url.endsWith("refund")) {
			logger.debug("申请退款");
			BaseBusiness returnRefund = new HSRefund(reqXml);
			respStr = returnRefund.run();
		} else if (url.endsWith("refundquery")) {
			logger.debug("查询退款");
			BaseBusiness refundQuery = new HSRefundQuery(reqXml);
			respStr = refundQuery.run();
		}else if (url.endsWith("unifiedorder")) {							
			BaseBusiness hsUnifiedOrder = new HSUnifiedOrder(reqXml);			
			respStr = hsUnifiedOrder.run();
		}

		out.write(respStr);
		out.flush();
	}
}
