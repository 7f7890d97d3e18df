/*
 * Gives the IKweInstance behind an object.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweInstanceMixin {
	IKweInstance getKweInstance();
}
