/*
 * Registered through IKweValue.registerObserver; it receives the value and returns an int.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweValueListener {
	int valueChanged(IKweValue value);
}
