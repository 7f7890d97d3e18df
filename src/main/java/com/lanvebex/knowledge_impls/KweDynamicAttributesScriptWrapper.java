package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;

/*
 * Not for End-Users !
 * This class is a wrapper to IKweDynamicAttributes
 * Not for custom usage (no security)
 */
public class KweDynamicAttributesScriptWrapper extends KweInstanceScriptWrapper implements IKweDynamicAttributes {

	/**
	 * The same object the superclass wraps, kept under this interface; it is non-null because
	 * buildIfNotNull checks it.
	 */
	private final IKweDynamicAttributes _nonNullDynAttr;
	
	public static KweDynamicAttributesScriptWrapper buildIfNotNull(IKweDynamicAttributes dynAttr,boolean noSecurity) {
		if (dynAttr==null || !(dynAttr instanceof IKweInstance))
			return null;
		return new KweDynamicAttributesScriptWrapper(dynAttr,noSecurity);
	}
	
	private KweDynamicAttributesScriptWrapper(IKweDynamicAttributes dynAttr,boolean noSecurity) {
		super((IKweInstance)dynAttr,noSecurity);
		_nonNullDynAttr=dynAttr;
	}

	@Override
	public boolean addAttribute(String name, IKweType type) {
		return _nonNullDynAttr.addAttribute(name,type);
	}

	@Override
	public boolean removeAttribute(String name) {
		return _nonNullDynAttr.removeAttribute(name);
	}

	@Override
	public boolean addTypeSupport(IKweType type) {
		return _nonNullDynAttr.addTypeSupport(type);
	}

	@Override
	public boolean removeTypeSupport(IKweType type) {
		return _nonNullDynAttr.removeTypeSupport(type);
	}
}
