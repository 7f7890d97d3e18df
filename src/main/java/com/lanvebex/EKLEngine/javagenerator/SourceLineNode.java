package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * A node that may carry the source line of its statement. A line above 0 is reported to the
 * visitor before the node's own action.
 */
public abstract class SourceLineNode implements Writable, EKLSyntaxTreeActionCaller {
	private int _lineNumber = -1;

	public void setLineNumber(int l) {
		_lineNumber = l;
	}

	public void callAction(IEKLSyntaxTreeAction a) {
		if (_lineNumber > 0)
			a.setCurrentLineNumber(_lineNumber);
		callActionName(a);
	}

	protected abstract void callActionName(IEKLSyntaxTreeAction a);
}
