/*
 * Stand-in for the pay SDK's com.tencent.common.Signature class, written only
 * from how this project's callers (com.gd.si.wx.business.BaseBusiness and the
 * protocol data classes) use it.
 */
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

    public Signature() {
    }

    /**
     * Computes the sign of the given parameters: every entry except
     * {@code sign} whose value is non-null and non-empty, sorted by key,
     * joined as {@code k=v} with {@code &}, followed by {@code &key=<key>};
     * the upper-case MD5 hex of the UTF-8 bytes of that string.
     *
     * @param map the parameters
     * @param key the shared key
     * @return the sign
     */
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

    /**
     * Computes the sign of an object's own non-empty fields (those of its
     * class and all superclasses, {@code sign} excluded), as
     * {@link #getSign(Map, String)} does for a map.
     *
     * @param obj the object
     * @param key the shared key
     * @return the sign
     */
    public static String getSignFromObject(Object obj, String key) {
        return getSign(fieldsOf(obj), key);
    }

    /**
     * Checks the {@code sign} entry of the map against the sign recomputed
     * from its other entries.
     *
     * @param map the parameters, including {@code sign}
     * @param key the shared key
     * @return true if the sign is present and matches
     */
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
