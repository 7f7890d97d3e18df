/*
 * Names a magnitude and gives its epsilon as a double.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweMagnitude {
	String getName();

	double getEpsilon();
}
