// Stand-in for the host PLM server's instantiation of PLM types (named by a type's KweNew_InstanciationMethod property): objects held in memory.
package com.lanvebex.knowledge_instantiation;

import com.lanvebex.knowledge_impls.KweInstanceVolatile;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanciationContext;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

/**
 * The object is the existing PLM object passed as argument "Reference" when there is one, else a
 * new in-memory object of the type; each argument named like an attribute of the type valuates
 * it.
 */
public class InMemoryPLMNew implements IKweDelegateInstanciation {
	@Override
	public IKweInstance createNewObject(Object ctx, IKweInstance father, String name, String genericName, KweInstanciationContext ictx) {
		IKweType t = KweInterfacesServices.getKweDictionary().findType(ctx, genericName);
		if (t == null)
			return null;
		IKweInstance o = null;
		IKweValue ref = ictx == null ? null : ictx.retrieveArgument(0, "Reference");
		try {
			if (ref != null && !ref.isNull())
				o = ref.instanceValue();
		} catch (KweValueException e) {
			o = null;
		}
		if (o == null) {
			o = new KweInstanceVolatile(ctx, t, true, false, true);
			int i = 0;
			for (String a : t.getAttributes(true).keySet()) {
				IKweValue v = ictx == null ? null : ictx.retrieveArgument(i++, a);
				if (v != null)
					o.setValue(ctx, a, v);
			}
		}
		return o;
	}
}
