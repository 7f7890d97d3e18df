// Stand-in for the host PLM server's platform services: DOM parsing helper.
package com.matrixone.jsystem.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import matrix.util.MatrixException;

public class XMLReader {
	public XMLReader() {
	}

	public Document parseDocument(InputStream in) throws MatrixException {
		return parse(new InputSource(in));
	}

	/** A text that is not well-formed XML gives null. */
	public Document parseDocument(InputSource src) throws MatrixException {
		try {
			return parse(src);
		} catch (MatrixException e) {
			if (e.getCause() instanceof org.xml.sax.SAXException)
				return null;
			throw e;
		}
	}

	private Document parse(InputSource src) throws MatrixException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(src);
		} catch (Exception e) {
			throw new MatrixException(e);
		}
	}
}
