/*
 * Superclass that KweJClassMapping assigns to generated classes; it adds nothing itself.
 */
package com.lanvebex.knowledge_impls;

public class KweJClassServerAdapter extends KweWithJPOServerAdapter
{
   public KweJClassServerAdapter()
   {
      super();
   }
}
