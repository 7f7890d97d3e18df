/*
 * Reads tokens from the lexer through a lookahead buffer and descends one method per grammar rule,
 * each returning the node the generator builds for it. Before each generator call it moves the
 * generator's position to the token the construct is reported at, which is often not its first
 * token: a block at its opening brace, a binary operation at its operator. Operators become nested
 * function calls, except comparisons, which become method calls on the left operand. Syntax errors
 * list the expected tokens; semantic errors come from the generator.
 */
package com.lanvebex.EKLEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanvebex.EKLEngine.EKLLexer.Token;
import com.lanvebex.EKLEngine.javagenerator.BlockDefinition;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.SourceLineNode;
import com.lanvebex.EKLEngine.javagenerator.Writable;
import com.lanvebex.EKLEngine.lib.core.AttributeMode;

/**
 * Recursive-descent parser of EKL programs. It builds nothing itself: each construct is handed to
 * the generator's hooks, after the generator's position is set to the construct's token.
 *
 * <pre>
 * program   := '#Prog' (IDENT|STRING) '(' [param (',' param)*] ')' ':' typeRef block EOF
 * param     := IDENT ':' ('#In'|'#Out'|'#InOut') typeRef
 * typeRef   := IDENT | STRING
 * block     := '{' statement* '}'
 * statement := ';' | block
 *            | 'let' IDENT ['(' typeRef ')'] ['=' expr] [';']
 *            | 'set' postfix '=' expr [';']
 *            | 'if' '(' expr ')' statement ['else' statement]
 *            | 'for' IDENT ('inside'|'while') expr statement
 *            | expr ['=' expr] [';']
 * expr      := and ('or' and)*        and := cmp ('and' cmp)*
 * cmp       := add [('=='|'<>'|'<'|'>'|'<='|'>='|'like') add]
 * add       := mul (('+'|'-') mul)*   mul := pow (('*'|'/') pow)*   pow := unary ['**' pow]
 * unary     := ('-'|'not') unary | postfix
 * postfix   := primary ('.' IDENT ['(' args ')'] | '.' '(' typeRef ')')*
 * primary   := NUMBER[UNIT] | STRING | 'true' | 'false' | IDENT '(' args ')' | IDENT
 *            | '(' expr [':' typeRef] ')'
 * </pre>
 */
class EKLParser {
	/**
	 * These words can never be identifiers. "inside" and "while" are not in the set, so they stay
	 * valid names outside a for, and "like" acts as an operator only after an operand.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(
			Arrays.asList("let", "set", "if", "else", "for", "true", "false", "and", "or", "not"));
	/**
	 * These are the tokens listed in the error when no expression can start at the current token.
	 */
	private static final String[] EXPRESSION_START = { "<INTEGER>", "<REAL>", "<STRING>", "<IDENTIFIER>", "\"true\"",
			"\"false\"", "\"(\"", "\"-\"", "\"not\"" };

	private final EKLLexer _lexer;
	private final EKLCodeGenerator _gen;
	/**
	 * Holds tokens read but not yet consumed; peek fills it only up to the index asked for.
	 */
	private final List<Token> _ahead = new ArrayList<Token>();

	EKLParser(EKLLexer lexer, EKLCodeGenerator gen) {
		_lexer = lexer;
		_gen = gen;
	}

	private Token peek(int k) {
		while (_ahead.size() <= k)
			_ahead.add(_lexer.next());
		return _ahead.get(k);
	}

	private Token tok() {
		return peek(0);
	}

	private Token consume() {
		peek(0);
		return _ahead.remove(0);
	}

	private static boolean is(Token t, String image) {
		// String tokens never match a keyword or symbol, so "if" written as a string is not the if
		// keyword; the end token never matches either.
		return t.kind != EKLLexer.STRING && t.kind != EKLLexer.EOF && t.image.equals(image);
	}

	private boolean is(String image) {
		return is(tok(), image);
	}

	private boolean accept(String image) {
		if (!is(image))
			return false;
		consume();
		return true;
	}

	private Token expect(String image) {
		if (!is(image))
			throw error("\"" + image + "\"");
		return consume();
	}

	private EKLParseException error(String... expected) {
		Token t = tok();
		StringBuilder sb = new StringBuilder("EKL:\nEncountered \"").append(t.image).append("\" at line ")
				.append(t.line).append(", column ").append(t.column).append(".\nWas expecting one of:");
		for (String e : expected)
			sb.append("\n    ").append(e);
		return new EKLParseException(sb.toString(), true, t.line, t.column);
	}

	private boolean isIdentifier(Token t) {
		return t.kind == EKLLexer.IDENT && !KEYWORDS.contains(t.image);
	}

	private Token identifier() {
		if (!isIdentifier(tok()))
			throw error("<IDENTIFIER>");
		return consume();
	}

	private static String unquote(Token t) {
		// Drops the first and last characters of a string token, its quotes; escapes inside stay
		// as written.
		return t.kind == EKLLexer.STRING ? t.image.substring(1, t.image.length() - 1) : t.image;
	}

	private Token typeRef() {
		if (tok().kind != EKLLexer.STRING && !isIdentifier(tok()))
			throw error("<IDENTIFIER>", "<STRING>");
		return consume();
	}

	private void at(Token t) {
		_gen.setCurrentPosition(t.line, t.column);
	}

	void parseProgram() {
		// The name may be an identifier or a string, and it is unquoted before it reaches the
		// generator.
		expect("#Prog");
		Token name = typeRef();
		at(name);
		_gen.declareProgram(unquote(name));
		expect("(");
		if (!is(")")) {
			do {
				parseParameter();
			} while (accept(","));
		}
		expect(")");
		expect(":");
		Token returned = typeRef();
		at(returned);
		_gen.declareReturnedType(unquote(returned));
		BlockDefinition body = parseBlock();
		// Text after the body's closing brace is an error, so a program is one header and one
		// block, and the body is set only after this check.
		if (tok().kind != EKLLexer.EOF)
			throw error("<EOF>");
		_gen.setMethodBody(body);
	}

	private void parseParameter() {
		Token name = identifier();
		expect(":");
		Token mode = tok();
		AttributeMode m = mode.kind == EKLLexer.HASHWORD ? AttributeMode.fromString(mode.image) : null;
		// Any token other than a #word, or a #word that fromString does not map, gives the
		// expected-modes error before the token is consumed.
		if (m == null)
			throw error("\"#In\"", "\"#Out\"", "\"#InOut\"");
		consume();
		Token type = typeRef();
		// The position goes back to the parameter name after the type is read, so a duplicate-name
		// or unknown-type error points at the name.
		at(name);
		_gen.declareArgument(name.image, unquote(type), m);
	}

	private BlockDefinition parseBlock() {
		Token open = expect("{");
		List<Writable> statements = new ArrayList<Writable>();
		while (!is("}")) {
			if (tok().kind == EKLLexer.EOF)
				throw error("\"}\"");
			Writable w = parseStatement();
			if (w != null)
				statements.add(w);
		}
		consume();
		// The closing brace is consumed first, but the block is reported at its opening brace.
		at(open);
		return _gen.makeBlock(statements);
	}

	/**
	 * Null for an empty statement.
	 */
	private Writable parseStatement() {
		Token start = tok();
		if (accept(";"))
			return null;
		Writable w;
		if (is("{"))
			w = parseBlock();
		else if (is("let"))
			w = parseLet();
		else if (is("set"))
			w = parseSet();
		else if (is("if"))
			w = parseIf();
		else if (is("for"))
			w = parseFor();
		else
			w = parseExpressionStatement();
		// The semicolon after a statement is optional; one is eaten here and any further ones are
		// parsed as empty statements.
		accept(";");
		// Only SourceLineNode statements get the line of their first token, and only when the
		// generator asks for it.
		if (_gen.withSourceLineNumber() && w instanceof SourceLineNode)
			((SourceLineNode) w).setLineNumber(start.line);
		return w;
	}

	private Writable parseBody() {
		Writable w = parseStatement();
		// An empty statement used as the body of if, else or for becomes an empty block, so those
		// hooks get no null body; a missing else still gives null.
		return w != null ? w : _gen.makeBlock(new ArrayList<Writable>());
	}

	private Writable parseLet() {
		consume();
		Token name = identifier();
		String type = null;
		ExpressionInvocation init = null;
		if (accept("(")) {
			type = unquote(typeRef());
			expect(")");
		}
		if (accept("="))
			init = parseExpression();
		else if (type == null)
			throw error("\"(\"", "\"=\"");
		at(name);
		return _gen.makeVariableDefinition(name.image, type, init);
	}

	private Writable parseSet() {
		consume();
		Token start = tok();
		// The target is parsed as postfix, not as a full expression, so set a + b = 1 stops at a
		// and then fails on +.
		ExpressionInvocation lhs = parsePostfix();
		expect("=");
		ExpressionInvocation rhs = parseExpression();
		at(start);
		return _gen.makeExpressionAffectationWithCast(lhs, rhs);
	}

	private Writable parseIf() {
		consume();
		expect("(");
		Token start = tok();
		ExpressionInvocation cond = parseExpression();
		expect(")");
		Writable thenPart = parseBody();
		Writable elsePart = accept("else") ? parseBody() : null;
		at(start);
		return _gen.makeIfThenElse(cond, thenPart, elsePart);
	}

	private Writable parseFor() {
		consume();
		Token var = identifier();
		if (accept("inside")) {
			ExpressionInvocation list = parseExpression();
			Writable body = parseBody();
			at(var);
			return _gen.makeForInInstruction(var.image, list, body);
		}
		if (!accept("while"))
			throw error("\"inside\"", "\"while\"");
		// The while condition is checked as Boolean before the body is parsed, so a bad condition
		// is reported before any error in the body.
		Token start = tok();
		ExpressionInvocation cond = parseExpression();
		at(start);
		_gen.checkBooleanCondition(cond);
		Writable body = parseBody();
		at(var);
		return _gen.makeForWhileInstruction(var.image, cond, body);
	}

	private Writable parseExpressionStatement() {
		Token start = tok();
		ExpressionInvocation e = parseExpression();
		// Without set, an expression followed by = becomes a plain assignment with no conversion
		// of the right side.
		if (accept("=")) {
			ExpressionInvocation rhs = parseExpression();
			at(start);
			e = _gen.makeExpressionAffectation(e, rhs);
		}
		return e;
	}

	private ExpressionInvocation function(Token op, ExpressionInvocation... params) {
		at(op);
		return _gen.makeExpressionFunction(op.image, new ArrayList<ExpressionInvocation>(Arrays.asList(params)));
	}

	/**
	 * Precedence from loosest is or, and, comparison, + -, * /, ** and unary. The levels or, and,
	 * + - and * / fold to the left, so a - b - c is (a - b) - c.
	 */
	private ExpressionInvocation parseExpression() {
		ExpressionInvocation l = parseAnd();
		while (is("or")) {
			Token op = consume();
			l = function(op, l, parseAnd());
		}
		return l;
	}

	private ExpressionInvocation parseAnd() {
		ExpressionInvocation l = parseComparison();
		while (is("and")) {
			Token op = consume();
			l = function(op, l, parseComparison());
		}
		return l;
	}

	/**
	 * Comparisons are methods of their left operand.
	 */
	private ExpressionInvocation parseComparison() {
		ExpressionInvocation l = parseAdditive();
		Token t = tok();
		// There is at most one comparison per level, so in a < b < c the second < starts a new
		// statement and is rejected there.
		if (t.kind == EKLLexer.SYMBOL && Arrays.asList("==", "<>", "<", ">", "<=", ">=").contains(t.image)
				|| t.kind == EKLLexer.IDENT && t.image.equals("like")) {
			Token op = consume();
			List<ExpressionInvocation> params = new ArrayList<ExpressionInvocation>();
			params.add(parseAdditive());
			at(op);
			l = _gen.makeExpressionMethod(l, _gen.makeMethodInvocation(op.image, params));
		}
		return l;
	}

	private ExpressionInvocation parseAdditive() {
		ExpressionInvocation l = parseMultiplicative();
		while (is("+") || is("-")) {
			Token op = consume();
			l = function(op, l, parseMultiplicative());
		}
		return l;
	}

	private ExpressionInvocation parseMultiplicative() {
		ExpressionInvocation l = parsePower();
		while (is("*") || is("/")) {
			Token op = consume();
			l = function(op, l, parsePower());
		}
		return l;
	}

	private ExpressionInvocation parsePower() {
		ExpressionInvocation l = parseUnary();
		if (is("**")) {
			// ** recurses on its right side, so 2 ** 3 ** 2 is 2 ** (3 ** 2). Its left operand is
			// a unary, so -2 ** 2 is (-2) ** 2.
			Token op = consume();
			l = function(op, l, parsePower());
		}
		return l;
	}

	private ExpressionInvocation parseUnary() {
		if (is("-") || is("not")) {
			Token op = consume();
			// Unary minus and not become one-parameter function calls named by the operator, and
			// they may repeat, as in not not x.
			return function(op, parseUnary());
		}
		return parsePostfix();
	}

	private ExpressionInvocation parsePostfix() {
		ExpressionInvocation e = parsePrimary();
		while (accept(".")) {
			// A dot followed by a parenthesis is a cast, as in x.(Length); this form and (expr :
			// Type) both reach makeExpressionCast.
			if (accept("(")) {
				Token type = typeRef();
				expect(")");
				at(type);
				e = _gen.makeExpressionCast(unquote(type), e);
				continue;
			}
			Token name = identifier();
			if (is("(")) {
				List<ExpressionInvocation> args = parseArguments();
				at(name);
				e = _gen.makeExpressionMethod(e, _gen.makeMethodInvocation(name.image, args));
			} else {
				// An attribute read is handed over as a list of the receiver then the name, one
				// call per dot, so a.b.c makes two nested calls.
				List<Object> items = new ArrayList<Object>();
				items.add(e);
				items.add(name.image);
				at(name);
				e = _gen.makeExpressionAttribute(items);
			}
		}
		return e;
	}

	private List<ExpressionInvocation> parseArguments() {
		expect("(");
		List<ExpressionInvocation> args = new ArrayList<ExpressionInvocation>();
		if (!is(")")) {
			do {
				args.add(parseExpression());
			} while (accept(","));
		}
		expect(")");
		return args;
	}

	private ExpressionInvocation parsePrimary() {
		Token t = tok();
		switch (t.kind) {
		case EKLLexer.INTEGER:
			consume();
			at(t);
			return t.unit == null ? _gen.makeExpressionConstantInteger2(t.image)
					: _gen.makeExpressionConstantInteger2(t.image, t.unit);
		case EKLLexer.REAL:
			consume();
			at(t);
			return t.unit == null ? _gen.makeExpressionConstantDouble2(t.image)
					: _gen.makeExpressionConstantDouble2(t.image, t.unit);
		case EKLLexer.STRING:
			consume();
			at(t);
			return _gen.makeExpressionConstantString2(t.image);
		default:
			break;
		}
		if (is("true") || is("false")) {
			consume();
			at(t);
			return _gen.makeExpressionConstantBoolean2(t.image);
		}
		if (isIdentifier(t)) {
			consume();
			// An identifier followed by '(' is a function call; otherwise it is a variable
			// reference that the generator resolves.
			if (is("(")) {
				List<ExpressionInvocation> args = parseArguments();
				at(t);
				return _gen.makeExpressionFunction(t.image, args);
			}
			at(t);
			return _gen.makeExpressionVariable2(t.image);
		}
		if (accept("(")) {
			ExpressionInvocation e = parseExpression();
			if (accept(":")) {
				Token type = typeRef();
				expect(")");
				at(type);
				return _gen.makeExpressionCast(unquote(type), e);
			}
			expect(")");
			// Parentheses make no node of their own; they only change the grouping.
			return e;
		}
		throw error(EXPRESSION_START);
	}
}
