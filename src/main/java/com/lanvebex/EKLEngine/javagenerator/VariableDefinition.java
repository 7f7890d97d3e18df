/*
 * Variable declaration node with an optional initializer expression; visitors get it through
 * variableDefinition, and as Java it is written as an Object declaration.
 */
package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * let name (Type) [= initializer].
 */
public class VariableDefinition extends IdentifierDefinition {
	private final ExpressionInvocation _initializer;

	public VariableDefinition(Mapping.MappingType t, String name, ExpressionInvocation initializer) {
		super(t, name);
		_initializer = initializer;
	}

	public ExpressionInvocation getInitializer() {
		return _initializer;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.variableDefinition(this);
	}

	/**
	 * No semicolon is written here, since the enclosing block or attribute adds it; a variable x
	 * initialized with y writes Object x = y.
	 */
	@Override
	public void write(CodeWriter cw) throws IOException {
		cw.write("Object " + getName());
		if (_initializer != null) {
			cw.write(" = ");
			_initializer.write(cw);
		}
	}
}
