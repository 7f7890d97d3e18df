// Stand-in for the host PLM server's older public dictionary API: a type.
package com.lanvebex.vplmpublicdictionaryitf;

public interface IVPLMPublicDictionaryType {
	String getName();

	String getPropertyValue(String name);

	/** null at the root. */
	IVPLMPublicDictionaryType getBaseType();
}
