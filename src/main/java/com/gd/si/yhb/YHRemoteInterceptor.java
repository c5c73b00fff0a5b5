/*
 * Client side of the length-framed string protocol. Each intercepted call sends its first argument
 * through YHUtil on a connection taken from the parent interceptor and returns the framed reply.
 * An IOException marks the connection invalid before rethrowing, and closeConnect runs whether the
 * call succeeds or fails.
 */
package com.gd.si.yhb;

import com.gd.magic.MagicFactory;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteInterceptor;
import com.gd.magic.rmi.RmiConnect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

/**
 * 连接yhb服务端用的拦截器，可装配在cg的proxy对像中
 * 
 */
public class YHRemoteInterceptor extends RemoteInterceptor {
	static Logger logger = Logger.getLogger(YHRemoteInterceptor.class);
	/**
	 * MAC framing is on only when the property is exactly "true" (case-sensitive), so the server
	 * side must be configured to match.
	 */
	private final boolean useMac=("true".equals(MagicFactory.getProperty("useMac")));
	public Object intercept(Method method, Object[] args, MethodProxy proxy)
			throws Throwable {
		RmiConnect connect =  (RmiConnect) getConnect();
		try {
			OutputStream output = connect.getOutput();
			// The intercepted method's first argument must be the String message; other types fail
			// the cast.
			String xmlString = (String) args[0];
			YHUtil.sendPackage(xmlString, output, useMac);
			output.flush();
			DataInputStream input =  connect.getInput();
			return YHUtil.receivePackage(input, useMac);
		} catch (IOException e) {
			// Marking the connection invalid keeps a broken socket from being handed out again by
			// the connection handling behind closeConnect.
			if (connect != null)
				connect.setInvalid(true);
			throw e;
		} finally {
			closeConnect(connect);
		}
	}

	@Override
	public void setRemoteDef(RemoteDef remoteDef) {
		super.setRemoteDef(remoteDef);
	}

}
