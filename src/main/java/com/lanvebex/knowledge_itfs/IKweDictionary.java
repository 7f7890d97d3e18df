/*
 * Looks up types, functions, constants, units and magnitudes by name, lists what it holds, and
 * loads libraries by name. Every call takes the caller's context.
 */
package com.lanvebex.knowledge_itfs;

import java.util.Collection;
import java.util.Map;

public interface IKweDictionary {
	/**
	 * Returns null when the type is unknown.
	 */
	IKweType findType(Object ctx, String name);

	/**
	 * Takes argument types, so overloads of one name can be told apart.
	 */
	IKweSignature findFunction(Object ctx, String name, IKweType[] args);

	IKweValue findConstant(Object ctx, String name);

	IKweUnit findUnit(Object ctx, String name);

	IKweUnit findUnitBySymbol(Object ctx, String symbol);

	IKweMagnitude findMagnitude(Object ctx, String name);

	Collection<IKweType> getTypes(Object ctx);

	Collection<IKweSignature> getSignatures(Object ctx);

	Map<String, IKweValue> getConstants(Object ctx);

	void loadLibrary(Object ctx, String libName);
}
