// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

import java.lang.reflect.Method;
import java.util.Map;

/** The readable properties of a class: their names, in order, and their getters. */
public class ClassPropStruct {

	private final String[] propNames;

	private final Map<String, Method> getterMap;

	ClassPropStruct(String[] propNames, Map<String, Method> getterMap) {
		this.propNames = propNames;
		this.getterMap = getterMap;
	}

	public String[] getPropNames() {
		return propNames;
	}

	public Map<String, Method> getGetterMap() {
		return getterMap;
	}
}
