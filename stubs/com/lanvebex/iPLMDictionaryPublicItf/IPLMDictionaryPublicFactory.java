// Stand-in for the host PLM server's public PLM dictionary API: gives the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicFactory {
	public IPLMDictionaryPublicFactory() {
	}

	public IPLMDictionaryPublicItf getDictionary() {
		return InMemoryDictionary.get();
	}
}
