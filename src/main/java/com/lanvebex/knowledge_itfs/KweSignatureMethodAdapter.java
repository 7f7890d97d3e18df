/*
 * Subclasses supply only executeInternal; execute hands it the context and arguments unchanged.
 */
package com.lanvebex.knowledge_itfs;

public abstract class KweSignatureMethodAdapter implements IKweSignatureMethod {
	public IKweValue execute(Object ctx, IKweValue[] args) throws KweEvaluationException {
		return executeInternal(ctx, args);
	}

	protected abstract IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException;
}
