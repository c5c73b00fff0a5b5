/*
 * Serves one inbound IFSF request per call. It reads a length-prefixed XML package, picks out the
 * request type, and looks it up in the protocol's handler table to find an action. It then invokes
 * that action's method on a proxy and writes the returned string back as a package. The protocol
 * file name comes from the connection properties and is resolved through an IFSFConfig cache.
 * Streams are closed and the helper's session cleared after every request, whether it succeeded or
 * not.
 */
package com.gd.si.ifsf;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

/**
 * ifsf协议服务。
 */
public class IFSFService implements Service {

    static Logger logger = Logger.getLogger(IFSFService.class);

    public final static String PROTOCOL = "protocol";

    /**
     * Magic服务助手
     */
    MagicHelper helper = MagicFactory.getHelper();

    ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

    IFSFConfig config = new IFSFConfig();

    /**
     * 准备ifsf处理协议。
     *
     * @param protocol 协议代码。
     */
    public void prepareProtocol(String protocol) {
        // Loads and caches the protocol ahead of time, so configuration errors show up before
        // requests arrive.
        config.getProtocol(protocol);
    }

    /**
     * 处理ifsf数据包并返回ifsf结果。
     */
    public void handleRequest(IoSession session, InputStream inStream, OutputStream out, Properties properties) {

        String protocolFile = properties.getProperty(PROTOCOL);
        // Called before the try, so a load failure propagates to the caller instead of being
        // logged.
        ProtocolDef protocol = config.getProtocol(protocolFile);
        if (protocol == null) {
            throw new MagicException("no protocol provided :" + protocolFile);
        }
        logger.debug("IFSFService " + Thread.currentThread().hashCode() + " start");
        DataInputStream in = null;
        try {
            helper.setLoginIP(session.getRemoteAddress().toString());
            in = new DataInputStream(inStream);

            String xml = IFSFUtil.receivePackage(in);

            // The request type is the first quoted value after the first space in the second tag.
            // For <?xml version="1.0"?><Request RequestType="Login"> it yields Login. If any
            // marker is absent, substring throws and the error is logged below.
            int ind1 = xml.indexOf("<", xml.indexOf("<") + 1);
            int ind2 = xml.indexOf(" ", ind1 + 1);
            int ind3 = xml.indexOf("\"", ind2 + 1);
            int ind4 = xml.indexOf("\"", ind3 + 1);
            String requestType = xml.substring(ind3 + 1, ind4);

            if (requestType == null) {
                throw new MagicException("no requestType provided");
            }
            String action = protocol.actionToHandler.get(requestType);
            if (action == null) {
                throw new MagicException("request type " + requestType + " has no handler defined");
            }

            MethodDef methodDef = serviceHelper.getMethodDef(action);

            // 获取方法所在类的代理class对象后调用方法
            Object handler = MagicFactory.getProxy(methodDef.getMethod().getDeclaringClass());
            String returnStr = (String) methodDef.getMethod().invoke(handler, xml);
            IFSFUtil.sendPackage(returnStr, out);
            out.flush();
        } catch (SocketException se) {
            // A dropped connection or an early end of stream ends the request quietly; finally
            // still closes the streams.
            return;
        } catch (EOFException se) {
            return;
        } catch (Throwable ex) {
            // Other failures are only logged, so the client gets no reply package.
            Throwable cause = ExceptionUtil.trimInvocationException(ex);
            logger.error("ifsf execution failed: ", new FilterException(cause));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            helper.setSession(null);
            logger.debug("IFSFService " + Thread.currentThread().hashCode() + " stopped");
        }
    }
}
