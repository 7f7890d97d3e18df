/*
 * Adds to IKweBRServices compiling a KweExpression under a context object, with or without clean,
 * returning an int.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweBRServices;

public interface IKweBRServicesInternal extends IKweBRServices {
    
    int compileExpression(Object contextObject, KweExpression expr);
    
    int compileExpressionWithClean(Object contextObject, KweExpression expr);
    
}
