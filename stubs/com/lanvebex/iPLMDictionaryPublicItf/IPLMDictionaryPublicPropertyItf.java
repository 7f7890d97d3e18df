// Stand-in for the host PLM server's public PLM dictionary API: a property of an entity.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicPropertyItf {
	String getPropertyName();

	String getPropertyValue();
}
