/*
 * Supplies KweExpressionVolatileIL instances for a storage.
 */
package com.lanvebex.knowledge_impls;

class KweExpressionVolatileILFactory implements KweExpressionFactory {

	public KweExpression create(KweBodyPersistence storage) {
		return new KweExpressionVolatileIL(storage);
	}

}
