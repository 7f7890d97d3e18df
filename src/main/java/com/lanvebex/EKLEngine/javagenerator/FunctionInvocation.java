package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * A call to a registered function; its type is the signature's returned type.
 */
public class FunctionInvocation extends ExpressionWithParametersInvocation {
	private final Mapping.MappingSignature _signature;

	public FunctionInvocation(Mapping.MappingSignature ms) {
		super(ms.getMapping().findMappingType(ms.returnedType, false), ms.fctName);
		_signature = ms;
	}

	public Mapping.MappingSignature getSignature() {
		return _signature;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.functionInvocation(this, callActionParameters(a));
	}
}
