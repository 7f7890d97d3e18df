package com.lanvebex.knowledge_itfs;

public interface IKweVisitor {
	/**
	 * Returns false to stop the visit.
	 */
	boolean visit(Object visited);
}
