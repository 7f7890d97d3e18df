package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * An expression converted to a target type. Visitors have no cast action: visiting it visits the
 * expression.
 */
public class CastInvocation extends ExpressionInvocation {
	private final IdentifierDefinition _exprToCast;

	public CastInvocation(Mapping.MappingType target, IdentifierDefinition exprToCast) {
		super(target, null);
		_exprToCast = exprToCast;
	}

	public IdentifierDefinition getExprToCast() {
		return _exprToCast;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		_exprToCast.callAction(a);
	}

	@Override
	protected void writeExpressionName(CodeWriter cw) throws IOException {
		_exprToCast.write(cw);
	}
}
