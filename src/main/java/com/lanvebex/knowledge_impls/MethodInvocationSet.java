/*
 * Represents assigning a single value node to an IKweValue through
 * IKweValue.valuateWithErrors(IKweValue). That Method is resolved by reflection into the inherited
 * _m at construction. Visitors receive it as a plain method invocation.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.knowledge_itfs.IKweValue;

/* Mthode d'acces aux attributs generales */
public class MethodInvocationSet extends JavaMethodInvocation {

    public MethodInvocationSet(IdentifierDefinition param) {
        super(null);
        addParameter(param);
        try {
            _m = com.lanvebex.knowledge_itfs.IKweValue.class.
                getMethod("valuateWithErrors", new Class [] {IKweValue.class });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void addParameter(IdentifierDefinition param) {
        // The constructor already adds one parameter, so any later call finds one entry and
        // throws; this keeps the node at exactly one argument.
        if (_parameters != null && _parameters.size() == 1)
            throw new RuntimeException("No more than one parameter for MethodInvocationSet");
        super.addParameter(param);
    }

    protected void callActionName(IEKLSyntaxTreeAction visitor) {
        visitor.javaMethodInvocation(this, null);
    }

}
