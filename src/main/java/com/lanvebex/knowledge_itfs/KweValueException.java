package com.lanvebex.knowledge_itfs;

/**
 * Raised when a value cannot be read as the requested kind.
 */
public class KweValueException extends KweEvaluationException {
	private static final long serialVersionUID = 1L;

	public KweValueException(String msg) {
		super(msg);
	}
}
