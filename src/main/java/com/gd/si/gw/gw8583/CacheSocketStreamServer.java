/*
 * Makes the socket server use a CacheHandle as its I/O handler, so its client sessions are tracked
 * in the connection cache.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.MagicException;
import com.gd.magic.socket.ServerAware;
import com.gd.magic.socket.SocketStreamServer;

import org.apache.mina.common.IoHandler;

public class CacheSocketStreamServer extends SocketStreamServer {
	
	@Override
    protected IoHandler createIoHandler() {
        try {
        	CacheHandle handle = new CacheHandle();
            if (handle instanceof ServerAware) {
                ((ServerAware) handle).setServer(this);
            }
            return handle;
        } catch (Exception e) {
            // Construction errors, such as cache setup failing, surface wrapped.
            throw new MagicException(e);
        }
    }

}
