/*
 * A type has a name, a chain of father types, and attributes and methods by name, and it makes
 * values and new objects. KweTypeBase walks getFatherType for isaKindOf.
 */
package com.lanvebex.knowledge_itfs;

import java.util.Map;
import java.util.Set;

public interface IKweType {
	String getName();

	String getNLSName(Object ctx);

	IKweType getFatherType();

	boolean isaKindOf(String typeName);

	boolean isaKindOf(IKweType type);

	IKweValue createValue(Object ctx, Object initialValue);

	IKweValue createNonNullValue(Object ctx, Object initialValue);

	IKweInstance createNewObject(Object ctx, IKweInstance father, String name, KweInstanciationContext ictx);

	Map<String, IKweAttribute> getAttributes(boolean withInherited);

	Map<String, Set<IKweSignature>> getMethods(boolean withInherited);
}
