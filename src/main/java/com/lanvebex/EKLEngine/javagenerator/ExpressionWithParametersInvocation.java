/*
 * Base for invocations that take parameters: it stores them lazily, has the visitor evaluate them
 * through parameters before the subclass action, and writes them as a parenthesized,
 * comma-separated list after the name.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * An invocation with parameters. The parameter list stays null until the first addParameter.
 */
public class ExpressionWithParametersInvocation extends ExpressionInvocation {
	protected List _parameters;

	public ExpressionWithParametersInvocation(Mapping.MappingType t, String name) {
		super(t, name);
	}

	public List getParameters() {
		return _parameters;
	}

	public void addParameter(IdentifierDefinition p) {
		if (_parameters == null)
			_parameters = new ArrayList();
		_parameters.add(p);
	}

	/**
	 * Subclasses pass the returned list to their visitor action, so the parameters are evaluated
	 * before the call itself is handled.
	 */
	protected List callActionParameters(IEKLSyntaxTreeAction a) {
		return a.parameters(this);
	}

	/**
	 * A null list writes empty parentheses; parameters x and y write (x, y). Each parameter must
	 * be Writable.
	 */
	protected void writeParameters(CodeWriter cw) throws IOException {
		cw.write("(");
		if (_parameters != null) {
			for (int i = 0; i < _parameters.size(); i++) {
				if (i > 0)
					cw.write(", ");
				((Writable) _parameters.get(i)).write(cw);
			}
		}
		cw.write(")");
	}

	@Override
	protected void writeExpressionName(CodeWriter cw) throws IOException {
		cw.write(getName());
		writeParameters(cw);
	}
}
