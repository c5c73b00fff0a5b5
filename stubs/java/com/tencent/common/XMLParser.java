// Stand-in for the pay SDK's class of that name, written from the project's callers (wx.business).
package com.tencent.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {

	/** The root's child elements, name to text, in order; IllegalArgumentException for text that is not XML. */
	public static Map<String, Object> getMapFromXML(String xml)
			throws ParserConfigurationException, IOException, SAXException {
		if (xml == null) {
			throw new IllegalArgumentException("xml is null");
		}
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(null);
		Element root;
		try {
			root = builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (SAXException e) {
			throw new IllegalArgumentException("not a valid XML document: " + e.getMessage(), e);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				map.put(node.getNodeName(), node.getTextContent());
			}
		}
		return map;
	}
}
