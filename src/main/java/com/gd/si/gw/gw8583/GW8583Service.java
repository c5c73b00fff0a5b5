/*
 * Serves one ISO 8583 request per call on a MINA session. It looks up the protocol named by the
 * "protocol" property, reads and unpacks the frame with GW8583Util.receive8583, picks a handler by
 * message id and runs that handler's service method by reflection. Short frames are echoed back as
 * heartbeats. A TransferRequest result is queued on POSQueueMgnt with the stream, session, handler
 * and protocol, so its reply is written elsewhere; any other result has its response map packed
 * and written here. A GWException is answered with its error code, while socket and end-of-stream
 * errors close the session.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.StringUtil;
import com.gd.si.gw.POSQueueMgnt;
import com.gd.si.gw.TransferRequest;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

public class GW8583Service implements Service {
	static Logger logger = Logger.getLogger(GW8583Service.class);

	GW8583Config config = GW8583Config.getInstance();

	/**
	 * Shared helper; each request records the peer IP on it, and the finally block clears its
	 * session.
	 */
	MagicHelper helper = MagicFactory.getHelper();

	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

	public GW8583Service() {
		super();
	}

	public void handleRequest(IoSession session, InputStream inStream, OutputStream out, Properties properties) {
		long begin = System.currentTimeMillis();

		logger.debug("iso begin: " + begin + " ms");

		String protocolFile = properties.getProperty("protocol");
		GWProtocolDef protocol = config.getProtocol(protocolFile);
		if (protocol == null) {
			throw new MagicException("no protocol provided :" + protocolFile);
		}

		String ipAddress = ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
		helper.setLoginIP(ipAddress);
		logger.debug("GW8583Service[ " + ipAddress + "]" + "[" + Thread.currentThread().getName() + " start] ");

		DataInputStream in = null;
		Map<Integer, String> params = new HashMap<Integer, String>();
		Map<Integer, String> resp = new HashMap<Integer, String>();
		GWHandlerDef handlerDef = null;
		try {
			in = new DataInputStream(inStream);
			// Fills params with the data fields plus the pseudo fields 0, -1 and -3, and throws
			// GWException when MAC verification rejects the message.
			byte[] tmp = GW8583Util.receive8583(protocol, in, params, null);
			// a short packet is a heartbeat and is echoed back
			if (tmp.length < 10) {
				if (session.isConnected()) {
					try {
						out.write(tmp);
						out.flush();
					} catch (Exception ignore) {
						logger.debug("心跳信息发送失败!");
					}
				} else {
					logger.debug("连接被关闭");
				}
				return;
			}

			handlerDef = getHandler(protocol, params);
			// Errors raised inside the handler method are written into resp by processRequest and
			// are not rethrown.
			Object obj = processRequest(protocol, handlerDef, params, resp);

			if (obj instanceof TransferRequest) {
				TransferRequest transferRequest = (TransferRequest) obj;
				transferRequest.setOut(out);
				transferRequest.setHandlerDef(handlerDef);
				transferRequest.setSession(session);
				transferRequest.setProtocol(protocol);
				POSQueueMgnt.getInstance().addRequest(transferRequest);
			} else {
				GW8583Util.send8583(protocol, handlerDef, resp, out, null);
				out.flush();

				long end = System.currentTimeMillis();
				logger.debug("iso end: " + end + " ms");
				logger.debug("cost " + (end - begin) + "ms");
			}
		} catch (SocketException se) {
			session.close();
			return;
		} catch (EOFException se) {
			session.close();
			return;
		} catch (GWException gw) {
			try {
				dealException(out, protocol, resp, handlerDef, gw, null);
				return;
			} catch (IOException ignore) {
				return;
			}
		} catch (SocketTimeoutException exception) {
			logger.error("通讯异常");

		} catch (Throwable e) {
			logger.error("8583系统错误", new FilterException(e));
			session.close();
			return;
		} finally {
			// Runs on the early returns above as well, so the helper session is cleared after
			// every request.
			helper.setSession(null);
			logger.debug("GW8583Service " + Thread.currentThread().hashCode() + " stopped");
		}

	}

	/**
	 * Puts the error code in the return-code field and sends resp as a normal reply, so any fields
	 * already in resp go out with it.
	 */
	private void dealException(OutputStream out, GWProtocolDef protocol, Map<Integer, String> resp,
			GWHandlerDef handlerDef, GWException gw, String keyId) throws IOException {
		resp.put(protocol.getRetCodeField(), gw.getErrorCode());
		byte result[] = GW8583Util.send8583(protocol, handlerDef, resp, out, keyId);
		logger.debug("send response : " + StringUtil.bytesToHexStr(result));
		out.flush();
	}

	/**
	 * Looks up the handler by the message id that receive8583 stored under key -3, not by the
	 * action field. It returns null when nothing matches, and processRequest turns that into an
	 * error reply.
	 */
	public static GWHandlerDef getHandler(GWProtocolDef protocol, Map<Integer, String> request) {

		// handlers are keyed by the message id, stored under -3
		String actionCode = request.get(-3);
		GWHandlerDef ret = protocol.getHandlers().get(actionCode);

		if (null == ret) {
			logger.warn("msgId:" + actionCode + " not has  handler!");
		}

		return ret;
	}

	/**
	 * Invokes the handler's configured service method on its MagicFactory proxy with (params,
	 * response) and returns whatever that method returns. The return-code field gets the success
	 * code only when the handler left it empty.
	 */
	public Object processRequest(GWProtocolDef protocol, GWHandlerDef handlerDef, Map<Integer, String> params,
			Map<Integer, String> response) throws Throwable {
		Object result = null;
		String code = params.get(protocol.getActionField());

		if (handlerDef == null) {
			logger.debug("no protocol provided :" + code);
			response.put(protocol.getRetCodeField(), protocol.getErrorCode());
			response.put(protocol.getErrorField(), "no protocol : " + code);
			// Boolean false is not a TransferRequest, so handleRequest sends this error reply at
			// once.
			return false;
		}

		logger.debug("call service [" + handlerDef.action + "].");
		try {
			MethodDef methodDef = serviceHelper.getMethodDef(handlerDef.action);
			Method method = methodDef.getMethod();
			Object handler = MagicFactory.getProxy(method.getDeclaringClass());

			Object[] paramsValue = new Object[] { params, response };

			result = method.invoke(handler, paramsValue);
			if (response.get(protocol.getRetCodeField()) == null) {
				response.put(protocol.getRetCodeField(), protocol.getSuccessCode());
			}
		} catch (Throwable ex) {
			// Unwraps the reflection wrapper so that a GWException thrown by the handler keeps its
			// own error code.
			Throwable cause = ExceptionUtil.trimInvocationException(ex);

			if (cause instanceof GWException) {
				GWException gwException = (GWException) cause;
				String errorCode = gwException.getErrorCode();
				response.put(protocol.getRetCodeField(), errorCode);
			} else {
				response.put(protocol.getRetCodeField(), protocol.getErrorCode());
			}

			String msg = ExceptionUtil.getErrorMsgForView(cause);
			logger.debug("[" + handlerDef.action + "]" + msg);
			// The error text is capped at 20 characters; a 35-character message keeps only its
			// first 20.
			if (msg != null)
				response.put(protocol.getErrorField(), msg.length() > 20 ? msg.substring(0, 20) : msg);

			logger.error("[" + handlerDef.uniqueId + "]", new FilterException(cause));

		}

		if (response.size() == 0) {
			response.put(protocol.getRetCodeField(), protocol.getErrorCode());
			response.put(protocol.getErrorField(), "系统错误");
		}

		// Echoes the request's action code back when the handler did not set one.
		if (null == response.get(protocol.getActionField())) {
			response.put(protocol.getActionField(), code);
		}

		return result;
	}

}
