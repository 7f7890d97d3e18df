package com.lanvebex.knowledge_itfs;

/**
 * Passed to createNewObject by the caller that asks for the new object.
 */
public abstract class KweInstanciationContext {
	/** The proxy the new object is made for, or null. */
	public abstract IKweInstance retrieveProxy();

	/** The argument at that position or with that name, or null. */
	public abstract IKweValue retrieveArgument(int index, String name);
}
