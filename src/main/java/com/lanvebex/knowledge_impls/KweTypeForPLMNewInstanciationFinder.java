/*
 * A strategy that supplies an instanciation delegate for a type and context.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweType;

public interface KweTypeForPLMNewInstanciationFinder {
    IKweDelegateInstanciation get (Object context, IKweType type);
}
