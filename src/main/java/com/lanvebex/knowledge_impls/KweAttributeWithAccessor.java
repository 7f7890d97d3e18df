/*
 * Defines an attribute whose access goes through a supplied IKweAttributeAccess and which never
 * has a default value. Its cloud declaration stays null until package code calls
 * updateCloudDeclaration, and getCloudDeclaration returns whatever was last set.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

public class KweAttributeWithAccessor extends KweAttribute {
	private IKweAttributeAccess _accessor;
	private KweCloudUtils.C _cloudDeclaration;
	
	public KweAttributeWithAccessor(String name, IKweType type, IKweAttributeAccess iAccessor) {
		super(name, type);
		this._accessor=iAccessor;
	}

	@Override
	public IKweAttributeAccess getAttributeAccess() {
		return _accessor;
	}
	
	@Override
	public IKweValue getDefaultValue(Object iContext) {
		return null;
	}

	void updateCloudDeclaration(KweCloudUtils.C c) {
		_cloudDeclaration=c;
	}

	@Override
	public KweCloudUtils.C getCloudDeclaration() {
		return _cloudDeclaration;
	}
}
