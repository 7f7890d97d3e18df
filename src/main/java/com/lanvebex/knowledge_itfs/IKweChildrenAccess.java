/*
 * Visits an object's components through an IKweVisitor, recursively on request.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweChildrenAccess {
	boolean visitComponents(IKweVisitor visitor, boolean recursive);
}
