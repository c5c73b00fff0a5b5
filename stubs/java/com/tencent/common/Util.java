// Stand-in for the pay SDK's class of that name, written from the project's callers (wx.business).
package com.tencent.common;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

public class Util {

	/** A new tClass read from XML under root "xml": elements named as its fields, others ignored. */
	@SuppressWarnings("rawtypes")
	public static Object getObjectFromXML(String xml, Class tClass) {
		XStream xStream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
		xStream.allowTypes(new Class[] { tClass });
		xStream.alias("xml", tClass);
		xStream.ignoreUnknownElements();
		return xStream.fromXML(xml);
	}
}
