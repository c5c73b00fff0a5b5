/*
 * Turns Java values into JSON-style text by appending to one shared StringBuffer. The public
 * objectToStr chooses a writer by runtime type, and the map, collection, iterator, array and
 * view-object writers call back into it for each element, so nested values recurse. The support
 * check decides what gets written: arrays keep an unsupported element's slot as null, while maps,
 * iterators and view objects skip unsupported or null values. Every string and map key goes
 * through escape.
 */
package com.gd.si.mobile;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ViewObject;
import com.gd.magic.util.ClassPropStruct;
import com.gd.magic.util.ReflectUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * 定制的JSON转换器,功能有一定限制如下:
 *<br><strong>1).对于对象的转换会忽略不支持的类型,
 *<br>2).对象如果是Entity的子类,则忽略集合及数组属性,实体类型的属性用其主键代表
 *<br>3).不支持java标准类型Class转换</strong>
 */
public class MJSONFormatter {

	/**
	 * Arrays keep every position, so an element of an unsupported type still takes its slot and is
	 * written as null.
	 */
	private static void arrayToStr(StringBuffer sb, Object o, boolean escape) {
		sb.append("[");

		for (int i = 0; i < Array.getLength(o); i++) {
			Object value = Array.get(o, i);
			if (i > 0) {
				sb.append(',');
			}
			// A newline follows the comma before index 9, 19 and so on, which breaks long output
			// every ten elements.
			if (i % 10 == 9) {
				sb.append('\n');
			}
			if (value == null || support(value.getClass())) {
				objectToStr(sb, value, escape);
			} else {
				sb.append("null");
			}

		}

		sb.append("]");
	}

	private static void iteratorToStr(StringBuffer sb, Iterator iter,
			boolean escape) {
		sb.append("[");

		boolean first = true;
		int count = 0;
		while (iter.hasNext()) {
			Object value = iter.next();
			// Unlike arrays, null and unsupported elements are dropped here, and count only
			// advances for written elements, so the line breaks follow output positions.
			if (value == null || !support(value.getClass())) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			if (count % 10 == 9) {
				sb.append('\n');
			}

			objectToStr(sb, value, escape);
			count++;
		}

		sb.append("]");
	}

	private static void mapToStr(StringBuffer sb, Map map, boolean escape) {
		sb.append("{");

		boolean first = true;
		int count = 0;
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (value == null || !support(value.getClass())) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			if (count % 10 == 9) {
				sb.append('\n');
			}

			sb.append('"');
			// The key goes through String.valueOf before escaping, so a null key is written as
			// "null" and a numeric key 5 as "5".
			sb.append(escape(String.valueOf(key)));
			sb.append("\":");
			objectToStr(sb, value, escape);
			count++;
		}
		sb.append("}");
	}

	public static String objectToStr(Object o) {
		return objectToStr(o, false);
	}

	public static String objectToStr(Object o, boolean escape) {
		StringBuffer sb = new StringBuffer();
		objectToStr(sb, o, escape);
		return sb.toString();
	}

	/**
	 * Dispatch order matters because the first matching branch wins; for example, a ViewObject
	 * that also implements Map is written through its getters. Dates become epoch milliseconds, so
	 * new Date(0) is written as 0.
	 */
	private static void objectToStr(StringBuffer sb, Object o, boolean escape) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof String) {
			sb.append('"');
			String s = o.toString();
			s = escape(s);
			sb.append(s);
			sb.append('"');
		} else if (o instanceof Character) {
			sb.append('"');
			// The single quote is written as is, matching escape, which also leaves it unescaped.
			if (((Character) o).charValue() == '\'') {
				sb.append('\'');
			} else {
				sb.append(escape(o.toString()));
			}
			sb.append('"');
		} else if (o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Number) {
			sb.append(o);
		} else if (o instanceof Date) {
			sb.append(((Date) o).getTime());
		} else if (o instanceof ViewObject) {
			viewObjectToStr(sb, (ViewObject) o, escape);
		} else if (o instanceof Map) {
			mapToStr(sb, (Map) o, escape);
		} else if (o instanceof Collection) {
			iteratorToStr(sb, ((Collection) o).iterator(), escape);
		} else if (o instanceof Iterator) {
			iteratorToStr(sb, (Iterator) o, escape);
		} else if (o.getClass().isArray()) {
			arrayToStr(sb, o, escape);
		} else {
			sb.append("null");// 不可转换的类型
		}
	}

	static boolean support(Class c) {
		return c.isArray()
				|| c == String.class
				|| Number.class.isAssignableFrom(c)
				|| c == Boolean.class
				|| c == Character.class
				|| ViewObject.class.isAssignableFrom(c)
				|| Map.class.isAssignableFrom(c)
				|| Collection.class.isAssignableFrom(c)
				|| Date.class.isAssignableFrom(c)
				|| Iterator.class.isAssignableFrom(c);

	}

	private static void viewObjectToStr(StringBuffer sb, ViewObject o,
			boolean escape) {

		sb.append("{");

		Class c = o.getClass();
		ClassPropStruct cps = ReflectUtil.getClassPropStruct(c);

		try {
			String[] propNames = cps.getPropNames();
			int count = 0;
			boolean first = true;
			for (String name : propNames) {

				Method getter = (Method) cps.getGetterMap().get(name);
				// For Entity objects, getters that return collections or arrays are skipped before
				// they are invoked, so those properties are never read.
				if (o instanceof Entity) {
					if (Collection.class
							.isAssignableFrom(getter.getReturnType())
							|| getter.getReturnType().isArray())
						continue;
				}
				Object value = getter.invoke(o, (Object[]) null);

				if (o instanceof Entity) {
					// A property whose declared type is an Entity is replaced by that entity's
					// getId() value, so nested entities are written as their keys rather than as
					// objects.
					if (Entity.class.isAssignableFrom(getter.getReturnType())) {
						if (value != null) {
							value = ((Entity) value).getId();
						}
					}
				}

				if (value == null || !support(value.getClass())) {
					continue;
				}

				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				if (count % 10 == 9) {
					sb.append('\n');
				}

				sb.append("\"");
				sb.append(name);
				sb.append("\":");
				objectToStr(sb, value, escape);
				count++;
			}
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {

			throw new MagicException(e);
		}
		sb.append('}');
	}

	private static String escape(String str) {

		if (null == str) {
			return str;
		}

		StringBuilder writer = new StringBuilder(str.length() + 10);
		int sz = str.length();
		for (int i = 0; i < sz; i++) {
			char ch = str.charAt(i);

			if (ch < ' ') {
				// 控制字符只保留已知的转义,其余丢弃
				switch (ch) {
				case '\b':
					writer.append('\\');
					writer.append('b');
					break;
				case '\t':
					writer.append('\\');
					writer.append('t');
					break;
				case '\n':
					writer.append('\\');
					writer.append('n');
					break;
				case '\f':
					writer.append('\\');
					writer.append('f');
					break;
				case '\r':
					writer.append('\\');
					writer.append('r');
					break;
				default:
					break;
				}
				continue;
			}

			switch (ch) {
			case '\'':
				writer.append('\'');
				break;
			case '"':
				writer.append('\\');
				writer.append('"');
				break;
			case '\\':
				writer.append('\\');
				writer.append('\\');
				break;
			default:
				writer.append(ch);
			}
		}
		return writer.toString();

	}
}
