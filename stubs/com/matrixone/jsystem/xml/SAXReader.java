// Stand-in for the host PLM server's platform services: SAX parsing with optional XSD validation.
package com.matrixone.jsystem.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.helpers.DefaultHandler;

public class SAXReader {
	private final Map<String, Boolean> features = new HashMap<>();
	private final List<QName> schemas = new ArrayList<>();
	private ErrorHandler errorHandler;

	public SAXReader() {
	}

	public void setFeature(String uri, boolean value) {
		features.put(uri, value);
	}

	/** Each QName: namespace URI, local part = URL of the schema file. */
	public void preloadSchemas(QName[] names) {
		for (QName q : names)
			schemas.add(q);
	}

	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	public void parse(InputStream in) throws Exception {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(features.getOrDefault("http://xml.org/sax/features/namespaces", true));
		boolean validate = features.getOrDefault("http://xml.org/sax/features/validation", false)
				|| features.getOrDefault("http://apache.org/xml/features/validation/schema", false);
		if (validate && !schemas.isEmpty()) {
			Source[] sources = new Source[schemas.size()];
			for (int i = 0; i < sources.length; i++) {
				String url = schemas.get(i).getLocalPart();
				sources[i] = new StreamSource(new URL(url).openStream(), url);
			}
			f.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources));
		}
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
				if (errorHandler != null)
					errorHandler.error(e);
				else
					throw e;
			}

			@Override
			public void warning(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
				if (errorHandler != null)
					errorHandler.warning(e);
			}

			@Override
			public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
				if (errorHandler != null)
					errorHandler.fatalError(e);
				throw e;
			}
		};
		f.newSAXParser().parse(in, handler);
	}
}
