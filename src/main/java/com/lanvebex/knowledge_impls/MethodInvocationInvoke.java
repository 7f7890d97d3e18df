/*
 * Represents a call by name through IKweValue.invokeMethod(String, Object, IKweValue[]). It
 * carries the target method name and the argument nodes taken from the given list. The reflected
 * Method is looked up once in the constructor and stored in the inherited _m.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class MethodInvocationInvoke extends JavaMethodInvocation {

    private String _method_to_invoke;

    public MethodInvocationInvoke(String method, List params) {
        super(null);
        _method_to_invoke = method;
        // A null list is accepted and adds no parameters. Each element must be an
        // IdentifierDefinition, or the cast throws ClassCastException.
        if (params != null) {
            Iterator iter = params.iterator();
            while (iter.hasNext()) {
                addParameter( (IdentifierDefinition) iter.next());
            }
        }
        try {
            _m = com.lanvebex.knowledge_itfs.IKweValue.class.
                getMethod("invokeMethod",new Class [] {String.class,
                Object.class, IKweValue[].class });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method name to invoke
     */
    public String getMethodName() { return _method_to_invoke; }

    public void writeExpressionName(CodeWriter writer) throws IOException {
        throw new IOException("EKL no longer translated to Java");
    }
}
