package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweValueAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

/**
 * This class wraps a real IKweValue as List to provide a new IKweValue.
 */
class  KweValueListWrapper extends KweValueAdapter
    implements IKweValue
{
    /**
     * This static constructor tries to build a wrapper object for
     * the given IKweValue object
     * @param any the context
     * @param kweValue a value
     * @return a new wrapper or null if not applyable
     */    
    static KweValueListWrapper buildIfNotNull(Object any, IKweValue kweValue)
    {
        KweValueListWrapper r = null;
        if (kweValue != null)
        {
            // Any exception from the constructor, including the "not a list value" rejection, is
            // turned into a null result, so callers test for null instead of catching.
            try
            {
                r = new KweValueListWrapper(any, kweValue);
            }
            catch(Exception e)
            {
                r = null;
            }
        }
        return r;
    }
    
    /**
     *  Constructor
     * @param Object any    the context
     * @param IKweValue kweValue    the instance to wrap
     */    
    private KweValueListWrapper(Object any, IKweValue kweValue)
        throws KweValueException
    {
        _ctx = any;
        // A wrapper is only built around a value whose instance is an IKweList. If instanceValue()
        // throws, buildIfNotNull also returns null. This holds only at creation: valuateInternal
        // can later replace the delegate with a value of another type.
        if (!(kweValue.instanceValue() instanceof IKweList))
        {
            throw new KweValueException("not a list value");
        }
        _kweValue = kweValue;
    }
    
    public String asString()
    { 
        return _kweValue.asString();
    }
    
    public boolean compare(IKweValue kweValue)
    { 
        return _kweValue.compare(kweValue);
    }
    
    public Object getImplementationObject()
    {
        // The wrapper reports itself only when the delegate is this very object. Otherwise the
        // delegate's implementation object is returned, so callers reach the wrapped value.
        Object r = this;
        if (_kweValue != r)
        {
            r = _kweValue.getImplementationObject();
        }
        return r;       
    }
    
    public IKweType getType()
    { 
        return _kweValue.getType();
    }
    
    public IKweValue invokeMethod(String methodName, IKweValue[] args)
        throws KweEvaluationException
    {
        // With no invoking type given, null is passed on to the three-argument form.
        return invokeMethod(methodName, null, args);
    }
    
    public IKweValue invokeMethod(String methodName, Object invokingType, IKweValue[] args)
        throws KweEvaluationException
    {
        return _kweValue.invokeMethod(methodName, invokingType, args);
    }
    
    public boolean isNull()
    { 
        return _kweValue.isNull();
    }
    
    public boolean isSet()
    { 
        return _kweValue.isSet();
    }
    
    public IKweInstance instanceValue()
        throws KweValueException    
    {
        return _kweValue.instanceValue();
    }
    
    public boolean setInstanceValue(IKweInstance kweInstance)
    {
        return _kweValue.setInstanceValue(kweInstance);
    }
    
    public int sortCompare(IKweValue kweValue)
    { 
        return _kweValue.sortCompare(kweValue);
    }
    
    /**
     * the wrapper valuates the real value, or replaces it by a new value of the given value's type
     */
    protected boolean valuateInternal(IKweValue kweValue)
    {
        boolean ok = false;
        if (kweValue == null)
        {
            // A null argument is forwarded unchanged; the delegate decides how to reset itself.
            ok = _kweValue.valuate(null);
        }
        else
        {
            IKweType ownType = _kweValue.getType();
            IKweType valuateType = kweValue.getType();
            // Types are matched by name only. A matching name valuates the existing delegate in
            // place.
            if (ownType.getName().equals(valuateType.getName()))
            {
                ok = _kweValue.valuate(kweValue);
            }
            else
            {
                // A different type name replaces the delegate with a fresh value of the incoming
                // type, built in _ctx, so getType() reports the new type afterwards. If creation
                // returns null, ok is false and the existing delegate is kept.
                IKweValue newValue = valuateType.createNonNullValue(_ctx, kweValue);
                ok = (newValue != null);
                if (ok)
                {
                    _kweValue = newValue;
                }
            }
        }
        return ok;
    }
    
    public boolean valuateOrSetToNULL(IKweValue kweValue)
    { 
        boolean ok = false;
        // A value whose type is a kind of the current type is valuated directly.
        if (kweValue!=null && kweValue.getType() != null && kweValue.getType().isaKindOf(this.getType()))
        {
            ok = valuate(kweValue);
        }
        else
        {
            Object invokedObject = null ;
            boolean invokedDone = false;
            invokedObject = (kweValue!=null ? kweValue.getImplementationObject() : null);
            // A value that reports itself as its own implementation object is unwrapped only when
            // it is a KweObjectType, through getValue(). Otherwise nothing further is tried.
            if (invokedObject == kweValue)
            {
                if (invokedObject instanceof KweObjectType)
                {
                    invokedObject = ((KweObjectType)invokedObject).getValue();
                }
                else
                {
                    invokedObject = null ;
                }
            }
            // Recursion happens only when unwrapping produced a different object, so the same
            // value is never retried endlessly.
            if (invokedObject != kweValue)
            {
                if (invokedObject != null)
                {
                    invokedDone = true;
                    if (invokedObject instanceof IKweValue)
                    {
                        ok = valuateOrSetToNULL((IKweValue)invokedObject);
                    }
                    else if (invokedObject instanceof IKweInstance)
                    {
                        ok = setInstanceValue((IKweInstance)invokedObject);
                    }
                    else
                    {
                        // Implementation objects that are neither values nor instances are not
                        // used.
                        invokedDone = false;
                    }
                }
            }
            // Whenever no unwrapping applied or it failed, the value is set to NULL rather than
            // left as it was.
            if (!invokedDone || !ok)
            {
                ok = valuate(null);
            }
        }
        return ok;
    }
    
    private final Object    _ctx;
    private IKweValue       _kweValue;
} // KweValueListWrapper
