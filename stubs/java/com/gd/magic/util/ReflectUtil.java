// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Property access through getters and setters (or the field), a Map by key. */
public class ReflectUtil {

	private static final Map<Class, ClassPropStruct> structs = new ConcurrentHashMap<Class, ClassPropStruct>();

	public static Object getPropValue(Object obj, String name) {
		if (obj instanceof Map) {
			return ((Map) obj).get(name);
		}
		try {
			Method getter = getClassPropStruct(obj.getClass()).getGetterMap().get(name);
			if (getter != null) {
				return getter.invoke(obj);
			}
			return field(obj.getClass(), name).get(obj);
		} catch (ReflectiveOperationException e) {
			throw new MagicException("cannot read " + name + " of " + obj.getClass().getName(), e);
		}
	}

	/** Sets a property; text is converted to the property's type. */
	@SuppressWarnings("unchecked")
	public static void setPropValue(Object obj, String name, Object value) {
		if (obj instanceof Map) {
			((Map) obj).put(name, value);
			return;
		}
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		try {
			for (Method method : obj.getClass().getMethods()) {
				if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
					method.invoke(obj, convert(value, method.getParameterTypes()[0]));
					return;
				}
			}
			Field field = field(obj.getClass(), name);
			field.set(obj, convert(value, field.getType()));
		} catch (ReflectiveOperationException e) {
			throw new MagicException("cannot set " + name + " of " + obj.getClass().getName(), e);
		}
	}

	private static Object convert(Object value, Class type) {
		return value instanceof String && type != String.class ? JSONParser.strToObject((String) value, type) : value;
	}

	private static Field field(Class cls, String name) throws NoSuchFieldException {
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}

	/** The public getters of a class (getX or isX), by property name in alphabetical order. */
	public static ClassPropStruct getClassPropStruct(Class cls) {
		ClassPropStruct struct = structs.get(cls);
		if (struct == null) {
			Map<String, Method> getters = new TreeMap<String, Method>();
			for (Method method : cls.getMethods()) {
				String name = method.getName();
				int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
				if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
						&& !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
					getters.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method);
				}
			}
			struct = new ClassPropStruct(getters.keySet().toArray(new String[0]), getters);
			structs.put(cls, struct);
		}
		return struct;
	}
}
