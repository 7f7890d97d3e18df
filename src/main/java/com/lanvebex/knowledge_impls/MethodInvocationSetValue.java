/*
 * Represents setting a named attribute from a single value node. It keeps the attribute name, is
 * dispatched to visitors as a method invocation, and cannot be written out as Java.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;

import java.io.IOException;

/* Mthode d'acces aux attributs generales */
public class MethodInvocationSetValue extends JavaMethodInvocation {

    private String _attrName;

    public MethodInvocationSetValue(String attrName, IdentifierDefinition param) {
        super(null);
        // The parameter is added before the name is stored. This first addParameter call passes
        // the one-parameter check, and every later call throws.
        addParameter(param);
        _attrName = attrName;
    }

    @Override
    public void addParameter(IdentifierDefinition param) {
        if (_parameters != null && _parameters.size() == 1)
            throw new RuntimeException("No more than one parameter for MethodInvocationSet");
        super.addParameter(param);
    }

    public String getAttributeName () { return _attrName; }

    protected void writeExpressionName(CodeWriter codeWriter) throws IOException {
        // This always throws IOException, so Java generation cannot handle this node.
        throw new IOException("EKL no longer translated to Java");
    }

    protected void callActionName(IEKLSyntaxTreeAction visitor) {
        visitor.javaMethodInvocation(this, null);
    }
}
