/*
 * Represents assigning one value node to an IKweValue through
 * IKweValue.valuateOrSetToNULL(IKweValue). That Method is resolved by reflection into the
 * inherited _m when the node is constructed; if the lookup fails, the error is printed and
 * construction still completes.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.knowledge_itfs.IKweValue;

public class MethodInvocationSetWithCast extends JavaMethodInvocation {

    public MethodInvocationSetWithCast(IdentifierDefinition param) {
        super(null);
        addParameter(param);
        try {
            _m = com.lanvebex.knowledge_itfs.IKweValue.class.
                getMethod("valuateOrSetToNULL", new Class [] {IKweValue.class });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addParameter(IdentifierDefinition param) {
        // Once the constructor's parameter is present the list holds one entry, so any further
        // call throws and the node keeps a single argument.
        if (_parameters != null && _parameters.size() == 1)
            throw new RuntimeException("No more than one parameter for MethodInvocationSetWithCast");
        super.addParameter(param);
    }

    protected void callActionName(IEKLSyntaxTreeAction visitor) {
        visitor.javaMethodInvocation(this, null);
    }
}
