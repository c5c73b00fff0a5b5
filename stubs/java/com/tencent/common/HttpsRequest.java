// Stand-in for the pay SDK's class of that name, written from the project's callers (wx.business):
// only its field sorter.
package com.tencent.common;

import com.thoughtworks.xstream.converters.reflection.FieldKey;
import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpsRequest {

	/** Orders an XStream class's fields by name, so its elements come out in that order. */
	public static class SelfFieldKeySorter implements FieldKeySorter {

		@SuppressWarnings({ "rawtypes", "unchecked" })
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
					// one name declared at two levels: the superclass's first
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
