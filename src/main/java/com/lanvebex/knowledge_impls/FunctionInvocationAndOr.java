/*
 * Function-call node for "and" and "or" that keeps only the matched signature, not the true and
 * false expressions it receives; writing it throws, and tree actions see it as a plain function
 * invocation with callActionParameters results.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.FunctionInvocation;
import com.lanvebex.EKLEngine.lib.Mapping;

import java.io.IOException;

public class FunctionInvocationAndOr extends FunctionInvocation {
	public FunctionInvocationAndOr(ExpressionInvocation ts, ExpressionInvocation fs, Mapping.MappingSignature mi) {
		super(mi);
	}

	protected void writeExpressionName(CodeWriter cw) throws IOException {
		throw new IOException("EKL no longer translated to Java");
	}

	protected void callActionName(IEKLSyntaxTreeAction action) {
		action.functionInvocation(this, callActionParameters(action));
	}
}
