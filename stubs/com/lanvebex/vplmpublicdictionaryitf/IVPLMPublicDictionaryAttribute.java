// Stand-in for the host PLM server's older public dictionary API: an attribute.
package com.lanvebex.vplmpublicdictionaryitf;

public interface IVPLMPublicDictionaryAttribute {
	String getName();

	String getPrimitiveType();

	boolean isMultiValuated();

	boolean isEnumeration();

	IVPLMPublicDictionaryEnum getPublicEnum();
}
