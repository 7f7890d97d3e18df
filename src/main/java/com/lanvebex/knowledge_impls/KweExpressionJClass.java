/*
 * Builds the EKL evaluator for expressions compiled into Java classes. It gets the mapping by
 * reflection from KweJClassMapping.getMapping(Context) and stamps it with the source timestamp and
 * checksum before it feeds the Java generator.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLEvaluator;

import java.lang.reflect.Method;

import matrix.db.Context;

public class KweExpressionJClass extends KweExpression
{
   /**
    * Creates an expression out of the given body
    * @param iBody any legal EKL source code
    */
   public KweExpressionJClass(KweBodyPersistence iBody)
   {
      super(iBody);
   }

   protected EKLEvaluator getEKLEvaluator(Object iContext, long iSourceTS, 
                                          long iSourceCheckSum, String iJPOName)
   {
      KweWithJPOMapping mapping = null;
      try
      {
         // Any failure while locating or invoking getMapping, including a context that is not a
         // Context, leaves the mapping null, and the generator is then built without one.
         Class iKweJClassMappingClazz = Class.forName("com.lanvebex.knowledge_impls.KweJClassMapping");
         Method method = iKweJClassMappingClazz.getMethod("getMapping",
                                                          new Class[]{Context.class});
         mapping = (KweWithJPOMapping)method.invoke(null, new Object[]{(Context)iContext});
      }
      catch (Exception iExp)
      {
         mapping = null;
      }
      if (mapping != null)
      {
         mapping.setSourceTimeStamp(iSourceTS);
         mapping.setSourceCheckSum(iSourceCheckSum);
      }
      EKLCompleteJavaGenerator complete_generator = new EKLCompleteJavaGenerator(iContext, mapping);
      return new EKLEvaluator(complete_generator);
   }
}
