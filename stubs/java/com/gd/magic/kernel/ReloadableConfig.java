// Stand-in for the host framework's (com.gd.magic.kernel) class, written from the project's callers.
package com.gd.magic.kernel;

import java.io.File;

/** A configuration read again whenever its file has changed. */
public abstract class ReloadableConfig {

	private long loadedVersion = -1;

	public abstract File getConfigFile();

	public abstract void loadConf();

	protected synchronized void loadIfNeeded() {
		File file = getConfigFile();
		long version = file != null && file.exists() ? file.lastModified() : 0;
		if (version != loadedVersion) {
			loadConf();
			loadedVersion = version;
		}
	}
}
