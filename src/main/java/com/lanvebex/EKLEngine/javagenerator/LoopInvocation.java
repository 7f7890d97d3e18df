/*
 * Loop statement node in two forms chosen by the constructor: the four-argument one builds the
 * list form and the five-argument one builds the conditional form with an EKL type name. Visitors
 * get it through loopInvocation, branch on getLoopType and read the loop variable, the condition
 * or list, and the body through the getters.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.EKLCodeGenerator;
import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * "for x inside list" (loop type true) or "for x while condition" (loop type false). The loop
 * variable is declared before the loop.
 */
public class LoopInvocation extends SourceLineNode {
	private final EKLCodeGenerator _generator;
	private final String _loopVariable;
	private final String _eklType;
	private final Writable _condition;
	private final Writable _codeBlock;
	private final boolean _loopType;

	/**
	 * In the list form the list expression is stored as the condition and the type name stays
	 * null.
	 */
	public LoopInvocation(EKLCodeGenerator generator, String loopVariable, Writable listExpr, Writable codeBlock) {
		_generator = generator;
		_loopVariable = loopVariable;
		_eklType = null;
		_condition = listExpr;
		_codeBlock = codeBlock;
		_loopType = true;
	}

	/**
	 * In the conditional form the type name is kept alongside the condition.
	 */
	public LoopInvocation(EKLCodeGenerator generator, String loopVariable, String eklType, Writable condition, Writable codeBlock) {
		_generator = generator;
		_loopVariable = loopVariable;
		_eklType = eklType;
		_condition = condition;
		_codeBlock = codeBlock;
		_loopType = false;
	}

	public String getLoopVariable() {
		return _loopVariable;
	}

	public Writable getCondition() {
		return _condition;
	}

	public Writable getCodeBlock() {
		return _codeBlock;
	}

	public boolean getLoopType() {
		return _loopType;
	}

	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.loopInvocation(this);
	}

	/**
	 * Writing always throws an IOException.
	 */
	public void write(CodeWriter cw) throws IOException {
		throw new IOException("EKL no longer translated to Java");
	}
}
