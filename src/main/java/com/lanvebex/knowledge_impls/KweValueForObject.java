/*
 * Wraps any Java object as a knowledge value. It reports as set even when holding null, takes over
 * another wrapper's object through valuation, rejects every method invocation, and compares by
 * object identity.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweValueAdapter;

public class KweValueForObject extends KweValueAdapter implements IKweValue { 
	private Object _obj;
	
	/* constructor */
	
	public KweValueForObject(Object obj){
		_obj = obj;
	}

	/* evaluate */
	
	public boolean isNull(){
		return (_obj==null);
	}
	
	public boolean isSet() {
		return true;
	}
	
	/**
	 * Only another KweValueForObject can be copied in; for any other value it returns false and
	 * _obj stays unchanged.
	 */
	protected boolean valuateInternal(IKweValue valuate){
		if (valuate instanceof KweValueForObject){
			_obj = ((KweValueForObject)valuate).getImplementationObject();;
			return true;
		}
		else{
			return false;
		}
	}

	/* print */
	
	public String asString(){
		 // A wrapped null prints as IKweValue[null].
		 return "IKweValue["+String.valueOf(_obj)+"]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public IKweValue invokeMethod(String selector, IKweValue[] args) throws KweEvaluationException {
		throw new KweEvaluationException();
	}
	
	@Override
	public Object getImplementationObject() { 
		return _obj; 
	}


	public IKweValue invokeMethod(String methodName, Object extremity,
			IKweValue[] args) throws KweEvaluationException {
		throw new KweEvaluationException();
	}

	@Override
	public boolean compare(IKweValue refValue) {
		// Uses ==, so wrappers of equal but distinct objects compare false, while two wrappers of
		// null compare true.
		if(refValue instanceof KweValueForObject && _obj == ((KweValueForObject)refValue).getImplementationObject()){
			return true;
		}
		return false;
	}
}
