package com.lanvebex.knowledge_itfs;

/**
 * Base for attribute accessors. KweInstanceAdapter reads and writes through the hooks when the
 * instance holds no value for the attribute. By default nothing is read and every write is
 * refused with 1.
 */
public abstract class KweAttributeAccessAdapter implements IKweAttributeAccess {
	protected IKweValue getValueInternal(Object ctx, IKweInstance instance, String name) {
		return null;
	}

	protected int setValueInternal(Object ctx, IKweInstance instance, String name, IKweValue value) {
		return setValueInternal(instance, name, value);
	}

	protected int setValueInternal(IKweInstance instance, String name, IKweValue value) {
		return 1;
	}
}
