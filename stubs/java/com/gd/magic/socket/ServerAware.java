// Stand-in for the host framework's (com.gd.magic.socket) interface, written from the project's callers.
package com.gd.magic.socket;

/** A handler told which server it works for. */
public interface ServerAware {

	void setServer(SocketStreamServer server);
}
