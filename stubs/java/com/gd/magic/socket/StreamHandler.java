// Stand-in for the host framework's (com.gd.magic.socket) class, written from the project's callers.
package com.gd.magic.socket;

import com.gd.magic.MagicFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;
import org.apache.mina.handler.StreamIoHandler;

/**
 * Serves each session on a pool thread: the server's service gets
 * handleRequest(session, in, out, properties) again and again while the session stays connected.
 */
public class StreamHandler extends StreamIoHandler implements ServerAware {

	private static Logger logger = Logger.getLogger(StreamHandler.class);

	protected SocketStreamServer server;

	public void setServer(SocketStreamServer server) {
		this.server = server;
	}

	@Override
	protected void processStreamIo(final IoSession session, final InputStream in, final OutputStream out) {
		// a reader still waiting when the session closes gets the end of its stream
		session.getCloseFuture().addListener(future -> {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		});
		MagicFactory.getGlobalThreadPool().execute(() -> {
			Object service = server.getService();
			try {
				Method handle = service.getClass().getMethod("handleRequest", IoSession.class, InputStream.class,
						OutputStream.class, Properties.class);
				while (session.isConnected()) {
					handle.invoke(service, session, in, out, server.getProperties());
				}
			} catch (Exception e) {
				logger.error("session failed", e);
				session.close();
			}
		});
	}
}
