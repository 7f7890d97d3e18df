package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * A field of the generated class. For literal constants, the initializer is a VariableInvocation
 * holding the literal text.
 */
public class AttributeDefinition extends VariableDefinition {
	private boolean _static = false;
	private boolean _final = false;

	public AttributeDefinition(Mapping.MappingType t, String name, ExpressionInvocation initializer) {
		super(t, name, initializer);
	}

	public void setStatic(boolean b) {
		_static = b;
	}

	public void setFinal(boolean b) {
		_final = b;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.attributeDefinition(this);
	}

	@Override
	public void write(CodeWriter cw) throws IOException {
		cw.write("private " + (_static ? "static " : "") + (_final ? "final " : ""));
		super.write(cw);
		cw.write(";");
		cw.newLine();
	}
}
