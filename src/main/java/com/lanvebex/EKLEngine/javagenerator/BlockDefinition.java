package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * A sequence of statements.
 */
public class BlockDefinition implements Writable, EKLSyntaxTreeActionCaller {
	private final List<Writable> _codeBlock = new ArrayList<Writable>();
	private int _lineNumber = -1;

	public BlockDefinition() {
	}

	public List getCodeBlock() {
		return _codeBlock;
	}

	public void addInstruction(Writable w) {
		_codeBlock.add(w);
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
		a.blockDefinition(this);
	}

	public void write(CodeWriter cw) throws IOException {
		cw.write("{");
		cw.indent();
		for (Writable w : _codeBlock) {
			cw.newLine();
			w.write(cw);
			cw.write(";");
		}
		cw.unindent();
		cw.newLine();
		cw.write("}");
	}
}
