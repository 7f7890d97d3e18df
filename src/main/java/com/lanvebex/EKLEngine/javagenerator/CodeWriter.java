/*
 * Wraps a Writer to emit generated Java source, adding one tab per indentation level after each
 * newline; every other write passes through unchanged.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer for generated Java source, with an indentation level applied after each newLine.
 */
public class CodeWriter extends Writer {
	private final Writer _out;
	private int _indent = 0;

	public CodeWriter(Writer out) {
		_out = out;
	}

	public void indent() {
		_indent++;
	}

	public void unindent() {
		_indent--;
	}

	/**
	 * Indentation is applied only here, so text written after indent() but before the next newLine
	 * stays at the old level; at level 2 this writes a newline and two tabs.
	 */
	public void newLine() throws IOException {
		_out.write('\n');
		for (int i = 0; i < _indent; i++)
			_out.write('\t');
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		_out.write(cbuf, off, len);
	}

	@Override
	public void flush() throws IOException {
		_out.flush();
	}

	@Override
	public void close() throws IOException {
		_out.close();
	}
}
