package com.lanvebex.knowledge_itfs;

/**
 * Passed to createNewObject by the caller that asks for the new object.
 */
public abstract class KweInstanciationContext {
}
