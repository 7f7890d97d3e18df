package com.lanvebex.knowledge_itfs;

/**
 * Computes the value of an attribute that is not stored on the instance.
 */
public interface IKweAttributeAccess {
}
