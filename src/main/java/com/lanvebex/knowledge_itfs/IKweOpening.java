/*
 * An opening known by its id; IKweBROpening extends it.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweOpening {
	String getId();
}
