// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns text into a value of a given type: strings, primitives and their wrappers, BigDecimal, a
 * Date from its millis, and arrays from a JSON array.
 */
public class JSONParser {

	public static Object strToObject(String text, Class type) {
		return strToObject(text, type, type.getComponentType());
	}

	public static Object strToObject(String text, Class type, Class componentType) {
		if (type == String.class || type == Object.class) {
			return text;
		}
		if (text == null || text.trim().isEmpty()) {
			return type.isPrimitive() ? defaultValue(type) : null;
		}
		text = text.trim();
		if (type.isArray()) {
			List<String> items = splitArray(text);
			Object array = Array.newInstance(componentType, items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, strToObject(items.get(i), componentType, componentType.getComponentType()));
			}
			return array;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == char.class || type == Character.class) {
			return text.charAt(0);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(text);
		} else if (Date.class.isAssignableFrom(type)) {
			return new Date(Long.parseLong(text));
		}
		throw new MagicException("cannot convert text to " + type.getName());
	}

	private static Object defaultValue(Class type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == char.class) {
			return '\0';
		}
		return strToObject("0", type);
	}

	/** The items of a JSON array, strings without their quotes. */
	private static List<String> splitArray(String text) {
		if (!text.startsWith("[") || !text.endsWith("]")) {
			throw new MagicException("not a JSON array : " + text);
		}
		List<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (quoted && c == '\\' && i + 1 < text.length() - 1) {
				item.append(text.charAt(++i));
			} else if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (c == ',' && !quoted) {
				items.add(item.toString().trim());
				item.setLength(0);
			} else {
				item.append(c);
				any |= !Character.isWhitespace(c);
			}
		}
		if (any || !items.isEmpty()) {
			items.add(item.toString().trim());
		}
		return items;
	}
}
