/*
 * Produces one token per call to next, each tagged with its kind, text, any unit, and the line and
 * column where it starts. Blanks and both comment forms are skipped first; then the first
 * character picks identifier, number, string, #word or symbol. Position counters advance one
 * character at a time, so tokens and errors carry 1-based coordinates.
 */
package com.lanvebex.EKLEngine;

/**
 * Splits an EKL text into tokens, on demand. Comments are skipped. A unit written right after a
 * number, as in 10mm, is kept on the number's token.
 */
class EKLLexer {
	static final int EOF = 0;
	static final int IDENT = 1;
	static final int INTEGER = 2;
	static final int REAL = 3;
	static final int STRING = 4;
	static final int HASHWORD = 5;
	static final int SYMBOL = 6;

	/**
	 * Two-character symbols are tried before single ones, so <= is not read as < followed by =.
	 */
	private static final String[] SYMBOLS2 = { "==", "<>", "<=", ">=", "**" };
	private static final String SYMBOLS1 = "(){},;:.=<>+-*/";

	static class Token {
		int kind;
		String image;
		String unit;
		int line;
		int column;
	}

	private final String _text;
	private int _pos = 0;
	private int _line = 1;
	private int _column = 1;

	EKLLexer(String text) {
		_text = text;
	}

	private char at(int offset) {
		int p = _pos + offset;
		// Past the end this gives '\0', which matches none of the tests that use lookahead, so
		// peeking needs no bounds checks.
		return p < _text.length() ? _text.charAt(p) : '\0';
	}

	private boolean atEnd() {
		return _pos >= _text.length();
	}

	private void advance() {
		if (_text.charAt(_pos) == '\n') {
			_line++;
			_column = 1;
		} else {
			_column++;
		}
		_pos++;
	}

	private EKLParseException lexicalError(String what) {
		return new EKLParseException("EKL: Lexical error at line " + _line + ", column " + _column + ". " + what,
				false, _line, _column);
	}

	private static boolean isIdentStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isIdentPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private void skipBlanksAndComments() {
		while (!atEnd()) {
			char c = at(0);
			if (Character.isWhitespace(c)) {
				advance();
			} else if (c == '/' && at(1) == '/') {
				while (!atEnd() && at(0) != '\n')
					advance();
			} else if (c == '/' && at(1) == '*') {
				advance();
				advance();
				while (!(at(0) == '*' && at(1) == '/')) {
					if (atEnd())
						throw lexicalError("Unterminated comment.");
					advance();
				}
				advance();
				advance();
			} else {
				return;
			}
		}
	}

	private void readWord() {
		while (!atEnd() && isIdentPart(at(0)))
			advance();
	}

	Token next() {
		skipBlanksAndComments();
		Token t = new Token();
		t.line = _line;
		t.column = _column;
		int start = _pos;
		char c = at(0);
		if (atEnd()) {
			t.kind = EOF;
			t.image = "<EOF>";
			return t;
		} else if (isIdentStart(c)) {
			readWord();
			t.kind = IDENT;
		} else if (isDigit(c)) {
			t.kind = INTEGER;
			while (isDigit(at(0)))
				advance();
			// "3.x" is a method or attribute of 3, not a real number
			if (at(0) == '.' && !isIdentStart(at(1))) {
				t.kind = REAL;
				advance();
				while (isDigit(at(0)))
					advance();
			}
			// An exponent needs a digit after e or after its sign, so 2e5 and 2E-3 are reals,
			// while 2em stays integer 2 with unit em.
			if ((at(0) == 'e' || at(0) == 'E')
					&& (isDigit(at(1)) || ((at(1) == '+' || at(1) == '-') && isDigit(at(2))))) {
				t.kind = REAL;
				advance();
				advance();
				while (isDigit(at(0)))
					advance();
			}
			t.image = _text.substring(start, _pos);
			// Letters right after the number form the unit, kept apart from the image: 10mm gives
			// image 10 with unit mm, while 10 mm gives two tokens.
			if (isIdentStart(at(0))) {
				int unitStart = _pos;
				readWord();
				t.unit = _text.substring(unitStart, _pos);
			}
			return t;
		} else if (c == '"') {
			advance();
			while (at(0) != '"') {
				if (atEnd())
					throw new EKLParseException("EKL: Lexical error at line " + t.line + ", column " + t.column
							+ ". Unterminated string.", false, t.line, t.column);
				// A backslash before a quote or a backslash is skipped together with it, so \"
				// does not end the string. The image keeps the quotes and the escapes as written.
				if (at(0) == '\\' && (at(1) == '"' || at(1) == '\\'))
					advance();
				advance();
			}
			advance();
			t.kind = STRING;
		} else if (c == '#' && isIdentStart(at(1))) {
			advance();
			readWord();
			t.kind = HASHWORD;
		} else {
			t.kind = SYMBOL;
			for (String s : SYMBOLS2) {
				if (_text.startsWith(s, _pos)) {
					advance();
					advance();
					t.image = s;
					return t;
				}
			}
			if (SYMBOLS1.indexOf(c) < 0)
				throw lexicalError("Encountered: \"" + c + "\".");
			advance();
		}
		t.image = _text.substring(start, _pos);
		return t;
	}
}
