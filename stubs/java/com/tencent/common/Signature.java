// Stand-in for the pay SDK's class of that name, written from the project's callers (wx.business
// and the protocol data classes).
package com.tencent.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class Signature {

	private static final String SIGN = "sign";

	/** Upper-case MD5 of the sorted non-empty "k=v" pairs but sign, joined by '&', then "&key=" and the key. */
	public static String getSign(Map<String, Object> map, String key) {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getKey() == null || SIGN.equals(entry.getKey())) {
				continue;
			}
			if (isEmpty(entry.getValue())) {
				continue;
			}
			names.add(entry.getKey());
		}
		Collections.sort(names);
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			sb.append(name).append('=').append(map.get(name).toString()).append('&');
		}
		sb.append("key=").append(key);
		return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase(Locale.ROOT);
	}

	/** The sign of an object's own non-empty fields, those of its superclasses included. */
	public static String getSignFromObject(Object obj, String key) {
		return getSign(fieldsOf(obj), key);
	}

	/** True when the map's sign is there and is the one its other entries give. */
	public static boolean checkSign(Map<String, Object> map, String key) {
		if (map == null) {
			return false;
		}
		Object sign = map.get(SIGN);
		if (isEmpty(sign)) {
			return false;
		}
		return getSign(map, key).equals(sign.toString());
	}

	/** Non-static, non-empty fields of obj's class hierarchy, except sign. */
	static Map<String, Object> fieldsOf(Object obj) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || field.isSynthetic()) {
					continue;
				}
				String name = field.getName();
				if (SIGN.equals(name) || map.containsKey(name)) {
					continue;
				}
				Object value;
				try {
					field.setAccessible(true);
					value = field.get(obj);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("cannot read field " + name, e);
				}
				if (!isEmpty(value)) {
					map.put(name, value);
				}
			}
		}
		return map;
	}

	private static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}
}
