/*
 * Attribute read in an expression chain: visiting it calls the visitor's attributeInvocation, then
 * appliedMethod so the next link replaces its stack entry.
 */
package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.lib.Mapping;

public class AttributeInvocation extends ExpressionInvocation {
	public AttributeInvocation(Mapping.MappingType t, String name) {
		super(t, name);
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.attributeInvocation(this);
	}
}
