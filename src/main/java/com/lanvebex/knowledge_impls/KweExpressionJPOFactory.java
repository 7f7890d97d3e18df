/*
 * Factory that wraps each expression body in a KweExpressionJPO.
 */
package com.lanvebex.knowledge_impls;

class KweExpressionJPOFactory implements KweExpressionFactory
{
   public KweExpression create(KweBodyPersistence iBody)
   {
      return new KweExpressionJPO(iBody);
   }
}
