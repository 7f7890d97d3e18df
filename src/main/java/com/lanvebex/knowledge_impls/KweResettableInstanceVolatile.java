/*
 * Layers a resettable set of local attribute overrides over a wrapped instance, which it never
 * writes to. Reads look in the local map first and otherwise delegate to the wrapped instance.
 * Writes are accepted only for attributes already overridden or for which the wrapped instance
 * returns a non-null value, and reset() drops every override at once. Type, component and
 * attribute-description queries go straight to the wrapped instance, while adding or removing
 * components is always refused.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributesDescription;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceProtection;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweVisitor;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KweResettableInstanceVolatile implements IKweInstance, IKweInstanceProtection, IKweAttributesDescription {

	
	private IKweInstance _kweUnmutableInstance;
	/**
	 * Overrides keyed by attribute name; an entry here hides the wrapped instance's value until
	 * reset() clears the map.
	 */
	private Map<String,IKweValue> _localAttrModifs;	
	
	public KweResettableInstanceVolatile(final IKweInstance kweUnmutableInstance) {
		_localAttrModifs = new HashMap<String,IKweValue>();
		_kweUnmutableInstance = kweUnmutableInstance;
	}
	
	public void reset() {
		_localAttrModifs.clear();
	}
	
	public IKweValue getValue(final Object kweContext, final String attribute) {
		IKweValue val = _localAttrModifs.get(attribute);
		if (val != null) return val;
		// Sinon appliquer sur le template
		if (_kweUnmutableInstance != null) {
			// Sans contexte, c'est le contexte initial du Resettable-instance qu'il faut rendre :
			if (kweContext == null && _kweUnmutableInstance instanceof KweInstanceAdapter)
				val = _kweUnmutableInstance.getValue((((KweInstanceAdapter)_kweUnmutableInstance).getM1CtxForKnowledge()),  attribute);
			else
				val = _kweUnmutableInstance.getValue(kweContext,  attribute);
		}
		// Null when there is no override and no wrapped instance, or when the wrapped instance has
		// no such attribute.
		return val;
	}

	public boolean isSupportingType(IKweType type) {
		boolean ok = false;
		if (_kweUnmutableInstance != null)
			ok = _kweUnmutableInstance.isSupportingType(type);
		return ok;
	}

	public IKweType[] listSupportedTypes() {
		IKweType[] supportedTypes = null;
		if (_kweUnmutableInstance != null)
			supportedTypes = _kweUnmutableInstance.listSupportedTypes();
		return supportedTypes;
	}

	/**
	 * Returns 0 when the value is taken and -1 when the attribute is unknown here and in the
	 * wrapped instance; a null wrapped instance therefore accepts only attributes already
	 * overridden.
	 */
	public int setValue(Object kweContext, String attribute, IKweValue value) {
		int retCode = -1;
		IKweValue val = _localAttrModifs.get(attribute);
		if (val != null) {
			// An existing override is updated in place through valuate, so the stored object keeps
			// its identity across later writes.
			val.valuate(value);
			retCode = 0;
		}
		else { 
			// Sinon appliquer sur le template si l'attribut existe dans le template
			if (_kweUnmutableInstance != null && _kweUnmutableInstance.getValue(kweContext, attribute) != null) {
				// The caller's value object itself becomes the override, and later writes to this
				// attribute call valuate on it.
				_localAttrModifs.put(attribute, value);
				retCode = 0;
			}
				
		}
		
		return retCode;
	}

	public IKweType getType() {
		IKweType kweType = null;
		if (_kweUnmutableInstance != null)
			kweType = _kweUnmutableInstance.getType();
		return kweType;
	}

	/**
	 * Exposes the wrapped instance itself, not this wrapper, so callers reaching the real object
	 * bypass the local overrides.
	 */
	public Object getRealObject() {
		return _kweUnmutableInstance;
	}

	public String getId() {
		return null;
	}
	public boolean visitComponents(IKweVisitor lambda,
			boolean recursive) {
		boolean isFinished = true;
		if (_kweUnmutableInstance != null)
			isFinished = _kweUnmutableInstance.visitComponents(lambda, recursive);
		return isFinished;
	}

	public boolean addComponent(IKweInstance component) {
		return false;
	}

	public boolean removeComponent(IKweInstance component) {
		return false;
	}

	public boolean shouldBeProtected() {
		return false;
	}

	/**
	 * The instanceof test is false for a null wrapped instance too, so both that case and a
	 * non-describing instance yield null.
	 */
	public List<IKweAttribute> listAttributes(boolean localOnly) {
		if (_kweUnmutableInstance instanceof IKweAttributesDescription)
			return ((IKweAttributesDescription)_kweUnmutableInstance).listAttributes(localOnly);
		return null;
	}

}
