/*
 * Defines an attribute that reports no default: hasDefaultValue is false, while getDefaultValue
 * still returns a value of the attribute's type built from the KweUndefinedType.EKL_NULL marker.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

public class KweAttributePLMNoDefaultValue  extends KweAttributePLM {
	public KweAttributePLMNoDefaultValue(String prefixForNLSKey, String name, IKweType type, boolean isReadOnly) {
		super(prefixForNLSKey,name, type,isReadOnly);
	}
	
	@Override
	public IKweValue getDefaultValue(Object iContext){
		        return getType().createValue(iContext,KweUndefinedType.EKL_NULL);
			}
	@Override
	public boolean hasDefaultValue(Object iContext) {
		return false;
	}	


}
