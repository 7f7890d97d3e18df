/*
 * Supplies KweExpressionVolatile instances for a storage.
 */
package com.lanvebex.knowledge_impls;

class KweExpressionVolatileFactory implements KweExpressionFactory {

	public KweExpression create(KweBodyPersistence storage) {
		return new KweExpressionVolatile(storage);
	}

}
