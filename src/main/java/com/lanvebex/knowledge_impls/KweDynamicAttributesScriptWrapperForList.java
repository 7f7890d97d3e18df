package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;

// Enveloppe script (mode liste) pour les objets qui implementent les attributs
// dynamiques : les appels IKweDynamicAttributes sont delegues a l'objet enveloppe.
class KweDynamicAttributesScriptWrapperForList extends KweInstanceScriptWrapperForList implements IKweDynamicAttributes {


	/**
	 * Returns null for a null object or one that is not also an IKweInstance, so no wrapper is
	 * built whose constructor cast would fail.
	 */
	static KweDynamicAttributesScriptWrapperForList buildIfNotNull(IKweDynamicAttributes real_obj, boolean clone_next) {
		if(real_obj == null){ return null;}
		if(!(real_obj instanceof IKweInstance)){return null;}
		return new KweDynamicAttributesScriptWrapperForList(real_obj,clone_next);
	}

	/**
	 * Never null, because buildIfNotNull rejects null before construction; the delegating methods
	 * rely on this and skip null checks.
	 */
	private final IKweDynamicAttributes _nonNullDynAttr;


	private KweDynamicAttributesScriptWrapperForList(IKweDynamicAttributes real_obj, boolean clone_next){
		// The cast cannot fail: buildIfNotNull checks instanceof IKweInstance before calling this
		// private constructor.
		super((IKweInstance)real_obj, clone_next);
		_nonNullDynAttr = real_obj;
	}



	/**
	 * <b>Description:</b>
	 * Adds a new dynamic attribute to the wrapped object.
	 *
	 * @param name : name of the dynamic attribute to add
	 * @param metricType : metric type of the additional attribute
	 * @return the result of the wrapped object's addAttribute
	 */
	@Override
	public boolean addAttribute(String name, IKweType metricType) {
		return _nonNullDynAttr.addAttribute(name, metricType);
	}


	/**
	 * <b>Description:</b>
	 * Remove the dynamic attribute with the given name from the object.
	 *
	 * @param name : name of the dynamic attribute to remove
	 */
	@Override
	public boolean removeAttribute(String name)
	{
		return _nonNullDynAttr.removeAttribute(name);
	}

	@Override
	public boolean addTypeSupport(IKweType metricType) {
		return _nonNullDynAttr.addTypeSupport(metricType);
	}

	@Override
	public boolean removeTypeSupport(IKweType metricType) {
		return _nonNullDynAttr.removeTypeSupport(metricType);
	}




}
