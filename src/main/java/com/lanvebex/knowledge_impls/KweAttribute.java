/*
 * Fixed attribute descriptor holding only a name and a type: the NLS name is the plain name, it is
 * never dynamic, and it has no access object, default value or cloud declaration, while
 * hasDefaultValue answers true.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

public class KweAttribute implements IKweAttribute {
	private String _name;
	private IKweType _type;

	public KweAttribute(String name, IKweType type) {
		_name = name;
		_type = type;
	}

	@Override
	public String getName() {
		return _name;
	}

	public String getNLSName(Object contextObject) {
		return _name;
	}

	@Override
	public IKweType getType() {
		return _type;
	}

	@Override
	public IKweAttributeAccess getAttributeAccess() {
		return null;
	}

	@Override
	public boolean isDynamic() {
		return false;
	}

	@Override
	public IKweValue getDefaultValue(Object contextObject) {
		return null;
	}

	@Override
	public boolean hasDefaultValue(Object contextObject) {
		return true;
	}

	public KweCloudUtils.C getCloudDeclaration() {
		return null;
	}
}
