// Stand-in for the host PLM server's objects: a PLM object with its id, its attributes held in memory.
package com.lanvebex.plmfactory;

import com.lanvebex.knowledge_impls.KweInstanceVolatile;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;

/**
 * A server object: the id the server gave it, and its attribute values kept by a volatile
 * instance of its type.
 */
public class InMemoryPLMObject extends KweInstanceAdapter implements IKweDynamicAttributes {
	private final String _id;
	private final KweInstanceVolatile _values;

	public InMemoryPLMObject(Object ctx, IKweType type, String id) {
		super(ctx);
		_id = id;
		_values = new KweInstanceVolatile(ctx, type, true, false, true);
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	protected IKweType getTypeInternal() {
		return _values.getType();
	}

	@Override
	protected IKweType[] listSupportedTypesInternal() {
		return _values.listSupportedTypes();
	}

	@Override
	protected IKweValue getValueInternal(Object ctx, String name) {
		return _values.getValue(ctx, name);
	}

	@Override
	protected int setValueInternal(Object ctx, String name, IKweValue value) {
		return _values.setValue(ctx, name, value);
	}

	public boolean addAttribute(String name, IKweType type) {
		return _values.addAttribute(name, type);
	}

	public boolean removeAttribute(String name) {
		return _values.removeAttribute(name);
	}

	public boolean addTypeSupport(IKweType type) {
		return _values.addTypeSupport(type);
	}

	public boolean removeTypeSupport(IKweType type) {
		return _values.removeTypeSupport(type);
	}
}
