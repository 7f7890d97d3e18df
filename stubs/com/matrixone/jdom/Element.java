// Stand-in for the host PLM server's platform services: an XML element (over a DOM element).
package com.matrixone.jdom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Element {
	private final org.w3c.dom.Element dom;

	public Element(org.w3c.dom.Element dom) {
		this.dom = dom;
	}

	public String getName() {
		return dom.getLocalName() != null ? dom.getLocalName() : dom.getNodeName();
	}

	public String getAttributeValue(String name) {
		return dom.hasAttribute(name) ? dom.getAttribute(name) : null;
	}

	public List<Element> getChildren(String name, Namespace ns) {
		List<Element> l = new ArrayList<>();
		String uri = ns == null ? "" : ns.getURI();
		for (Node n = dom.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element) {
				Element e = new Element((org.w3c.dom.Element) n);
				String nUri = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
				if (e.getName().equals(name) && nUri.equals(uri))
					l.add(e);
			}
		}
		return l;
	}

	/**
	 * The text of all descendant nodes, nested elements included, where JDOM's getText gives only
	 * the text directly under this element.
	 */
	public String getText() {
		return dom.getTextContent();
	}
}
