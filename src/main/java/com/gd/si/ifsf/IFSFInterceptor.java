/*
 * Forwards an intercepted call to the backend as one length-prefixed string over the connection
 * from getConnect, and returns the framed reply string.
 */
package com.gd.si.ifsf;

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
 * ifsf协议服务拦截器。
 */
public class IFSFInterceptor extends RemoteInterceptor {

    static Logger logger = Logger.getLogger(IFSFInterceptor.class);


    /**
     * 向后台发送请求。
     */
    public Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable {

        long begin = System.currentTimeMillis();
        logger.debug("ifsf begin: " + begin + " ms");
        RmiConnect connect = (RmiConnect) getConnect();
        try {
            OutputStream output = connect.getOutput();
            // Only the first argument is sent, and it must be a String.
            String xmlString = (String) args[0];
            IFSFUtil.sendPackage(xmlString, output);
            // Flushes so the whole request leaves before the blocking read of the reply.
            output.flush();
            DataInputStream input = connect.getInput();
            String responseStr = IFSFUtil.receivePackage(input);
            long end = System.currentTimeMillis();
            logger.debug("ifsf end: " + end + " ms");
            logger.debug("FS cost " + (end - begin) + "ms");
            return responseStr;
        } catch (IOException e) {
            // An I/O failure marks the connection invalid before closeConnect runs in finally,
            // then rethrows the original exception.
            if (connect != null)
                connect.setInvalid(true);
            throw e;
        } finally {
            closeConnect(connect);
        }
    }

    @Override
    public void setRemoteDef(RemoteDef remoteDef) {
        // Only delegates to the superclass.
        super.setRemoteDef(remoteDef);
    }

}
