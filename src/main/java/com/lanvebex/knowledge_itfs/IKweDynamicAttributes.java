/*
 * Adds or removes attributes and supported types of an object at run time.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweDynamicAttributes {
	boolean addAttribute(String name, IKweType type);

	boolean removeAttribute(String name);

	boolean addTypeSupport(IKweType type);

	boolean removeTypeSupport(IKweType type);
}
