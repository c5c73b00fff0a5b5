/*
 * Serves one plain string request per connection. It reads the message in the configured charset,
 * or GBK when "charset" is unset or empty. The text goes as the single String argument to the
 * method named by the "service_method" property, called on a MagicFactory proxy of that method's
 * declaring class. A non-null String result is written back. Any error is logged rather than
 * thrown, and in every case the output stream and reader are closed and the helper session is
 * cleared.
 */
package com.gd.si.yhb;

import com.gd.magic.FilterException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

/**
 * 接收程序。适用于格式简单的字符串报文交互：
 * 按配置的字符集（默认GBK）读取报文，交给service_method配置的方法处理，并把返回的字符串写回。
 */
public class StrMesgParse implements Service {

	private static Logger logger = Logger.getLogger(StrMesgParse.class);
	MagicHelper helper =  MagicFactory.getHelper();

	public void handleRequest(IoSession session, InputStream inStream,
			OutputStream out, Properties properties) {
		logger.debug("StrMesgParse " + Thread.currentThread().hashCode()
				+ " start");
		String charset = properties.getProperty("charset");
		if (StringUtils.isEmpty(charset)) {
			charset = "GBK";
		}
		InputStreamReader inputStreamReader = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			inputStreamReader = new InputStreamReader(inStream, charset);
			outputStreamWriter = new OutputStreamWriter(out, charset);
			helper.setLoginIP(session.getRemoteAddress().toString());
			ServiceHelper serviceHelper = MagicFactory
					.getService(ServiceHelper.class);
			MethodDef methodDef = serviceHelper.getMethodDef(properties
					.getProperty("service_method"));
			Object handler = MagicFactory.getProxy(methodDef.getMethod()
					.getDeclaringClass());
			// Only one read is made, so the handler gets at most 1024 characters: whatever this
			// call returns, even if the peer sends more.
			char[] buffer = new char[1024];
			int len = inputStreamReader.read(buffer, 0, buffer.length);
			// A result of -1 means the stream ended before any character arrived, so the handler
			// is never called.
			if (len != -1) {
				String returnStr = (String) methodDef.getMethod().invoke(
						handler, new String(buffer, 0, len));
				// A null result writes nothing, but the streams are still flushed and closed, so
				// the peer sees an empty reply.
				if (returnStr != null) {
					outputStreamWriter.write(returnStr);
				}
				outputStreamWriter.flush();
				out.flush();
			} else {
				logger.debug("没有收到报文关闭连接。（可能对方没有flush）");
			}
		} catch (Throwable ex) {
			// Unwraps the reflective invocation exception so the log shows the handler's own
			// error.
			Throwable cause = ExceptionUtil.trimInvocationException(ex);
			logger.error("StrMesgParse ", new FilterException(cause));
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (inputStreamReader != null) {
				try {

					inputStreamReader.close();
				} catch (Exception e) {
				}
			}
			helper.setSession(null);
			logger.debug("StrMesgParse " + Thread.currentThread().hashCode()
					+ " stopped");
		}
	}
}
