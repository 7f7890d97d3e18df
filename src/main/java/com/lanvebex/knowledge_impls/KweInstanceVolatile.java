/*
 * In-memory instance. The constructor can fill stored attribute values from its type and any extra
 * supported types, then creates an unset Owner value and, if relationships are wanted, a child
 * list. Reads and writes of the "Owner" attribute are sent to that private value. addComponent and
 * removeComponent keep the child list and each child's Owner in step, so ownership should change
 * only through them. Protection is a flag fixed at construction.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceProtection;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweVisitor;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Implémentation de IKweInstance pour une création "in memory".
 *
 */

public final class KweInstanceVolatile extends KweFeatureType.KweFeatureType_Instance implements IKweInstanceProtection {
	
	private boolean _shouldBeProtected;
	private List<IKweInstance> _children;
	private IKweValue         _owner;
	
	public KweInstanceVolatile(Object context, IKweType type, boolean initAttributes)
	{
		// Instances built this way are protected by default.
		this(context, type, initAttributes, true);
	}
	public KweInstanceVolatile(Object context, IKweType type, boolean initAttributes, boolean shouldBeProtected)
	{
		// No extra supported types and no child list.
		this(context, type, null, initAttributes, shouldBeProtected, false);
	}
	public KweInstanceVolatile(Object context, IKweType type, boolean initAttributes, boolean shouldBeProtected, boolean supportRelationship)
	{
		this(context, type, null, initAttributes, shouldBeProtected, supportRelationship);
	}
	public KweInstanceVolatile(Object context, IKweType type, IKweType[] supportedTypes, boolean initAttributes, boolean shouldBeProtected)
	{
		this(context, type, supportedTypes, initAttributes, shouldBeProtected, false);
	}
	public KweInstanceVolatile(Object context, IKweType type, IKweType[] supportedTypes, boolean initAttributes, boolean shouldBeProtected, boolean supportRelationship)
	{
		super(context, type);
		_shouldBeProtected = shouldBeProtected;
		
		// Without initAttributes the attribute map starts empty, and values come only from later
		// writes.
		if (initAttributes)
			Stream.concat(Stream.of(type), (supportedTypes == null) ? Stream.empty() : Arrays.stream(supportedTypes)).forEach(currentType -> {
				// The main type is already the instance type, so only the extra types are
				// registered as supported.
				if (currentType != type)
					this.addTypeSupport(currentType);
				
				Set<Map.Entry<String, IKweAttribute>> attrSet = currentType.getAttributes(true).entrySet();
				
				for (Map.Entry<String, IKweAttribute> mapentry: attrSet)
				{
					IKweAttribute attr = mapentry.getValue();
					// Attributes with a non-null access get no stored value. When two types define
					// the same name, the first one processed wins, starting with the main type.
					if (!this._attrValues.containsKey(mapentry.getKey()) && attr.getAttributeAccess() == null) {
						IKweValue val = attr.getDefaultValue(context);
						if(val == null) {
							// With no default value, a fresh value of the attribute type is
							// created. It is set to null only when the attribute declares no
							// default at all.
							val = attr.getType().createValue(context, null);
							if ( !attr.hasDefaultValue(context)) 
								val.valuate((IKweValue)null);
						}
						this._attrValues.put(mapentry.getKey(), val);
					}
				}
			});

		// Every instance gets its own Feature-typed owner value, even when relationships are not
		// supported. It starts unset: addComponent only takes a child with no owner.
		_owner = KweInterfacesServices.getKweDictionary().findType(context, "Feature").createValue(context, null);
		_owner.valuate((IKweValue) null);
		// A null child list means no relationship support: visiting, adding and removing all
		// return false.
		_children = supportRelationship ? new ArrayList<IKweInstance>() : null;
	}
	
	@Override
	protected IKweValue getValueInternal(Object context, String attribute)	{
		if (!"Owner".equals(attribute))
			return super.getValueInternal(context, attribute);
		else
		{
			return (_owner);
		}
	}

	@Override
	protected int setValueInternal(Object context, String attribute, IKweValue value){
		if (!"Owner".equals(attribute))
			return super.setValueInternal(context, attribute, value);
		else
		{
			// 0 means the owner value accepted the new value, 1 means it refused it.
			if (_owner.valuate(value))
				return 0;
			else
				return 1;
		}
	}


	@Override
	public boolean visitComponents(IKweVisitor visitor, boolean recursif) {		
		// A list that exists but is empty returns true, while a missing list returns false.
		if (_children == null || visitor == null) return false;
		
		boolean keep_going = true;
		for (IKweInstance iniChild : _children) {
			// A false from the visitor stops the whole walk and is passed up through every
			// recursive level.
			if (!(keep_going = visitor.visit(iniChild)))
				break;
			// Volatile children without a child list are not descended into, because their false
			// result would end the entire walk.
			if (recursif && !(iniChild instanceof KweInstanceVolatile && ((KweInstanceVolatile) iniChild)._children == null)
					&& !(keep_going = iniChild.visitComponents(visitor, recursif)))
				break;
		}
		return keep_going;
	}
	
	@Override
	public boolean addComponent(IKweInstance child) {
		// A child already in the list is rejected, so no child appears twice.
		if (_children == null || _children.contains(child))
			return false;
		
		// refuser un enfant qui a déjà un propriétaire
		IKweValue childOwner = child.getValue(this.getM1CtxForKnowledge(), "Owner");
		// Only a child whose Owner is missing or null can be attached, so a child belongs to one
		// parent at a time.
		if (childOwner != null && !childOwner.isNull())
			return false;
		
		_children.add(child);
		// The child's Owner is set to a value built from this instance, after the child has been
		// added to the list.
		child.setValue(this.getM1CtxForKnowledge(), "Owner", KweInterfacesServices.getKweValueFactory().createValueFromInstance(this.getM1CtxForKnowledge(), this));
		return true;
	}
	
	@Override
	public boolean removeComponent(IKweInstance child) {
		if (_children == null || _children.indexOf(child) == -1 || !_children.remove(child))
			return false;
		
		// Resetting Owner to the null value lets the child be attached to another parent later.
		child.setValue(this.getM1CtxForKnowledge(), "Owner", KweUndefinedType.EKL_NULL);
		return true;
	}
		
	@Override
	public boolean shouldBeProtected() { return _shouldBeProtected;}
}
