/*
 * Runs a signature whose body is EKL source. On each invocation it wraps the body in a #Prog
 * header and evaluates it through a fresh JPO mapping and EKL evaluator, passing the context
 * followed by the parameters. It then writes the values the evaluation returns back into the
 * matching parameters. Subclasses supply the body and may supply a body timestamp.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLEvaluator;
import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public abstract class KweSignatureWithJPO extends KweSignature implements IKweSignature
{
   private String _completeBody = null;

   public KweSignatureWithJPO(String iConstraintName, 
                              IKweSignatureArg[] iSignatureArgs,
                              IKweType iReturnType)
   {
      super(iConstraintName, iSignatureArgs, iReturnType, (IKweSignatureMethod)null);
   }

   public abstract String getBody();
   
   public long getBodyTS()
   {
      // Default timestamp of -1, passed as the mapping's source timestamp unless a subclass
      // overrides this method.
      return -1;
   }

   public IKweValue invokeMethod(Object iContext, IKweValue[] iParameters)
      throws KweEvaluationException
   {
      // The complete body is built once per instance and cached, so later changes to getBody are
      // not picked up. For a signature F with arguments a of type Real and b of type String it
      // reads #Prog F(a: #M "Real", b: #M "String") : VoidType, where M is each argument's mode,
      // followed by the body in braces.
      if (_completeBody == null)
      {
         IKweSignatureArg[] args = getArgs();
         String body = getBody();
         StringBuffer b = new StringBuffer("#Prog ");
         b.append(getName());
         b.append("(");
         int count = (args == null) ? 0 : args.length;
         for (int i = 0; i < count; i++)
         {
            if (i > 0)
               b.append(", ");
            b.append(args[i].getName()+": #"+args[i].getMode()+" \"" +args[i].getType().getName()+'\"');
         }
         b.append(") : VoidType\n{\n");
         b.append(body);
         b.append("\n}\n");
         _completeBody = b.toString();
      }          
      com.lanvebex.knowledge_impls.KweWithJPOMapping mapping =
         KweWithJPOMapping.getMapping((Context)iContext, true);
      EKLCompleteJavaGenerator complete_generator = new EKLCompleteJavaGenerator(iContext, mapping);
      EKLEvaluator ekl_evaluator = new EKLEvaluator(complete_generator);
      mapping.setSourceTimeStamp(getBodyTS());
      // The context comes first, so the parameters follow it in signature order.
      ArrayList args = new ArrayList();
      args.add(iContext);
      args.addAll(Arrays.asList(iParameters));
      
      OperationArguments opArgs = new OperationArguments ("EKL",
                                                          getName(),
                                                          getName(),
                                                          _completeBody,
                                                          args);
      try
      {
         IKweSignatureArg[] iSignatureArgs = getArgs();
         HashMap<String, IKweValue> iVarsToCreate = 
            (HashMap<String, IKweValue>) ekl_evaluator.evaluate(opArgs);
         // copy the returned values back into the matching parameters
         if (iVarsToCreate != null && iVarsToCreate.size() > 0)
         {
            Set<Map.Entry<String, IKweValue>> set = iVarsToCreate.entrySet();
            for (Map.Entry<String, IKweValue> entry : set)
            {
               int j = 0;
               int nbArgs = iSignatureArgs == null ? 0 : iSignatureArgs.length;
               // Linear search for the signature argument with the returned name. Names that match
               // no argument are skipped, and a match overwrites the parameter at the same index.
               while(j<nbArgs && !iSignatureArgs[j].getName().equals(entry.getKey()))
                  j++;
               if (j<nbArgs)
               {
                  iParameters[j].valuate(entry.getValue());
               }
            }
         }
      }
      catch (Exception iExp)
      {
         // Any failure, including a result that is not a HashMap, is rethrown as
         // KweEvaluationException; on success the method returns null.
         throw new KweEvaluationException("Eval pb in KweSignatureWithJPO", iExp); 
      }
      return null;
   }
}
