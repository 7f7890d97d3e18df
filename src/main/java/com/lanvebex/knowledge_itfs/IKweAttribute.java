package com.lanvebex.knowledge_itfs;

public interface IKweAttribute {
	String getName();

	IKweType getType();

	/**
	 * Returns null when the value is stored on the instance.
	 */
	IKweAttributeAccess getAttributeAccess();

	default boolean isDynamic() {
		return false;
	}

	default IKweValue getDefaultValue(Object ctx) {
		return null;
	}

	default boolean hasDefaultValue(Object ctx) {
		return getDefaultValue(ctx) != null;
	}

	default boolean isReadOnly() {
		return false;
	}
}
