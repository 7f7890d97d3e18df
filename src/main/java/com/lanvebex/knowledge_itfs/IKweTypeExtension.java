/*
 * Finds a property value by name for a type extension.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweTypeExtension {
	IKweValue findPropertyByName(Object ctx, String name);
}
