package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * A method applied to the value before it in the chain, e.g. x.m(a) or the comparison x < a.
 */
public class MethodInvocation extends ExpressionWithParametersInvocation {
	public MethodInvocation(String name) {
		super(null, name);
	}

	public MethodInvocation(Mapping.MappingType t, String name) {
		super(t, name);
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.methodInvocation(this, callActionParameters(a));
	}
}
