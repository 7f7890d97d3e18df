// Stand-in for the host PLM server's platform services: builds an XML document from a stream.
package com.matrixone.jdom.input;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.matrixone.jdom.Document;
import com.matrixone.jdom.Element;

public class SAXBuilder {
	public SAXBuilder() {
	}

	public Document build(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return new Document(new Element(f.newDocumentBuilder().parse(in).getDocumentElement()));
	}
}
