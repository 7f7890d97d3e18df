/*
 * JMX management interface for incrementing, reading, clearing and dumping named internal int
 * values.
 */
package com.lanvebex.knowledge_impls;


public interface KweBRServicesAdapterInternalsMXBean {
	void incrInternal(String i);
	int getInternal(String i);
	void cleanInternal(String i);
	void dumpInternal(String i);
}
