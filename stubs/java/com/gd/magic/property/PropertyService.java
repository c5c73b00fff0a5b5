// Stand-in for the host framework's (com.gd.magic.property) class, written from the project's callers.
package com.gd.magic.property;

import com.gd.magic.MagicFactory;

/** System settings. */
public class PropertyService {

	public String getSystemPropertyValue(String name) {
		return MagicFactory.getProperty(name);
	}

	public int getSystemPropertyAsInt(String name, int defaultValue) {
		String value = MagicFactory.getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
