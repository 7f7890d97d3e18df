/*
 * Statement sequence that visitors receive whole through blockDefinition and that writes itself as
 * a braced, indented Java block in insertion order.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * A sequence of statements.
 */
public class BlockDefinition extends SourceLineNode {
	private final List<Writable> _codeBlock = new ArrayList<Writable>();

	public BlockDefinition() {
	}

	public List getCodeBlock() {
		return _codeBlock;
	}

	public void addInstruction(Writable w) {
		_codeBlock.add(w);
	}

	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.blockDefinition(this);
	}

	/**
	 * Each statement goes on its own line one level deeper and gets a trailing semicolon; an empty
	 * block writes an opening brace, a newline at the outer level and a closing brace.
	 */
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
