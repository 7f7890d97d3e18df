/*
 * Runs a signature's body on argument values and may throw KweEvaluationException.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweSignatureMethod {
	IKweValue execute(Object ctx, IKweValue[] args) throws KweEvaluationException;
}
