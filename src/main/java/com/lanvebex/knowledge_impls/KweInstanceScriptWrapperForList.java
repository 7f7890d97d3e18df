/*
 * Extends the instance wrapper to list instances by keeping the same object a second time, typed
 * as IKweList. Size and search calls go straight through, items read are wrapped with the
 * read-only flag, and mutators are blocked while shouldBeProtected is true.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;

class KweInstanceScriptWrapperForList extends KweInstanceScriptWrapper implements IKweList {
	
	private final IKweList _kweNonNullList ;
	
	/**
	 * Returns null for a null or non-list instance, so callers must check the result before use.
	 */
	static KweInstanceScriptWrapperForList buildIfNotNull(IKweInstance kweIni, boolean isReadOnly) {
		if ((null!=kweIni) && (kweIni instanceof IKweList))
			return new KweInstanceScriptWrapperForList(kweIni, isReadOnly);
		return null;
	}
	
	protected KweInstanceScriptWrapperForList(IKweInstance kweIni, boolean isReadOnly) {
		super(kweIni, isReadOnly);;
		// The cast relies on receiving an IKweList, which buildIfNotNull checks before
		// constructing.
		_kweNonNullList = (IKweList) kweIni;
	}

	public int GetSize() { return _kweNonNullList.GetSize();}
	public IKweValue GetItem(int idx) { 
		IKweValue val = _kweNonNullList.GetItem(idx);
		if (val != null)
			return KweValueScriptWrapper.buildIfNotNull(val, isReadOnly());
		return val;
	}
	
	public int FindItem(IKweValue val) { return _kweNonNullList.FindItem(val);}
	public int FindItem(IKweValue val, int startIdx) { return _kweNonNullList.FindItem(val, startIdx);}
	
	/**
	 * The list mutators forward to the wrapped list, and return false without change when protected.
	 */
	public boolean ReorderItem(int oldPos, int newPos){  return !shouldBeProtected() && _kweNonNullList.ReorderItem(oldPos, newPos);}
	
	public boolean InsertItem(int newIdx, IKweValue val){return !shouldBeProtected() && _kweNonNullList.InsertItem(newIdx, val);}
	public boolean ReplaceItem(int oldIdx, IKweValue val){return !shouldBeProtected() && _kweNonNullList.ReplaceItem(oldIdx, val);}
	public boolean RemoveItem(int oldIdx){return !shouldBeProtected() && _kweNonNullList.RemoveItem(oldIdx);}
	public boolean RemoveAll(){return !shouldBeProtected() && _kweNonNullList.RemoveAll();} 
}
