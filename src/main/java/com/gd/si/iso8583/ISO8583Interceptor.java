/*
 * Turns a call on a proxied remote interface into one ISO 8583 exchange. The method's declaring
 * class and name pick a HandlerDef from the protocol, and the arguments become formatted fields
 * keyed by field number. ISO8583Util then writes the request and reads the reply fields over the
 * connection. The reply's return code is checked against the protocol's success code before the
 * result fields are copied into a Map, a new instance of the return type, or a single JSON-parsed
 * value. setRemoteDef must run before any intercept, because the protocol it loads starts out
 * null.
 */
package com.gd.si.iso8583;

import com.gd.magic.MagicException;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteInterceptor;
import com.gd.magic.rmi.RmiConnect;
import com.gd.magic.util.JSONParser;
import com.gd.magic.util.ReflectUtil;
import com.gd.magic.util.StringUtil;
import com.gd.si.BasicDataDef;
import com.gd.si.DataDef;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class ISO8583Interceptor extends RemoteInterceptor {
	static Logger logger = Logger.getLogger(ISO8583Interceptor.class);
	ISO8583Config config = new ISO8583Config();
	ProtocolDef protocol = null;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable {
		
		// action name: declaring class name with a lower-case first letter, '_', method name
		String clsName = method.getDeclaringClass().getSimpleName();
		// Example: class UserService with method login gives the handler key userService_login.
		clsName = clsName.substring(0, 1).toLowerCase() + clsName.substring(1);
		String actionName = clsName + '_' + method.getName();
		
		HandlerDef handlerDef = protocol.handlers.get(actionName);
		if(handlerDef == null)
			throw new MagicException("no handler provided for action :"+actionName);
		
		Map<Integer, String> request = new HashMap<Integer, String>();
		ArrayList paramDefs = handlerDef.paramDefs;
		
		// The handler's code goes into the protocol's action field so the receiving side can
		// select the matching handler.
		request.put(protocol.getActionField(), handlerDef.code);
		String paramValue  = "";
		// Arguments are matched to parameter definitions by position, so args needs at least as
		// many entries as paramDefs.
		for (int i = 0; i < paramDefs.size();i++) {
			BasicDataDef param = (BasicDataDef)paramDefs.get(i);
			paramValue = ISO8583Util.tryFormatData(param, args[i]);
			request.put(param.getRef(), paramValue);
		}
		
		RmiConnect connect = (RmiConnect) getConnect();
		Map<Integer, String> params = new HashMap<Integer, String>();
		
		byte[] dataPack = null;
		try {
			OutputStream output = connect.getOutput();
			DataInputStream input =  connect.getInput();
		
			byte[] sendBytes = ISO8583Util.send8583(protocol, handlerDef, request, output);
			logger.debug("send request : " + StringUtil.bytesToHexStr(sendBytes));
			output.flush();
			
			dataPack = ISO8583Util.receive8583(protocol, input, params);
		} catch (IOException e) {
			// A failed read or write marks the connection invalid before the finally block hands
			// it back. An error from setInvalid is dropped so that the original IOException is the
			// one rethrown.
			try {
				connect.setInvalid(true);
			} catch (Throwable ex) {
			}
			throw e;
		} finally {
			closeConnect(connect);
		}
		logger.debug("receive response : " + StringUtil.bytesToHexStr(dataPack));	
		logger.debug("receive response : " + new String(dataPack, protocol.getEncoding()));
		
		DataDef resultDef = handlerDef.resultDef;
		String retCode = params.get(protocol.getRetCodeField());
		if(retCode == null)
			throw new MagicException("No retCode from server");
		// A reply whose return code differs from the success code fails with the text of the
		// protocol's error field.
		if(!protocol.getSuccessCode().equals(retCode))
			throw new MagicException("remote error("+retCode+"): " +params.get(protocol.getErrorField()));
		
		Object result = null;
		if(resultDef instanceof ComplexDataDef) {
			Class returnType = method.getReturnType();
			Object resultObject;
			// Map return types get a HashMap keyed by parameter name. Any other return type must
			// be instantiable through a public no-argument constructor.
			if(Map.class.isAssignableFrom(returnType))
				resultObject = new HashMap();
			else
				resultObject = returnType.newInstance();
			List resultParams = ((ComplexDataDef)resultDef).paramDefs;
			for (Object resultParam : resultParams) {
				BasicDataDef param = (BasicDataDef)resultParam;

				paramValue = params.get(param.getRef());
				if(resultObject instanceof Map)
					((Map)resultObject).put(param.getName(), paramValue);
				else 
					ReflectUtil.setPropValue(resultObject, param.getName(), paramValue);
			}
			result = resultObject;
		} else if(resultDef instanceof BasicDataDef) {
			BasicDataDef param = (BasicDataDef)resultDef;
			
			result = JSONParser.strToObject(params.get(param.getRef()), method.getReturnType());
		}

		return result;
	}

	@Override
	public void setRemoteDef(RemoteDef remoteDef) {
		this.protocol = this.config.getProtocol(remoteDef.getProperties().getProperty(ISO8583Service.PROTOCOL));
		
		super.setRemoteDef(remoteDef);
	}
}
