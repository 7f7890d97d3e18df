/*
 * Array access in an expression chain: visiting it calls the visitor's arrayInvocation, then
 * appliedMethod for any later links.
 */
package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

public class ArrayInvocation extends ExpressionInvocation {
	public ArrayInvocation(Mapping.MappingType t, String name) {
		super(t, name);
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.arrayInvocation(this);
	}
}
