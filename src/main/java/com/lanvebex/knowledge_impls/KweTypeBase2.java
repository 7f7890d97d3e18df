package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.knowledge_itfs.IKweValue;

import matrix.db.Context;

/**
 * Adds NLS naming and a default Feature instance to KweTypeBase.
 */
public abstract class KweTypeBase2 extends KweTypeBase
	{
	protected KweTypeBase2 ()                                           { }

	public String getNLSName (Object context)
		{
		// With the test flag set, the name is synthetic and the dictionary is not read. Otherwise
		// the context must be a matrix Context, and any failure is printed and falls back to
		// "<name> (undefined NLS)".
		String nls = "";

		if (KweDictionary.disable_NLS_for_ODT) {
			nls = "TestNLS[" + getName() + "]";

		} else {
			try {
				Context c = (Context) context;

				IPLMDictionaryPublicEntityItf entity = KweDictionary.getPublicEntityFromKweTypename(c, getName());
				if (entity != null) {
					nls = entity.getNLSValue(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} // Fin de catch

			if (nls == null || "".equals(nls)) {
				nls = this.getName() + " (undefined NLS)";
			}

		}

		return nls;

		} // -- Fin de getNLSName

	@Override
	protected IKweValue createValueInternal (Object context, Object v, boolean add)
		{
		// This is only a fallback for Feature kinds that have no mInstantiate. The volatile
		// instance gets !add, so a value created for deletion gets no blank instance.
		IKweValue result = super.createValueInternal(context, v, add);
		if ( (result == null)
				&& (this.getInstantiateMethod() == null)
				&& isaKindOf("Feature")) // A feature...
			{
			KweInstanceVolatile i=new KweInstanceVolatile(context, this, !add, false); // No value --> we do not want a "blank" instance for deletion, we want nothing, Using autocreate would result in null
			result=new KweFeatureType(context, this, i );
			}

			if (result != null) {
				result.getType();
			} // result diff null

		return result;
		}

		} // -- Fin KweTypeBase2
