package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;

/**
 * Resolves the instantiation delegate by reflection from the KweNew_InstanciationMethod property
 * of the type extension.
 */
class BasicPLMNewInstanciationFinder implements KweTypeForPLMNewInstanciationFinder {
	/**
	 * Returns instantiation delegate for type extension
	 *
	 * @param contextObject      the inputted context object
	 * @param kweTypeExtension extension of the type for which the delegate is searched for
	 * @return the instantiation delegate, null if not found
	 */
	@Override
	public IKweDelegateInstanciation get(Object contextObject, IKweType kweTypeExtension) {
		IKweDelegateInstanciation result = null;
		// The cast requires every type passed here to be an IKweTypeExtension; any other type
		// throws ClassCastException outside the try.
		IKweValue methodName = ((IKweTypeExtension) kweTypeExtension).findPropertyByName(contextObject, "KweNew_InstanciationMethod");
		if (methodName != null) {
			// The property holds a simple class name, resolved only under the
			// knowledge_instantiation package: "Foo" loads
			// com.lanvebex.knowledge_instantiation.Foo.
			String fullClassName = "com.lanvebex.knowledge_instantiation." + methodName.asString();
			try {
				result = (IKweDelegateInstanciation) (
						Class.forName(fullClassName).getDeclaredConstructor().newInstance());
				KweDictionary.printDicoTrace(contextObject, "Type {} : delegate instantiation = {}",
						kweTypeExtension.getName(),
						fullClassName);
			} catch (Exception e) {
				// Any failure is only traced and null is returned: class not found, no accessible
				// no-argument constructor, or a class that is not an IKweDelegateInstanciation.
				KweDictionary.printDicoTrace(contextObject, "Type {} : no delegate instantiation",
						kweTypeExtension.getName());
			}
		}
		return result;
	}}
