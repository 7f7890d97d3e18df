/*
 * JMX interface to toggle trace logging and open or close trace blocks.
 */
package com.lanvebex.knowledge_impls;

public  interface KweLoggerInternalsMXBean{
	boolean isActive();
	void activate();
	void deactivate();
	void startBloc(String title);
	void endBloc();
}
