package com.melraro.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the XML messages of MCHelper.
 */
public class TSXMLHelper {
	/**
	 * Appends a new element to parent, or makes it the root of a new document when parent is null.
	 * attrs are name/value pairs; a null value adds no attribute.
	 */
	public static Element createElement(Element parent, String tag, Object... attrs) throws ParserConfigurationException {
		Element element;
		if (parent == null) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			element = doc.createElement(tag);
			doc.appendChild(element);
		} else {
			element = parent.getOwnerDocument().createElement(tag);
			parent.appendChild(element);
		}
		addAttrs(element, attrs);
		return element;
	}

	public static void addAttrs(Element element, Object... attrs) {
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i + 1] != null)
				element.setAttribute(String.valueOf(attrs[i]), String.valueOf(attrs[i + 1]));
		}
	}

	public static void createText(Element parent, String text) {
		parent.appendChild(parent.getOwnerDocument().createTextNode(text));
	}

	/**
	 * The node as XML text, without an XML declaration.
	 */
	public static String node2string(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses xml and returns its document element.
	 */
	public static Element parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	public static Element getFirstChildElement(Element parent) {
		return elementFrom(parent.getFirstChild());
	}

	public static Element getNextSibling(Element element) {
		return elementFrom(element.getNextSibling());
	}

	private static Element elementFrom(Node node) {
		while (node != null && !(node instanceof Element))
			node = node.getNextSibling();
		return (Element) node;
	}
}
