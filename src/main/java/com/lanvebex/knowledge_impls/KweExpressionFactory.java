/*
 * Builds a KweExpression for a given body storage.
 */
package com.lanvebex.knowledge_impls;

public interface KweExpressionFactory
{
	KweExpression create(KweBodyPersistence storage);
}
