// Stand-in for the host framework's (com.gd.magic) interface, written from the project's callers.
package com.gd.magic;

import java.io.PrintWriter;

/** An HTTP response as the framework hands it to a web service. */
public interface Response {

	PrintWriter getWriter();

	void setStatus(int status);

	void addHeader(String name, String value);
}
