// Stand-in for the host PLM server's older public dictionary API: a volatile attribute.
package com.lanvebex.vplmpublicdictionaryitf;

public interface IVPLMPublicDictionaryVolatile {
	String getName();

	String getTypeName();

	String getPropertyValue(String name) throws Exception;
}
