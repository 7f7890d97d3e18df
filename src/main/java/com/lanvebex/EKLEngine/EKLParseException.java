package com.lanvebex.EKLEngine;

/**
 * Error found while reading an EKL program. Syntax errors and semantic errors have isParseError()
 * true, lexical errors false. Lines and columns start at 1, and are -1 when unknown.
 */
public class EKLParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public int line = -1;
	public int column = -1;
	private final boolean _isParseError;

	public EKLParseException(String msg, boolean isParseError) {
		super(msg);
		_isParseError = isParseError;
	}

	public EKLParseException(String msg, boolean isParseError, int line, int column) {
		this(msg, isParseError);
		this.line = line;
		this.column = column;
	}

	public boolean isParseError() {
		return _isParseError;
	}
}
