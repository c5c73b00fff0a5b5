// Stand-in for the host framework's (com.gd.magic) interface, written from the project's callers.
package com.gd.magic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** An HTTP request as the framework hands it to a web service. */
public interface Request {

	String getHeader(String name);

	String getRemoteAddr();

	Map getParameterMap();

	String getParameter(String name);

	InputStream getInputStream() throws IOException;

	String getRequestURI();
}
