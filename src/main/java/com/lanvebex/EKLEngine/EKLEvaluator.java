package com.lanvebex.EKLEngine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an EKL program, lets the generator build its tree, and returns what the generator makes
 * of it.
 */
public class EKLEvaluator implements OperationEvaluator {
	protected EKLCodeGenerator _generator;

	public EKLEvaluator() {
	}

	public EKLEvaluator(EKLCodeGenerator generator) {
		_generator = generator;
	}

	public OperationEvaluator interpretBody(InputStream body) throws Exception {
		String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
		_generator.reset();
		new EKLParser(new EKLLexer(text), _generator).parseProgram();
		return _generator.interpret();
	}

	public Object evaluate(OperationArguments a) throws Exception {
		InputStream body = new ByteArrayInputStream(a.getBody().getBytes(StandardCharsets.UTF_8));
		return interpretBody(body).evaluate(a);
	}
}
