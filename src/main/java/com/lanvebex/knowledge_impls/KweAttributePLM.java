/*
 * Represents a PLM attribute whose display name is localized through two helper classes loaded by
 * reflection, and whose default value comes from its type. getNLSName builds a resource key from
 * the optional prefix and the name, gets the context's language, then asks for the localized
 * string for that key. Subclasses in this package override getDefaultValue for explicit or absent
 * defaults.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.lang.reflect.Method;

import matrix.db.Context;

public class KweAttributePLM extends KweAttribute
{
	private final boolean _isReadOnly;
	private final String _prefixForNLSKey;

	public KweAttributePLM(String prefixForNLSKey, String name, IKweType type, boolean isReadOnly) {
		super(name, type);
		this._isReadOnly=isReadOnly;
		this._prefixForNLSKey=prefixForNLSKey;
	}
	
	@Override
	public String getNLSName(Object iContext) {
		// The caller must pass a matrix Context; any other object fails this cast with
		// ClassCastException, outside the try block.
		Context ctx = (Context)iContext;
		String sValue = "";
		if (KweDictionary.disable_NLS_for_ODT)
			sValue = "TestNLS["+getName()+"]";
		else  {
			try {
				// Example: prefix "Part" and name "Unit Mass" give the key "Part.Unit_Mass"; with
				// a null prefix, only the name is used, giving "Unit_Mass".
				String sPropertyName = _prefixForNLSKey==null ? getName() : _prefixForNLSKey+"."+getName();
				sPropertyName = sPropertyName.replace(' ', '_');
				// Both helper classes are reached by reflection. Any failure is printed and falls
				// back to the plain name.
				Class<?> iPLMDicoUtilsClass = getClass().getClassLoader() .loadClass("com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils");
			    Method meth = iPLMDicoUtilsClass.getMethod("getLanguageFromContext", Context.class); 
			    Object ret = meth.invoke(null, ctx);

			    Class<?> clazz = getClass().getClassLoader().loadClass("com.matrixone.apps.domain.util.EnoviaResourceBundle");
				meth = clazz.getMethod("getAttributeI18NString", Context.class, String.class, String.class);
			    ret = meth.invoke(null, ctx, sPropertyName, (String)ret);
			    
			    sValue = (String)ret;
			} catch (Exception ex) {
				ex.printStackTrace();
				sValue = getName();
			}
 			// A result that still contains this marker is treated as unresolved and replaced by
 			// the plain name.
 			if (sValue.contains("emxFramework.Attribute."))
 				sValue = getName();
		}
		return sValue;
	}
	
	@Override
	public IKweValue getDefaultValue(Object iContext){
		IKweType type=getType();
		// A missing type, or a Feature type that is not also a List type, has no default value.
		if (type == null || (type.isaKindOf("Feature") && !type.isaKindOf("List"))) 
			return null;
		IKweValue value = type.createValue(iContext, null);
		if (type.isaKindOf("Date"))
			value.valuateOrSetToNULL(null);
		return value;
	}

	
	@Override
	public boolean isReadOnly() {
		return _isReadOnly;
	}

	public String getPrefixForNLSKey() {
		return _prefixForNLSKey;
	}
	
}
