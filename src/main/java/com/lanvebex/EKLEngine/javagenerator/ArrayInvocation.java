package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

public class ArrayInvocation extends ExpressionInvocation {
	private final IdentifierDefinition _index;

	public ArrayInvocation(Mapping.MappingType t, String name, IdentifierDefinition index) {
		super(t, name);
		_index = index;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.arrayInvocation(this);
	}

	@Override
	protected void writeExpressionName(CodeWriter cw) throws IOException {
		cw.write(getName() + "[");
		_index.write(cw);
		cw.write("]");
	}
}
