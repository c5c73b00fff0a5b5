/*
 * Stand-in for the pay SDK's com.tencent.common.XMLParser class, written only
 * from how this project's callers (com.gd.si.wx.business.BaseBusiness) use it.
 */
package com.tencent.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {

    public XMLParser() {
    }

    /**
     * Parses the XML text and returns the child elements of its root element
     * as name to text content.
     *
     * @param xml the XML text
     * @return element name to text content, in document order
     * @throws IllegalArgumentException if the text is null or not well-formed XML
     *         (a DOCTYPE declaration is refused as well)
     */
    public static Map<String, Object> getMapFromXML(String xml)
            throws ParserConfigurationException, IOException, SAXException {
        if (xml == null) {
            throw new IllegalArgumentException("xml is null");
        }
        DocumentBuilder builder = newFactory().newDocumentBuilder();
        builder.setErrorHandler(null);
        Document document;
        try {
            document = builder.parse(new InputSource(new StringReader(xml.trim())));
        } catch (SAXException e) {
            throw new IllegalArgumentException("not a valid XML document: " + e.getMessage(), e);
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Element root = document.getDocumentElement();
        if (root == null) {
            return map;
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                map.put(name, node.getTextContent());
            }
        }
        return map;
    }

    private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(false);
        return factory;
    }
}
