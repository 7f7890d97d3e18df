/*
 * Checked exception that carries only a message, never a cause.
 */
package com.lanvebex.knowledge_itfs;

public class PLMKweException extends Exception {
	private static final long serialVersionUID = 1L;

	public PLMKweException(String msg) {
		super(msg);
	}
}
