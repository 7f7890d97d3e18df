/*
 * Creates objects for KweTypeBase.createNewObject, which passes its own type name as genericName.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweDelegateInstanciation {
	IKweInstance createNewObject(Object ctx, IKweInstance father, String name, String genericName, KweInstanciationContext ictx);
}
