/*
 * Checked exception thrown by the invokeMethod and execute calls, carrying an optional message and
 * cause.
 */
package com.lanvebex.knowledge_itfs;

public class KweEvaluationException extends Exception {
	private static final long serialVersionUID = 1L;

	public KweEvaluationException() {
		super();
	}

	public KweEvaluationException(String msg) {
		super(msg);
	}

	public KweEvaluationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
