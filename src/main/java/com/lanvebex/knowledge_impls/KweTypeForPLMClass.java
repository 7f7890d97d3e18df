package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.knowledge_itfs.IKweType;

/**
 * PLM-backed type that keeps the dictionary entity it was built from.
 */
public class KweTypeForPLMClass extends KweType {
  private final IPLMDictionaryPublicEntityItf _entity;

	public KweTypeForPLMClass (final String name, final IPLMDictionaryPublicEntityItf entity, final IKweType fatherType)
		{
		super (name,fatherType);
		_entity = entity;
		}

	/**
	 * Get entity attached to the type
	 * @return the dictionary entity of this type
	 */
	public IPLMDictionaryPublicEntityItf getEntity ()
		{
		return _entity;
		} // -- Fin de getEntity

	} // -- Fin de KweTypeForPLMClass
