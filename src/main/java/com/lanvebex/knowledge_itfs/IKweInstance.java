package com.lanvebex.knowledge_itfs;

public interface IKweInstance {
	IKweValue getValue(Object ctx, String name);

	/**
	 * Returns 0 on success, a non-zero code otherwise (-1 when the instance refuses any write).
	 */
	int setValue(Object ctx, String name, IKweValue value);

	IKweType getType();

	boolean isSupportingType(IKweType type);

	IKweType[] listSupportedTypes();

	String getId();

	boolean visitComponents(IKweVisitor visitor, boolean recursive);

	boolean addComponent(IKweInstance child);

	boolean removeComponent(IKweInstance child);
}
