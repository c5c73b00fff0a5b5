/*
 * Stand-in for the pay SDK's com.tencent.common.HttpsRequest class, written
 * only from how this project's callers (com.gd.si.wx.business.BaseBusiness)
 * use it: only the nested field sorter is provided.
 */
package com.tencent.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.thoughtworks.xstream.converters.reflection.FieldKey;
import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;

public class HttpsRequest {

    public HttpsRequest() {
    }

    /**
     * XStream field sorter that orders fields by name, so serialised elements
     * come out in alphabetical order.
     */
    public static class SelfFieldKeySorter implements FieldKeySorter {

        public SelfFieldKeySorter() {
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public Map sort(Class type, Map keyedByFieldKey) {
            List<Map.Entry> entries = new ArrayList<Map.Entry>(keyedByFieldKey.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry>() {
                public int compare(Map.Entry a, Map.Entry b) {
                    FieldKey ka = (FieldKey) a.getKey();
                    FieldKey kb = (FieldKey) b.getKey();
                    int c = ka.getFieldName().compareTo(kb.getFieldName());
                    if (c != 0) {
                        return c;
                    }
                    // same name declared at different levels: superclass (smaller depth) first
                    return ka.getDepth() - kb.getDepth();
                }
            });
            Map sorted = new LinkedHashMap();
            for (Map.Entry entry : entries) {
                sorted.put(entry.getKey(), entry.getValue());
            }
            return sorted;
        }
    }
}
