// Stand-in for the host framework's (com.gd.magic) interface, written from the project's callers.
package com.gd.magic;

/** Marker of a framework service; web services override handleWebRequest. */
public interface Service {

	default void handleWebRequest(Request req, Response res) throws Exception {
		throw new MagicException(getClass().getName() + " does not serve web requests");
	}
}
