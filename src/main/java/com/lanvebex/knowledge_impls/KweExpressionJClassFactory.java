/*
 * Factory that wraps each expression body in a KweExpressionJClass.
 */
package com.lanvebex.knowledge_impls;

class KweExpressionJClassFactory implements KweExpressionFactory
{
   public KweExpression create(KweBodyPersistence iBody)
   {
      return new KweExpressionJClass(iBody);
   }
}
