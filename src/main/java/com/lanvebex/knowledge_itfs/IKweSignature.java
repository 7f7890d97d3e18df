/*
 * Describes a callable by its name, arguments, return type, varargs flag and optional-argument
 * rank. KweTypeBase.findMethod reads these to match calls.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweSignature {
	String getName();

	IKweSignatureArg[] getArgs();

	boolean isVarArgs();

	void setRankOfOptionalArguments(int rank);

	int getRankOfOptionalArguments();

	IKweType getReturnType();

	IKweSignatureMethod getMethod();

	IKweValue invokeMethod(Object ctx, IKweValue[] args) throws KweEvaluationException;
}
