/*
 * Serves ISO 8583 requests on the receiving side. handleRequest reads one message from the session
 * stream into a map of field number to string, and uses the action field to choose a HandlerDef.
 * processRequest then calls the bound service method through a proxy, with the fields parsed into
 * its parameter types. The method's result, or an error code with a short message, is written back
 * as one reply through the same HandlerDef, after which both streams are closed. Protocol
 * definitions come from an ISO8583Config looked up by the protocol property.
 */
package com.gd.si.iso8583;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.JSONParser;
import com.gd.magic.util.ReflectUtil;
import com.gd.magic.util.StringUtil;
import com.gd.si.BasicDataDef;
import com.gd.si.DataDef;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

public class ISO8583Service implements Service {
	static Logger logger = Logger.getLogger(ISO8583Service.class);
	
	public static final String PROTOCOL = "protocol";

	ISO8583Config config = new ISO8583Config();
	MagicHelper helper = MagicFactory.getHelper();
	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

	/**
	 * Resolves the named protocol ahead of any request and discards the returned definition.
	 */
	public void prepareProtocol(String protocol) {
		this.config.getProtocol(protocol);
	}


	@SuppressWarnings("unchecked")
	public void handleRequest(IoSession session, InputStream inStream, OutputStream out, Properties properties) {
		long begin = System.currentTimeMillis();
		logger.debug("iso begin: "+begin+" ms");
		String protocolFile = properties.getProperty(PROTOCOL);
		ProtocolDef protocol = this.config.getProtocol(protocolFile);
		if(protocol == null)
			throw new MagicException("no protocol provided :"+protocolFile);
		
		logger.debug("ISO8583Service " + Thread.currentThread().hashCode() + " start");
		
		DataInputStream in = null;
		try {
			// The caller's remote address is recorded as the login IP on the shared helper before
			// the service method runs.
			helper.setLoginIP(session.getRemoteAddress().toString());
			in = new DataInputStream(inStream);
			Map<Integer, String> returnMap;
			Map<Integer, String> params = new HashMap<Integer, String>();
			
			ISO8583Util.receive8583(protocol, in, params);

			String code = params.get(protocol.getActionField());
			// An unknown code leaves handlerDef null. processRequest then answers with the error
			// code instead of throwing.
			HandlerDef handlerDef = protocol.handlers.get(code);
			returnMap = processRequest(protocol, handlerDef, params);

			byte[] result = ISO8583Util.send8583(protocol, handlerDef, returnMap, out);
			logger.debug("send response : " + StringUtil.bytesToHexStr(result));	
			logger.debug("send response : " + new String(result, protocol.getEncoding()));	
			
			out.flush();
			long end = System.currentTimeMillis();
			logger.debug("iso end: "+end+" ms");
			logger.debug("cost "+(end-begin)+"ms");
		} catch(SocketException se){
			session.close();
		} catch(EOFException se){
			session.close();
		} catch(Throwable e) {
			logger.error("8583系统错误", new FilterException(e));
			session.close();
		} finally {
			// Both streams are closed here whatever the outcome, so each call handles one request
			// and one reply.
			if(out != null)
				try {out.close();} 
				catch(Exception ex){}
			if(in != null)
				try {in.close();} 
				catch(Exception ex){}
			
			helper.setSession(null);
			logger.debug("ISO8583Service " + Thread.currentThread().hashCode() + " stopped");
		}
	}

	@SuppressWarnings("unchecked")
	private String getParamData(BasicDataDef param, Object data) {
		Object rawValue;
		try {
			if(data instanceof Map)
				rawValue = ((Map)data).get(param.getName());
			else
				rawValue =  ReflectUtil.getPropValue(data, param.getName());
			return ISO8583Util.tryFormatData(param, rawValue);
		} catch (Exception e) {
			throw new MagicException("getParamData", e);
		}
	}


	public Map<Integer, String> processRequest(ProtocolDef protocol, HandlerDef handlerDef, Map<Integer, String> params) throws Throwable{
		HashMap<Integer, String> response = new HashMap<Integer, String>();
		
		String code = params.get(protocol.getActionField());
		if(handlerDef == null) {
			logger.debug("no protocol provided :" +code);
			
			response.put(protocol.getRetCodeField(), protocol.getErrorCode());
			response.put(protocol.getErrorField(), "no protocol : " + code);
			return response;
		}

		DataDef resultDef = handlerDef.resultDef;

		try {
			MethodDef methodDef = this.serviceHelper.getMethodDef(handlerDef.action);
			Method method = methodDef.getMethod();
			ArrayList<DataDef> paramDefs = handlerDef.paramDefs;
			Object handler = MagicFactory.getProxy(method.getDeclaringClass());

			Class[] types = method.getParameterTypes();
			Object[] paramsValue = new Object[types.length];
			// Parameters are bound by position: the i-th method parameter takes the field
			// referenced by the i-th parameter definition, parsed from its string by JSONParser.
			// This means paramDefs needs at least as many entries as the method has parameters.
			for (int i = 0; i < types.length; i++) {
				Class type = types[i];
				BasicDataDef param = (BasicDataDef)paramDefs.get(i);
				String paramValue = params.get(param.getRef());

				paramsValue[i] = JSONParser.strToObject(paramValue, type);
			}

			Object ret = method.invoke(handler, paramsValue);
			
			// The success code is set before the result is mapped. A null return therefore still
			// yields a success reply that carries only the return code and the action field.
			response.put(protocol.getRetCodeField(), protocol.getSuccessCode());

			if(ret != null)
				if(resultDef instanceof ComplexDataDef) {
					List resultParams = ((ComplexDataDef)resultDef).paramDefs;
					for (Object resultParam : resultParams) {
						BasicDataDef param = (BasicDataDef)resultParam;
						
						String paramValue = getParamData(param, ret);
						response.put(param.getRef(), paramValue);
					}
				} else if(resultDef instanceof BasicDataDef) {
					BasicDataDef param = (BasicDataDef)resultDef;
					response.put(param.getRef(), ISO8583Util.tryFormatData(param, ret));
				}
			
		} catch (Throwable ex) {
			Throwable cause = ExceptionUtil.trimInvocationException(ex);

			// Any failure, including one thrown while mapping the result, overwrites the return
			// code with the error code. The message is cut to 20 characters, so a 35-character
			// message sends only its first 20.
			response.put(protocol.getRetCodeField(), protocol.getErrorCode());
			String msg = ExceptionUtil.getErrorMsgForView(cause);
			if(msg != null)
				response.put(protocol.getErrorField(), msg.length() > 20 ? msg.substring(0, 20) : msg);
			logger.error("[" + handlerDef.action +"]", new FilterException(cause));
		} 
			
		if(response.size() == 0) {
			response.put(protocol.getRetCodeField(), protocol.getErrorCode());
			response.put(protocol.getErrorField(), "系统错误");
		}
		// The request's action code is echoed in every reply that reaches this point. The early
		// return for a missing handler leaves it out.
		response.put(protocol.getActionField(), code);
		return response;
	}
}
