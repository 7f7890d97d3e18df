/*
 * Runs an operation by instantiating the given class and delegating to its evaluate method.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.EKLEngine.OperationEvaluator;

public class KweJClassEvaluator implements OperationEvaluator
{
   private Class _class;

   public KweJClassEvaluator(Class iClazz)
   {
      _class = iClazz;
   }

   public Object evaluate(OperationArguments iArgs) throws Exception
   {
      String operationId = iArgs.getName();

      if (_class == null)
         throw new Exception("Impossible to load binary for "+operationId);

      // A new instance is created for each call, so no instance state carries between evaluations;
      // newInstance needs an accessible no-argument constructor.
      KweJClassServerAdapter obj = (KweJClassServerAdapter) _class.newInstance();
      return obj.evaluate(iArgs);
   }
}
