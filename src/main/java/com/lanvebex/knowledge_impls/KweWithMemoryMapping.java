/*
 * Describes a generated final class that extends KweWithJPOServerAdapter and has one final
 * evaluate(Context) method. The constructor builds this description through reset. getMapping then
 * registers libraries on it. Calling reset again replaces the class and method definitions,
 * dropping anything added since, and restores the same skeleton.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.javagenerator.JPODefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodDefinition;
import com.lanvebex.EKLEngine.javagenerator.MethodDefinition;

import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

public class KweWithMemoryMapping extends KweWithJPOMapping {

    protected KweWithMemoryMapping (Context context) {
        super(context);
        this.reset();
    }

    public static KweWithMemoryMapping getMapping(Context context) {
        KweWithMemoryMapping mapping = new KweWithMemoryMapping(context);
        mapping.registerLibraries();
        return mapping;
    }

    public void reset() {
        _classDefinition = new JPODefinition("${CLASSNAME}", KweWithJPOServerAdapter.class.getName());
        _classDefinition.isFinal(true);
        _classDefinition.addImportedPackages(Context.class.getName());
        _classDefinition.addImportedPackages(Iterator.class.getName());
        _classDefinition.addImportedPackages(List.class.getName());
        // Context has to be registered here because findMappingType looks it up below for the
        // evaluate argument.
        this.registerType("Context", null, null, Context.class,
                null, null);
        
        // The constructor name comes from the definition's class name, so the two always match.
        JavaMethodDefinition constructor = new JavaMethodDefinition(_classDefinition.getClassName(),
                "public " + _classDefinition.getClassName() + " (Context context, String[] args) throws Exception { super(); }");
        _classDefinition.addMethod(constructor);

        _methodDefinition = new MethodDefinition("evaluate");
        _methodDefinition.isFinal(true);
        _methodDefinition.addArgument(this.findMappingType("Context", true), "iContext");
        _methodDefinition.addException("Exception");
        _classDefinition.addMethod(_methodDefinition);

        this.setVersion(14);
        // Re-apply the inherited source timestamp and checksum and empty the local constants, so
        // nothing from an earlier build survives a reset.
        this.setSourceTimeStamp(_sourceTimeStamp);
        this.setSourceCheckSum(_sourceCheckSum);
        _local_constants.clear();
    }

}
