package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.javagenerator.JPODefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodDefinition;
import com.lanvebex.EKLEngine.javagenerator.MethodDefinition;

import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

/**
 * This class defines how to generate a source code that
 * can be evaluated. The goal is to answer the "evaluate"
 * contract.
 * Here we defined how to create :
 * - the class and its abstractions
 * - the method itself which will contain the EKL translation
 * - the variables of the context (actually the only variable
 *   expected is the context in which we stand)
 * - the types (actually know only Context type)
 */
public class KweJClassMapping extends KweWithJPOMapping
{
   /**
    * Uses version 14, the same value reset() passes to setVersion.
    */
   protected KweJClassMapping(Context iContext)
   {
      super(iContext, true);
      // loads the generated classes through the shared URL class loader
      _eklLoader = new KweJClassLoader(KweDictionary.getKweURLClassLoader(), 14);
   }

   /**
    * Each call builds a new mapping and registers its libraries before handing it out.
    */
   public static KweWithJPOMapping getMapping(Context iContext)
   {
      KweJClassMapping newMapping = new KweJClassMapping(iContext);
      newMapping.registerLibraries();
      return newMapping;
   }

   ///////////////////////////////////////////////////////////////////////
   // JPOMapping OVERRIDINGS
   ///////////////////////////////////////////////////////////////////////

   public void reset()
   {
      // set the template body
      _classDefinition = new JPODefinition("${CLASSNAME}",
                                           KweJClassServerAdapter.class.getName());
      // Generated classes go into the URL class loader's package, the same directory
      // destroyEvaluator deletes from.
      _classDefinition.setPackageName(KweDictionary.getKweURLClassLoader().getPackage());
      _classDefinition.isFinal(true);
      _classDefinition.addImportedPackages(Context.class.getName());
      _classDefinition.addImportedPackages(Iterator.class.getName());
      _classDefinition.addImportedPackages(List.class.getName());
      // register standard types
      registerType("Context", null, null, Context.class, null, null);

      // A public no-arg constructor is required because KweJClassEvaluator and getVersionAndTS
      // create instances with Class.newInstance.
      JavaMethodDefinition constructor = new JavaMethodDefinition(_classDefinition.getClassName(),
                                                                  "public " +_classDefinition.getClassName() +
                                                                  " () { super(); }");
      _classDefinition.addMethod(constructor);

      // The generated evaluate(Context iContext) method, declared to throw Exception, receives the
      // EKL translation.
      _methodDefinition = new MethodDefinition("evaluate");
      _methodDefinition.isFinal(true);
      // define default arguments and declare our Java method
      _methodDefinition.addArgument(findMappingType("Context", true),
                                    "iContext");
      _methodDefinition.addException("Exception");
      _classDefinition.addMethod(_methodDefinition);

      // The timestamp and checksum are set again from the current fields, so a reset keeps them
      // while the local constants are cleared.
      setVersion(14);
      setSourceTimeStamp(_sourceTimeStamp);
      setSourceCheckSum(_sourceCheckSum);
      _local_constants.clear();
   }
}
