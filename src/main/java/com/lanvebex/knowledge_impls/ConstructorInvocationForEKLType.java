/*
 * Constructor-invocation node for EKL types that only forwards the mapping type, variable name and
 * value to ConstructorInvocation; writing it always throws IOException.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.ConstructorInvocation;
import com.lanvebex.EKLEngine.javagenerator.Writable;
import com.lanvebex.EKLEngine.lib.Mapping;

import java.io.IOException;

public class ConstructorInvocationForEKLType extends ConstructorInvocation {
    public ConstructorInvocationForEKLType(Mapping.MappingType mt, String iVarName, Writable value) {
        super(mt, iVarName, value);
    }

    /**
     * The trailing int is not passed on, so both constructors build the same node.
     */
    public ConstructorInvocationForEKLType(Mapping.MappingType mt, String iVarName, Writable value, int i) {
        super(mt, iVarName, value);
    }

    public void write(CodeWriter cw) throws IOException {
        throw new IOException("EKL no longer translated to Java");
    }
}
