/*
 * Empty abstract base that subclasses extend to implement IKweVisitor.
 */
package com.lanvebex.knowledge_itfs;

public abstract class KweVisitorAdapter implements IKweVisitor {
}
