/*
 * Evaluates an operation by creating the named JPO for the call's context and delegating to its
 * evaluate method.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.EKLEngine.OperationEvaluator;

import matrix.db.Context;
import matrix.db.JPOSupport;

public class KweWithJPOClientStub implements OperationEvaluator
{
   private final String _jpo_name;

   public KweWithJPOClientStub(String iJPOName)
   {
      _jpo_name = iJPOName;
   }

   public String getJPOName()
   {
      return _jpo_name;
   }

   public Object evaluate(OperationArguments iArgs) throws Exception
   {
      String opName = iArgs.getName();
      // The first argument is taken as the Context used to create the JPO.
      Context context = (Context)iArgs.getArguments().get(0);
      if (KweExpression.isEvalTraceActive())
         KweExpression.printEvalTrace("Client stub eval : "+opName+" ("+_jpo_name+")");
      KweWithJPOServerAdapter obj = null;
      try
      {
         // Any failure while creating or casting the instance is rethrown with the operation and
         // JPO names; errors from evaluate itself propagate unchanged.
         obj = (KweWithJPOServerAdapter)(JPOSupport.newInstance(context, _jpo_name.toString()));
      }
      catch (Throwable th)
      {
         throw new Exception("Pb in getting JPO '"+opName+"' ("+_jpo_name+") : "+th.getMessage());
      }
      return obj.evaluate(iArgs);
   }
}
