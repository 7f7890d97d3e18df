/*
 * Keeps the applied links of an expression as a singly linked list through _methodToApply, which
 * applyMethod extends at the tail and cleanAppliedMethod shortens from the tail. The type of the
 * whole chain is the real type of its last link. Visiting handles the head, then asks the visitor
 * to apply the next link to it.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * An expression with a chain of applied methods: a.b.c is the variable a followed by the reads of
 * b and c. The chain's type is the type of its last link.
 */
public class ExpressionInvocation extends IdentifierDefinition {
	private ExpressionInvocation _methodToApply;

	public ExpressionInvocation(Mapping.MappingType type, String name) {
		super(type, name);
	}

	public ExpressionInvocation getMethodToApply() {
		return _methodToApply;
	}

	/**
	 * Appends recursively at the tail, so a.applyMethod(b) then a.applyMethod(c) yields a.b.c, not
	 * a.c.
	 */
	public void applyMethod(ExpressionInvocation m) {
		if (_methodToApply == null)
			_methodToApply = m;
		else
			_methodToApply.applyMethod(m);
	}

	public ExpressionInvocation getAppliedMethod() {
		ExpressionInvocation last = _methodToApply;
		while (last != null && last._methodToApply != null)
			last = last._methodToApply;
		return last;
	}

	/**
	 * Removes only the last link: a.b.c becomes a.b, and a node without links is left as is.
	 */
	public void cleanAppliedMethod() {
		if (_methodToApply == null)
			return;
		if (_methodToApply._methodToApply == null)
			_methodToApply = null;
		else
			_methodToApply.cleanAppliedMethod();
	}

	@Override
	public Mapping.MappingType getType() {
		// With no links the node's own type is returned; for a.b.c it is the type of c.
		ExpressionInvocation last = getAppliedMethod();
		return last == null ? getRealType() : last.getRealType();
	}

	@Override
	public void callAction(IEKLSyntaxTreeAction a) {
		// The line report and the node's own action come first, then appliedMethod lets the
		// visitor process the next link against this entry.
		super.callAction(a);
		a.appliedMethod(this);
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.expressionInvocation(this);
	}

	protected void writeExpressionName(CodeWriter cw) throws IOException {
		cw.write(getName());
	}

	/**
	 * The links are written joined by dots, each link writing the rest of the chain recursively.
	 */
	@Override
	public void write(CodeWriter cw) throws IOException {
		writeExpressionName(cw);
		if (_methodToApply != null) {
			cw.write(".");
			_methodToApply.write(cw);
		}
	}
}
