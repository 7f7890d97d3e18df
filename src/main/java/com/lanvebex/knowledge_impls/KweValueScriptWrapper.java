/*
 * Forwards every IKweValue operation to a wrapped value, adding a read-only guard and script-side
 * wrapping of instances. buildIfNotNull is the entry point and turns a null value into a null
 * wrapper. Read accessors pass straight through. Each setter and valuateInternal throws a
 * RuntimeException before reaching the delegate when the read-only flag is set. instanceValue
 * re-wraps the delegate's instance in one of four script wrappers and passes the same flag on, so
 * read-only status follows the value into its instance. Both the delegate and the flag are fixed
 * at construction.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweValueAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.Date;

/**
 * This class wraps a real IKweValue to provide a new IKweValue. This IKweValue value as supplementary
 * behavior excepted to the wrapped one.
 *
 */
class  KweValueScriptWrapper extends KweValueAdapter
    implements IKweValue
{

    /**
     * This static constructor tries to build a wrapper object for
     * the given IKweValue object
     * @param IKweValue kweNonNullValue    a value
     * @param boolean is_RO If true the value cannnot be changed
     * @return a new wrapper or null if not applyable
     */    
    static KweValueScriptWrapper buildIfNotNull(IKweValue kweValue, boolean is_RO)
    {
        // Stays null when kweValue is null, so callers must check the result before use.
        KweValueScriptWrapper r = null;
        if (kweValue != null)
        {
            // The non-null check above is what makes the field name hold: the constructor itself
            // accepts null, and a null delegate would make every forwarding method throw
            // NullPointerException.
            r = new KweValueScriptWrapper(kweValue, is_RO);
        }
        return r;
    }
    
    /**
     *  Constructor
     * @param IKweValue kweValue    the instance to wrap
     * @param boolean is_RO If true the instance cannnot be changed
     */    
    protected KweValueScriptWrapper(IKweValue kweValue, boolean is_RO)
    {
        // No null check here, so a subclass calling this constructor directly must supply a
        // non-null value itself.
        _kweNonNullValue = kweValue;
        _is_RO = is_RO;
    }
    
    public String asString()
    { 
        return _kweNonNullValue.asString();
    }
    
    public boolean booleanValue()
        throws KweValueException
    {
        return _kweNonNullValue.booleanValue();
    }
    
    public boolean compare(IKweValue kweValue)
    { 
        return _kweNonNullValue.compare(kweValue);
    }
    
    public Object getImplementationObject()
    {
        // The wrapper reports the delegate's implementation object, so callers see through it to
        // the real value; returning this only when the delegate is this object avoids calling
        // itself forever.
        Object r = this;
        if (_kweNonNullValue != r)
        {
            r = _kweNonNullValue.getImplementationObject();
        }
        return r;       
    }
    
    public IKweType getType()
    { 
        return _kweNonNullValue.getType();
    }
    
    public int intValue()
        throws KweValueException    
    {
        return _kweNonNullValue.intValue();
    }
    
    public IKweValue invokeMethod(String methodName, IKweValue[] args)
        throws KweEvaluationException
    {
        // Passing null as invokingType makes this form equal to the three-argument one with no
        // invoking type.
        return invokeMethod(methodName, null, args);
    }
    
    public IKweValue invokeMethod(String methodName, Object invokingType, IKweValue[] args)
        throws KweEvaluationException
    {
        // Method calls are not blocked by the read-only flag, so a method that changes its target
        // still runs on a read-only value.
        IKweValue r = _kweNonNullValue.invokeMethod(methodName, invokingType, args);
        return r;
    }
    
    public boolean isNull()
    { 
        return _kweNonNullValue.isNull();
    }
    
    public boolean isSet()
    { 
        return _kweNonNullValue.isSet();
    }
    
    public double realValue()
        throws KweValueException    
    {
        return _kweNonNullValue.realValue();
    }
    
    public IKweInstance instanceValue()
        throws KweValueException    
    {
        IKweInstance kwe = null;
        // A null instance from the delegate gives a null result, and no wrapper is built.
        IKweInstance initialKwe = _kweNonNullValue.instanceValue();
        if (initialKwe !=null)
        {
            // The dynamic-attributes test comes before the list test. An instance that is both
            // therefore gets KweDynamicAttributesScriptWrapperForList, and one that is only a list
            // gets KweInstanceScriptWrapperForList.
            if (initialKwe instanceof IKweDynamicAttributes)
            {
                if (initialKwe instanceof IKweList)
                {
                    kwe = KweDynamicAttributesScriptWrapperForList.buildIfNotNull((IKweDynamicAttributes)initialKwe, _is_RO);
                }
                else
                {
                    kwe = KweDynamicAttributesScriptWrapper.buildIfNotNull((IKweDynamicAttributes)initialKwe, _is_RO);
                }
            }
            else
            if (initialKwe instanceof IKweList)
            {
                kwe = KweInstanceScriptWrapperForList.buildIfNotNull(initialKwe, _is_RO);
            }
            else
            {
                // build is used here instead of buildIfNotNull because initialKwe is already known
                // to be non-null on this path.
                kwe = KweInstanceScriptWrapper.build(initialKwe, _is_RO);
            }
        }
        return kwe;
    }
    
    public boolean setBooleanValue(boolean value)
    {
        // The read-only test runs before the delegate is touched, so a read-only value is never
        // changed. Each setter below repeats this pattern and reports the delegate's own success
        // flag otherwise.
        if (_is_RO) throw new RuntimeException("setBooleanValue forbidden on a real-only value");
        boolean ok = _kweNonNullValue.setBooleanValue(value);
        return ok;
    }
    
    public boolean setIntValue(int value)
    {
        if (_is_RO) throw new RuntimeException("setIntValue forbidden on a real-only value");
        boolean ok = _kweNonNullValue.setIntValue(value);
        return ok;
    }
    
    public boolean setRealValue(double value)
    {
        if (_is_RO) throw new RuntimeException("setRealValue forbidden on a real-only value");
        boolean ok = _kweNonNullValue.setRealValue(value);
        return ok;
    }
    
    public boolean setStringValue(String value)
    {
        if (_is_RO) throw new RuntimeException("setStringValue forbidden on a real-only value");
        boolean ok = _kweNonNullValue.setStringValue(value);
        return ok;
    }
    
    public boolean setInstanceValue(IKweInstance kweInstance)
    {
        if (_is_RO) throw new RuntimeException("setInstanceValue forbidden on a real-only value");
        boolean ok = _kweNonNullValue.setInstanceValue(kweInstance);
        return ok;
    }
    
    public boolean setDateValue(Date value)
    {
        if (_is_RO) throw new RuntimeException("setDateValue forbidden on a real-only value");
        boolean ok = _kweNonNullValue.setDateValue(value);
        return ok;
    }
    
    public int sortCompare(IKweValue kweValue)
    { 
        return _kweNonNullValue.sortCompare(kweValue);
    }
    
    public String stringValue()
        throws KweValueException   
    {
        return _kweNonNullValue.stringValue();
    }

    public Date dateValue()
            throws KweValueException
    {
        return _kweNonNullValue.dateValue();
    }
    
    protected boolean valuateInternal(IKweValue kweValue)
    {
        boolean ok = false;
        // Valuation is refused for read-only values before any change happens. A false result from
        // the delegate is then reported through the error manager; if kweThrow returns instead of
        // throwing, false is still returned.
        if (_is_RO) throw new RuntimeException("valuate forbidden on a real-only value");
        ok = _kweNonNullValue.valuate(kweValue);
        if (!ok)
        {
            KweErrorManager.getManager().kweThrow("Error on valuate");
        }
        return ok;
    }
    
    public String toString()
    {
        // Null values print as <null> instead of using the delegate's own string form.
        if (isNull())
        {
            return "<null>";
        }
        return _kweNonNullValue.toString();
    }
    
    /**
     * Both fields are final, so the delegate and the read-only status cannot change after
     * construction.
     */
    private final IKweValue _kweNonNullValue;
    private final boolean _is_RO;
} // KweValueScriptWrapper
