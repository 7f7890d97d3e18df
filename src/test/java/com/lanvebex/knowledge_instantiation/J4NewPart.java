package com.lanvebex.knowledge_instantiation;

import com.lanvebex.knowledge_impls.KweAttributePLM;
import com.lanvebex.knowledge_impls.KweFeatureType;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.KweInstanciationContext;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

/** The host's new-object delegate, as named by a type's KweNew_InstanciationMethod property. */
public class J4NewPart implements IKweDelegateInstanciation {
	@Override
	public IKweInstance createNewObject(Object ctx, IKweInstance father, String name, String genericName, KweInstanciationContext ictx) {
		IKweType type = KweInterfacesServices.getKweDictionary().findType(ctx, genericName);
		KweFeatureType.KweFeatureType_Instance inst = new KweFeatureType.KweFeatureType_Instance(ctx, type);
		// A new object carries the dictionary attributes, valued with their defaults.
		for (IKweAttribute a : type.getAttributes(true).values())
			if (a instanceof KweAttributePLM && inst.addAttribute(a.getName(), a.getType()) && a.getDefaultValue(ctx) != null)
				inst.setValue(ctx, a.getName(), a.getDefaultValue(ctx));
		inst.setValue(ctx, "Name", KweInterfacesServices.getKweValueFactory().createString(ctx, name));
		return inst;
	}
}
