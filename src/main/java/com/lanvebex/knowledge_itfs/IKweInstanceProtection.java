/*
 * KweInstanceAdapter.setValue returns -1 while shouldBeProtected answers true.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweInstanceProtection {
	boolean shouldBeProtected();
}
