// Stand-in for the host framework's (com.gd.magic.socket) class, written from the project's callers:
// a MINA socket acceptor on server.<name>.port whose streams go to server.<name>.service.
package com.gd.magic.socket;

import com.gd.magic.MagicFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class SocketStreamServer {

	private Object service;

	private Properties properties;

	/** Starts the server named in the settings as server.<name>.port, .service and its properties. */
	public void start(String name) throws IOException {
		// plain heap buffers: with MINA's pooled buffers a new session loses its first data now and then
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		properties = MagicFactory.getProperties("server." + name + ".");
		service = MagicFactory.getService(MagicFactory.classFor(properties.getProperty("service")));
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		new SocketAcceptor().bind(new InetSocketAddress(Integer.parseInt(properties.getProperty("port"))),
				createIoHandler(), config);
	}

	protected IoHandler createIoHandler() {
		StreamHandler handler = new StreamHandler();
		handler.setServer(this);
		return handler;
	}

	public Object getService() {
		return service;
	}

	public Properties getProperties() {
		return properties;
	}
}
