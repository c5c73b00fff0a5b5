// Stand-in for the host program that runs the framework (com.gd.magic): it starts every configured
// socket server (server.<name>.*), serves web.port with web.path.<p>=<service class> on the JDK's
// HTTP server, and runs the startup actions (startup=service_method,...).
package com.gd.magic;

import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.socket.SocketStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MagicServer {

	private static Logger logger = Logger.getLogger(MagicServer.class);

	private static boolean started;

	public static void main(String[] args) throws Exception {
		start();
	}

	/** Starts the host once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		for (String key : MagicFactory.getProperties("server.").stringPropertyNames()) {
			if (key.endsWith(".port")) {
				String name = key.substring(0, key.length() - 5);
				String cls = MagicFactory.getProperty("server." + name + ".class");
				SocketStreamServer server = cls == null ? new SocketStreamServer()
						: (SocketStreamServer) Class.forName(cls).getDeclaredConstructor().newInstance();
				server.start(name);
				logger.info("server " + name + " started on port " + MagicFactory.getProperty("server." + key));
			}
		}
		String webPort = MagicFactory.getProperty("web.port");
		if (webPort != null) {
			HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(webPort)), 0);
			Properties paths = MagicFactory.getProperties("web.path.");
			for (String path : paths.stringPropertyNames()) {
				Service service = (Service) MagicFactory.getService(Class.forName(paths.getProperty(path)));
				http.createContext("/" + path, exchange -> serve(service, exchange));
			}
			http.setExecutor(MagicFactory.getGlobalThreadPool());
			http.start();
			logger.info("web started on port " + webPort);
		}
		ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
		for (String action : MagicFactory.getProperty("startup") == null ? new String[0]
				: MagicFactory.getProperty("startup").split(",")) {
			Method method = serviceHelper.getMethodDef(action.trim()).getMethod();
			method.invoke(MagicFactory.getProxy(method.getDeclaringClass()));
		}
	}

	private static void serve(Service service, HttpExchange exchange) throws IOException {
		WebResponse response = new WebResponse();
		try {
			service.handleWebRequest(new WebRequest(exchange), response);
		} catch (Exception e) {
			logger.error("web request failed", e);
			response.status = 500;
		}
		response.writer.flush();
		byte[] body = response.body.toByteArray();
		exchange.getResponseHeaders().putAll(response.headers);
		exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A request over the exchange; its parameters come from the query and a form body. */
	private static class WebRequest implements Request {

		private final HttpExchange exchange;

		private Map<String, String[]> params;

		private InputStream body;

		WebRequest(HttpExchange exchange) {
			this.exchange = exchange;
			this.body = exchange.getRequestBody();
		}

		public String getHeader(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public String getRemoteAddr() {
			return exchange.getRemoteAddress().getAddress().getHostAddress();
		}

		public Map getParameterMap() {
			if (params == null) {
				params = new LinkedHashMap<String, String[]>();
				try {
					String form = readAll(body);
					body = new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8));
					String query = exchange.getRequestURI().getRawQuery();
					parse(query == null ? "" : query);
					String type = getHeader("Content-Type");
					if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
						parse(form);
					}
				} catch (IOException e) {
					throw new MagicException("cannot read request", e);
				}
			}
			return params;
		}

		private void parse(String text) throws IOException {
			for (String pair : text.split("&")) {
				int ind = pair.indexOf('=');
				if (ind > 0) {
					params.put(URLDecoder.decode(pair.substring(0, ind), "UTF-8"),
							new String[] { URLDecoder.decode(pair.substring(ind + 1), "UTF-8") });
				}
			}
		}

		public String getParameter(String name) {
			String[] values = (String[]) getParameterMap().get(name);
			return values == null ? null : values[0];
		}

		public InputStream getInputStream() {
			return body;
		}

		public String getRequestURI() {
			return exchange.getRequestURI().getPath();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;) {
			bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A response kept in memory until the service returns. */
	private static class WebResponse implements Response {

		private int status = 200;

		private final Map<String, java.util.List<String>> headers = new HashMap<String, java.util.List<String>>();

		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));

		public PrintWriter getWriter() {
			return writer;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void addHeader(String name, String value) {
			headers.computeIfAbsent(name, k -> new java.util.ArrayList<String>()).add(value);
		}
	}
}
