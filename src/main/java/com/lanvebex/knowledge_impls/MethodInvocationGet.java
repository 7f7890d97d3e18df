/*
 * Represents reading an attribute or key as a method invocation node with a fixed result type. It
 * is passed to syntax-tree visitors but cannot be written out as Java.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.EKLEngine.lib.Mapping;

import java.io.IOException;

public class MethodInvocationGet extends JavaMethodInvocation {

    private String _attr;
    public MethodInvocationGet(Mapping.MappingType type, String attr, boolean is_method) {
        super(null);
        _attr = attr;
        this.setType(type);
    }

    /** Attribute name or key to use during the invocation */
    public String getAttributeName() { return _attr; }

    @Override
    public void addParameter(IdentifierDefinition param) {
        // Any attempt to add a parameter throws, so a get node never gains arguments through this
        // method.
        throw new RuntimeException("addParameter forbidden on MethodInvocationGet");
    }

    public void writeExpressionName(CodeWriter writer) throws IOException {
        // This always throws, so any code-writing pass over a tree that contains this node fails
        // with IOException.
        throw new IOException("EKL no longer translated to Java");
    }

    protected void callActionName(IEKLSyntaxTreeAction visitor) {
        visitor.javaMethodInvocation(this, null);
    }
}
