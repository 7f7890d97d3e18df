// Stand-in for the host PLM server's older public dictionary API: an enumeration.
package com.lanvebex.vplmpublicdictionaryitf;

import java.util.List;

public interface IVPLMPublicDictionaryEnum {
	String getName();

	List<String> getPublicEnumeratorNames();

	IVPLMPublicDictionaryEnumerator getPublicEnumerator(String name);
}
