// Stand-in for the host framework's (com.gd.magic) interface, written from the project's callers.
package com.gd.magic;

/** A service told when the factory has created it and when the host stops. */
public interface ServiceLifecyle extends Service {

	void onCreate();

	void onShutdown();
}
