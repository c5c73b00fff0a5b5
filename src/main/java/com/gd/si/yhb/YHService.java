/*
 * Server side of the framed protocol. It reads one message with YHUtil and takes the text between
 * "<tradeCode>" and the next "<" as the trade code. The YHProtocolDef named by the "protocol"
 * property maps that code to an action. The action's method is invoked with the whole message, and
 * the returned string is sent back in the same framing. Failures after the protocol lookup are
 * logged rather than thrown, and the streams are closed in every case.
 */
package com.gd.si.yhb;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

/**
 * 自定义通讯报文的服务端程序，
 * 直接收发字符串就可以了，不需要序列化，比较轻巧
 * 
 */
public class YHService implements Service {
	static Logger logger = Logger.getLogger(YHService.class);
	public static final String PROTOCOL = "protocol";
	MagicHelper helper = MagicFactory.getHelper();
	ServiceHelper serviceHelper = MagicFactory
			.getService(ServiceHelper.class);
	//如果为false，不发mac,直接收发xml,默认不使用
	private boolean useMac=("true".equalsIgnoreCase(MagicFactory.getProperty("useMac")));

	public void handleRequest(IoSession session, InputStream inStream,
			OutputStream out, Properties properties) {
	
		String protocolFile = properties.getProperty(PROTOCOL);
		// Loads and caches the file on first use; a missing or bad file throws from here before
		// any stream is read.
		YHProtocolDef protocol = YhConfig.getProtocol(protocolFile);
		if(protocol==null){
			throw new MagicException("no protocol provided :"+protocolFile);
		}
		logger.debug("YHService " + Thread.currentThread().hashCode()
				+ " start");
		DataInputStream in = null;
		try {
			// 设置当前调用的ip地址
			helper.setLoginIP(session.getRemoteAddress().toString());
			in = new DataInputStream(inStream);
			String xml = YHUtil.receivePackage(in, useMac);
			// 获得此次请求的交易码
			int ind1 = xml.indexOf("<tradeCode>");
			// The search starts after the opening tag, so for "<tradeCode>1001</tradeCode>" the
			// closing tag's "<" bounds the code and "1001" is extracted.
			int ind2 = xml.indexOf("<", ind1 + 1);
			// When the tag is absent, ind1 is -1 and ind2 is ignored; the resulting null is
			// rejected just below.
			String tradeCode = ind1 < 0 ? null : xml.substring(ind1+"<tradeCode>".length(), ind2);
			if(tradeCode==null){//未送交易码，无法定位
				throw new MagicException("no tradeCode provided");
			}
			String action = protocol.actionToHandler.get(tradeCode);
			if(action==null){
				throw new MagicException("request type "+tradeCode + " has no handler defined");
			}
			// The map holds action names as resolved by YhConfig, which ServiceHelper turns back
			// into the method definition.
			MethodDef methodDef = serviceHelper.getMethodDef(action);
			Object handler = MagicFactory.getProxy(methodDef.getMethod()
					.getDeclaringClass());// 对像不一定是actiondef所在的类，因此用helper获得
			String returnStr = (String) methodDef.getMethod().invoke(
					handler, xml);
			YHUtil.sendPackage(returnStr, out, this.useMac);
			out.flush();
		} catch (Throwable ex) {
			Throwable cause = ExceptionUtil.trimInvocationException(ex);
			logger.error("YHService execution failed: ",
					new FilterException(cause));
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			helper.setSession(null);// 释放session
			logger.debug("YHService " + Thread.currentThread().hashCode()
					+ " stopped");
		}
	}


}
