/*
 * Function-call node that only forwards the matched mapping signature to FunctionInvocation;
 * writing its name as Java always throws IOException.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.FunctionInvocation;
import com.lanvebex.EKLEngine.lib.Mapping;

import java.io.IOException;

public class FunctionInvocationInvoke extends FunctionInvocation {

	public FunctionInvocationInvoke(Mapping.MappingSignature mi) {
		super(mi);
	}

	protected void writeExpressionName(CodeWriter cw) throws IOException {
		throw new IOException("EKL no longer translated to Java");
	}
}
