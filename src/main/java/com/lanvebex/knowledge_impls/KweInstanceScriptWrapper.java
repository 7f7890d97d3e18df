/*
 * Wraps an IKweInstance for script use. Read calls go to the wrapped instance, and each value they
 * return is wrapped again through KweValueScriptWrapper with the same read-only flag. setValue,
 * addComponent and removeComponent are refused while shouldBeProtected is true. A null instance
 * gets an anonymous subclass whose methods return neutral results and never touch the null field.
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

class KweInstanceScriptWrapper implements IKweInstance, IKweInstanceProtection, IKweAttributesDescription {
	private final IKweInstance _kweNotNullInstance;
	private final boolean _is_read_only;
	
	/**
	 * Callers get a working wrapper even for null, so script code can call it without its own null
	 * checks.
	 */
	static KweInstanceScriptWrapper build(IKweInstance kweIni, boolean isReadOnly) {
		if (kweIni == null) 
			return new KweInstanceScriptWrapper(kweIni, isReadOnly) {
				public IKweValue getValue(Object context, String name) { return null;}
				public boolean isSupportingType(IKweType type) { return false;}				
				public IKweType[] listSupportedTypes() { return null; }
				public int setValue(Object context,String name, IKweValue value) { return -1;} 
				public IKweType getType() { return null;}				
				public Object getRealObject() { return null; } 
				public String getId() { return null; }
				public boolean visitComponents(IKweVisitor visitor, boolean recursif) {return true;}
				public boolean addComponent(IKweInstance child) { return false;}
				public boolean removeComponent(IKweInstance child) { return false;}
				// With no wrapped instance to consult, protection comes from the read-only flag
				// alone.
				public boolean shouldBeProtected() { return isReadOnly;}
				public java.util.List<IKweAttribute> listAttributes(boolean bIncludingSupportedType) {return null;}
			};
		
		return new KweInstanceScriptWrapper(kweIni, isReadOnly);
	}
	protected KweInstanceScriptWrapper(IKweInstance kweIni, boolean isReadOnly) {
		_kweNotNullInstance = kweIni;
		_is_read_only = isReadOnly;
	}
	
	protected boolean isReadOnly() { return _is_read_only ;}
	
	public IKweValue getValue(Object context, String name) {
		IKweValue val;
		// A null context on a KweInstanceAdapter is replaced by that adapter's knowledge context;
		// any other instance receives the context unchanged, null included.
		if ((null==context) && (_kweNotNullInstance instanceof KweInstanceAdapter))
			// contexte null => utiliser le contexte knowledge de l'instance
			val = _kweNotNullInstance.getValue(((KweInstanceAdapter)_kweNotNullInstance).getM1CtxForKnowledge(), name);
		else
			val = _kweNotNullInstance.getValue(context, name);
		if (val != null)
			val = KweValueScriptWrapper.buildIfNotNull(val, _is_read_only);
		return val;
	}

	public boolean isSupportingType(IKweType type) { return _kweNotNullInstance.isSupportingType(type);}
	public IKweType[] listSupportedTypes() { return _kweNotNullInstance.listSupportedTypes(); }
	
	public int setValue(Object context, String name, IKweValue value) {
		// -1 is the refusal result; otherwise the wrapped instance's own status code is returned.
		if (shouldBeProtected()) return -1;
		return _kweNotNullInstance.setValue(context, name, value);
	}
	
	public IKweType getType() {
		return _kweNotNullInstance.getType();
	}
	
	/**
	 * Returns the wrapped instance, not the wrapper, so callers reach the underlying object.
	 */
	public Object getRealObject() { return _kweNotNullInstance; }
	
	public String getId() { return _kweNotNullInstance.getId();}
	public boolean visitComponents(IKweVisitor visitor, boolean recursif) {return _kweNotNullInstance.visitComponents(visitor,recursif);}	
	public boolean addComponent(IKweInstance child)	  {if (shouldBeProtected()) return false;return _kweNotNullInstance.addComponent(child);}
	public boolean removeComponent(IKweInstance child){if (shouldBeProtected()) return false;return _kweNotNullInstance.removeComponent(child);}
	
	/**
	 * Protected only when read-only and the wrapped instance either has no protection interface or
	 * asks for protection. For example, a read-only wrapper over an instance whose
	 * shouldBeProtected is false stays writable, and a non-read-only wrapper is never protected.
	 */
	public boolean shouldBeProtected() { return _is_read_only && ( 
			!(_kweNotNullInstance instanceof IKweInstanceProtection) ||
			((IKweInstanceProtection)_kweNotNullInstance).shouldBeProtected()) ; 
	}
	
	public java.util.List<IKweAttribute> listAttributes(boolean bIncludingSupportedType) { 
		// Null means the wrapped instance cannot describe its attributes.
		if (_kweNotNullInstance instanceof IKweAttributesDescription)
			return ((IKweAttributesDescription) _kweNotNullInstance).listAttributes(bIncludingSupportedType);
		return null;
	}
}
