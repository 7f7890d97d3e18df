// Stand-in for the host PLM server's platform services: an XML document.
package com.matrixone.jdom;

public class Document {
	private final Element root;

	public Document(Element root) {
		this.root = root;
	}

	public Element getRootElement() {
		return root;
	}
}
