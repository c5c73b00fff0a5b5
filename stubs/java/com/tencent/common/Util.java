/*
 * Stand-in for the pay SDK's com.tencent.common.Util class, written only from
 * how this project's callers (com.gd.si.wx.business.*) use it.
 */
package com.tencent.common;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

public class Util {

    public Util() {
    }

    /**
     * Reads an XML document whose root element is {@code xml} into a new
     * instance of {@code tClass}. Child element names map unchanged to field
     * names (underscores included); elements without a matching field are
     * ignored.
     *
     * @param xml    the XML text
     * @param tClass the class to create
     * @return the populated object
     */
    @SuppressWarnings("rawtypes")
    public static Object getObjectFromXML(String xml, Class tClass) {
        XStream xStream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
        xStream.allowTypes(new Class[] {tClass});
        xStream.alias("xml", tClass);
        xStream.ignoreUnknownElements();
        return xStream.fromXML(xml);
    }
}
