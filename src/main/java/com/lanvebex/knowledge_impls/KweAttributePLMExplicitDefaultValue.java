/*
 * Builds an attribute's default value from a string, converted according to the type's name or
 * kind. Types that match no branch, and date strings that cannot be parsed, yield null, and that
 * null is traced through KweDictionary.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.Date;

import matrix.util.DateFormatUtil;

public class KweAttributePLMExplicitDefaultValue  extends KweAttributePLM {
	private final String _defaultValue;
	public KweAttributePLMExplicitDefaultValue(String prefixForNLSKey, String name, IKweType type, boolean isReadOnly, String defaultValue) {
		super(prefixForNLSKey, name, type, isReadOnly);
		this._defaultValue=defaultValue;
	}
	
	@Override
	public IKweValue getDefaultValue(Object iContext){
		IKweType type=getType();
		if (type == null) 
			return null;
		// Integer and Real strings are parsed without a catch, so a non-numeric default throws
		// NumberFormatException to the caller.
		IKweValue value=null;
		if (type.getName().equals("Boolean")) {
			// Any string other than "true" in any letter case, including null, gives false.
			if ("true".equalsIgnoreCase(_defaultValue))
				value = type.createValue(iContext, true);
			else
				value = type.createValue(iContext, false);
		} else if (type.isaKindOf("Enumere"))
			value = type.createValue(iContext, _defaultValue);
		else if (type.getName().equals("Integer"))
			value = type.createValue(iContext, Integer.parseInt(_defaultValue));
		else if (type.isaKindOf("Real"))
			value = type.createValue(iContext, Double.valueOf(_defaultValue).doubleValue());
		else if (type.getName().equals("String"))
			value = type.createValue(iContext, _defaultValue);
		else if (type.getName().equals("Date")) {
			try {
				long lDefault =Long.parseLong(_defaultValue);
				// A numeric string is read as seconds since the epoch, so "86400" is one day after
				// it; Date takes milliseconds, hence the factor 1000.
				Date dtValueDefault = new Date(lDefault*1000);
				value = type.createValue(iContext, dtValueDefault);
			} catch (NumberFormatException e) {
				Date dtValueDefault=null;
				try {
					// Non-numeric strings go through DateFormatUtil; a parse failure is swallowed
					// and leaves value null.
					value = type.createValue(iContext, DateFormatUtil.parseGeneric(_defaultValue));
				} catch (Exception e2) {
				}
			}
		}				
		if (value==null) 
			KweDictionary.printDicoTrace(iContext, "IKweAttribute.getDefaultValue() null : '{}.{}' = ",  type.getName(),getName(), _defaultValue);
		return value;
	}
}
