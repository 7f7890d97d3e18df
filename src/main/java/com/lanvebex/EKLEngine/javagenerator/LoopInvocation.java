package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.EKLCodeGenerator;
import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * "for x inside list" (loop type true) or "for x while condition" (loop type false). The loop
 * variable is declared before the loop.
 */
public class LoopInvocation implements Writable, EKLSyntaxTreeActionCaller {
	private final EKLCodeGenerator _generator;
	private final String _loopVariable;
	private final String _eklType;
	private final Writable _condition;
	private final Writable _codeBlock;
	private final boolean _loopType;
	private int _lineNumber = -1;

	public LoopInvocation(EKLCodeGenerator generator, String loopVariable, Writable listExpr, Writable codeBlock) {
		_generator = generator;
		_loopVariable = loopVariable;
		_eklType = null;
		_condition = listExpr;
		_codeBlock = codeBlock;
		_loopType = true;
	}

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

	public void setLineNumber(int l) {
		_lineNumber = l;
	}

	public int getLineNumber() {
		return _lineNumber;
	}

	public void callAction(IEKLSyntaxTreeAction a) {
		if (_lineNumber > 0)
			a.setCurrentLineNumber(_lineNumber);
		a.loopInvocation(this);
	}

	public void write(CodeWriter cw) throws IOException {
		throw new IOException("EKL no longer translated to Java");
	}
}
