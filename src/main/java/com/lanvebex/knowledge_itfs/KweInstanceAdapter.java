package com.lanvebex.knowledge_itfs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for instances. Values come from getValueInternal/setValueInternal; an attribute the
 * instance does not hold is served by the accessor of its declaration, if any. Writes are refused
 * with -1 while the instance asks to be protected.
 */
public abstract class KweInstanceAdapter implements IKweInstance {
	private final Object _m1Ctx;
	private Class<?> _getExtensionsCacheOwner;

	protected KweInstanceAdapter(Object ctx) {
		_m1Ctx = ctx;
	}

	protected abstract IKweType getTypeInternal();

	protected abstract IKweType[] listSupportedTypesInternal();

	protected abstract IKweValue getValueInternal(Object ctx, String name);

	protected abstract int setValueInternal(Object ctx, String name, IKweValue value);

	/**
	 * The attributes of the supported types, first declaration of a name wins. The list is new on
	 * each call, so subclasses may add to it.
	 */
	protected List<IKweAttribute> listAttributesInternal(boolean withInherited) {
		List<IKweAttribute> list = new ArrayList<IKweAttribute>();
		List<String> names = new ArrayList<String>();
		for (IKweType t : listSupportedTypes()) {
			Map<String, IKweAttribute> attrs = t.getAttributes(withInherited);
			if (attrs == null) {
				continue;
			}
			for (IKweAttribute a : attrs.values()) {
				if (!names.contains(a.getName())) {
					names.add(a.getName());
					list.add(a);
				}
			}
		}
		return list;
	}

	/**
	 * The context the instance was built with.
	 */
	public Object getM1CtxForKnowledge() {
		return _m1Ctx;
	}

	public IKweType getType() {
		return getTypeInternal();
	}

	public IKweType[] listSupportedTypes() {
		return listSupportedTypesInternal();
	}

	public boolean isSupportingType(IKweType type) {
		for (IKweType t : listSupportedTypes()) {
			if (t.isaKindOf(type)) {
				return true;
			}
		}
		return false;
	}

	public IKweValue getValue(Object ctx, String name) {
		IKweValue v = getValueInternal(ctx, name);
		if (v == null) {
			KweAttributeAccessAdapter access = getAccess(this, name);
			if (access != null) {
				v = access.getValueInternal(ctx, this, name);
			}
		}
		return v;
	}

	public int setValue(Object ctx, String name, IKweValue value) {
		if (this instanceof IKweInstanceProtection && ((IKweInstanceProtection)this).shouldBeProtected()) {
			return -1;
		}
		return _setValue(ctx, name, value);
	}

	/**
	 * Same as setValue, without the protection check.
	 */
	public int setValueAuthorizedPersonnelOnly(KweInterfacesServices.Token tok, Object ctx, String name, IKweValue value) {
		if (tok == null) {
			throw new RuntimeException("Unauthorized use");
		}
		return _setValue(ctx, name, value);
	}

	private int _setValue(Object ctx, String name, IKweValue value) {
		int r = setValueInternal(ctx, name, value);
		if (r != 0) {
			KweAttributeAccessAdapter access = getAccess(this, name);
			if (access != null) {
				r = access.setValueInternal(ctx, this, name, value);
			}
		}
		return r;
	}

	/**
	 * Volatile instances have no id.
	 */
	public String getId() {
		return null;
	}

	/**
	 * Components are not supported here: visiting, adding and removing return false.
	 */
	public boolean visitComponents(IKweVisitor visitor, boolean recursive) {
		return false;
	}

	public boolean addComponent(IKweInstance child) {
		return false;
	}

	public boolean removeComponent(IKweInstance child) {
		return false;
	}

	public List<IKweAttribute> listAttributes(boolean withInherited) {
		return listAttributesInternal(withInherited);
	}

	/**
	 * Switches the extensions cache on or off for the owner key. Only one owner at a time: false
	 * is returned when another key already owns it, or when switching off a cache the key does
	 * not own.
	 */
	public boolean setGetExtensionsCache(Class<?> key, boolean on) {
		if (on) {
			if (_getExtensionsCacheOwner != null && _getExtensionsCacheOwner != key) {
				return false;
			}
			_getExtensionsCacheOwner = key;
			return true;
		}
		if (_getExtensionsCacheOwner != key) {
			return false;
		}
		_getExtensionsCacheOwner = null;
		return true;
	}

	public static IKweAttribute getKweAttributeFromInstanceAndAttributeName(IKweInstance instance, String attribute) {
		Object[] r = getKweTypeAndAttributeFromInstanceAndAttributeName(instance, attribute);
		return (r == null) ? null : (IKweAttribute)r[1];
	}

	/**
	 * Returns {declaring IKweType, IKweAttribute}, or null when no supported type, nor any of its
	 * father types, declares the attribute.
	 */
	public static Object[] getKweTypeAndAttributeFromInstanceAndAttributeName(IKweInstance instance, String attribute) {
		if (instance == null) {
			return null;
		}
		for (IKweType t : instance.listSupportedTypes()) {
			while (t != null) {
				Map<String, IKweAttribute> attrs = t.getAttributes(false);
				if (attrs != null && attrs.containsKey(attribute)) {
					return new Object[] { t, attrs.get(attribute) };
				}
				t = t.getFatherType();
			}
		}
		return null;
	}

	private static KweAttributeAccessAdapter getAccess(IKweInstance instance, String name) {
		IKweAttribute a = getKweAttributeFromInstanceAndAttributeName(instance, name);
		if (a != null && a.getAttributeAccess() instanceof KweAttributeAccessAdapter) {
			return (KweAttributeAccessAdapter)a.getAttributeAccess();
		}
		return null;
	}
}
