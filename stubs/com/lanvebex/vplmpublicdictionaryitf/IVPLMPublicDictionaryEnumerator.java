// Stand-in for the host PLM server's older public dictionary API: an enumeration value.
package com.lanvebex.vplmpublicdictionaryitf;

public interface IVPLMPublicDictionaryEnumerator {
	String getName();
}
