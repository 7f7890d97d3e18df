/*
 * Conditional statement node holding a condition, a then block and an optional else block;
 * visitors receive it through ifThenElseInvocation and reach the parts through the getters.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * if (condition) codeBlock [else elseBlock]. The else block is null when there is none.
 */
public class IfThenElseInvocation extends SourceLineNode {
	private final Writable _condition;
	private final Writable _codeBlock;
	private final Writable _elseBlock;

	public IfThenElseInvocation(Writable condition, Writable codeBlock, Writable elseBlock) {
		_condition = condition;
		_codeBlock = codeBlock;
		_elseBlock = elseBlock;
	}

	public Writable getCondition() {
		return _condition;
	}

	public Writable getCodeBlock() {
		return _codeBlock;
	}

	/**
	 * The else block is returned as visitable rather than Writable, so a non-null one must also
	 * implement EKLSyntaxTreeActionCaller; null comes back as null.
	 */
	public EKLSyntaxTreeActionCaller getElseBlock() {
		return (EKLSyntaxTreeActionCaller) _elseBlock;
	}

	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.ifThenElseInvocation(this);
	}

	/**
	 * Writing always throws an IOException.
	 */
	public void write(CodeWriter cw) throws IOException {
		throw new IOException("EKL no longer translated to Java");
	}
}
