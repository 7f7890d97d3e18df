package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * A variable read. As a constant initializer, the name holds the literal text and the unit its
 * unit symbol, if any.
 */
public class VariableInvocation extends ExpressionInvocation {
	private final String _unit;

	public VariableInvocation(Mapping.MappingType t, String name) {
		this(t, name, null);
	}

	public VariableInvocation(Mapping.MappingType t, String name, String unit) {
		super(t, name);
		_unit = unit;
	}

	public String getUnit() {
		return _unit;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.variableInvocation(this);
	}
}
