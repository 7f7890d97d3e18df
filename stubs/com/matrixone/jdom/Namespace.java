// Stand-in for the host PLM server's platform services: an XML namespace.
package com.matrixone.jdom;

public class Namespace {
	private final String uri;

	private Namespace(String uri) {
		this.uri = uri;
	}

	public static Namespace getNamespace(String uri) {
		return new Namespace(uri == null ? "" : uri);
	}

	public String getURI() {
		return uri;
	}
}
