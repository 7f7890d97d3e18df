/*
 * Implemented by cached values that supply their own text for cache dumps in place of toString.
 */
package com.lanvebex.knowledge_impls;

public interface KweBasicSLRUCacheDumpable {
	String toStringDump();
}
