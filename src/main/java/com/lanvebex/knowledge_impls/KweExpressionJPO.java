/*
 * Builds the EKL evaluator for expressions run as JPOs: it fetches a KweWithJPOMapping for the
 * context and hands it to the Java generator.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLEvaluator;

import matrix.db.Context;

public class KweExpressionJPO extends KweExpression
{
   /**
    * Creates an expression out of the given body
    * @param iBody any legal EKL source code
    */
   public KweExpressionJPO(KweBodyPersistence iBody)
   {
      super(iBody);
   }

   protected EKLEvaluator getEKLEvaluator(Object iContext, long iSourceTS,
                                          long iSourceCheckSum, String iJPOName)
   {
      com.lanvebex.knowledge_impls.KweWithJPOMapping mapping =
         KweWithJPOMapping.getMapping((Context)iContext, true);
      // When a mapping exists, it also records the JPO name as its local physical name, on top of
      // the timestamp and checksum.
      if (mapping != null)
      {
         mapping.setSourceTimeStamp(iSourceTS);
         mapping.setSourceCheckSum(iSourceCheckSum);
         mapping.setLocalPhysicalName(iJPOName);
      }
      EKLCompleteJavaGenerator complete_generator = new EKLCompleteJavaGenerator(iContext, mapping);
      return new EKLEvaluator(complete_generator);
   }
}
