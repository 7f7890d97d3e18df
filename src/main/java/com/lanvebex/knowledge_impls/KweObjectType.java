/*
 * Base value class of the EKL type system: it holds a raw value, a set flag, a lazily resolved
 * type and a set of change observers. mInstantiate builds values by reflection, choosing a public
 * (context, value) constructor that accepts the initial value. Assignment goes through setValue,
 * which subclasses adapt through setValueLocalWithNotNullObject, and valuate and its variants wrap
 * it and notify observers on success. Equality runs from compare to isEqual to equalsLocal, which
 * subclasses must override, with the undefined EKL_NULL value handled first. invokeMethod resolves
 * a signature by name and argument count up the type hierarchy and calls it with this value
 * prepended.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueListener;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KweObjectType implements IKweValue 
{
    /**
     * Starts as the shared immutable empty set; registerObserver swaps in a HashSet on the first
     * listener and unregisterObserver swaps back once it empties.
     */
    private Set<IKweValueListener> _observers = Collections.emptySet();
    private IKweType _type = null;
    protected Object _value = null;
    /**
     * True once a value has been assigned through _set or setValue; toString reports "<unset>"
     * while it is false, whatever _value holds.
     */
    protected boolean _isSet = false;

    public static String EKL_TYPENAME = "ObjectType";
    /**
     * Each row gives the implementing class name, the EKL operator, its parameter rows (name,
     * direction, type) and the return type; both operators take one ObjectType and return Boolean.
     */
    public static Object EKL_METHODS[][] = {
            {
                KweSignatureMethod_isEqual.class.getName(),
                "==",
                    new Object[][] 
                        { { "obj", "In", "ObjectType"} },
                "Boolean" },
            {
                KweSignatureMethod_notEqual.class.getName(),
                "<>",
                new Object[][] 
                    { { "obj", "In", "ObjectType"} },
                "Boolean" } } ;
    
	public static IKweValue mInstantiate(Object ctx, IKweType pType, Object pInitialValues)
	{
		if (pType != null && pType instanceof KweTypeBase)
		{
			// We are able to instantiate ourself only for interesting types
			Class<?> myClass = ((KweTypeBase) pType).getJavaClass();
			// Only KweObjectType or one of its subclasses is accepted; any other Java class, or
			// none, yields null.
			if (myClass == null || !KweObjectType.class.isAssignableFrom(myClass))
				return null;
			
			// Create the value instance
			
			IKweValue value = null;
			
			try
			{   
			    if (pInitialValues == null)
			    {
			        // With no initial value the class needs a public constructor taking only the
			        // context; without one the reflection exception is caught below and null is
			        // returned.
			        value = (IKweValue) myClass.getConstructor(Object.class).newInstance(ctx);
			    }
			    else
			    {
			        // Otherwise public constructors are scanned in reflection order, taking the
			        // first declared by this class with the shape (Object, X) where X accepts the
			        // initial value.
			        Constructor<?> cstArgs[] = myClass.getConstructors();
			        int currentArg = 0, nbrArgs = cstArgs.length;
			        while (value == null && currentArg < nbrArgs)
			        {
			            Constructor<?> cst = cstArgs[currentArg];
			            if (cst.getDeclaringClass().equals(myClass))
			            {
			                if (cst.getParameterTypes().length == 2
			                        && cst.getParameterTypes()[0] == Object.class)
			                {
			                    Class<?> myParam = cst.getParameterTypes()[1];
			                    if (myParam.isAssignableFrom(pInitialValues.getClass()))
			                    {
			                        value = (IKweValue) cst.newInstance(ctx,pInitialValues);
			                    }
			                    else if (myParam.isPrimitive())
			                    {
			                        try
			                        {
			                            // For a primitive parameter the wrapper's static TYPE
			                            // field is read; for example an Integer initial value
			                            // gives int.class, which matches an int parameter. Values
			                            // without a TYPE field throw and count as no match.
			                            if (myParam.isAssignableFrom((Class<?>) pInitialValues
                                                .getClass().getField("TYPE").get(null)))
			                            {
			                                value = (IKweValue) cst.newInstance(ctx,pInitialValues);
			                            }
			                        }
			                        catch (Exception notMeaningful)
			                        {
			                            value = null;
			                        }
			                    }
			                }
			            }
			            // The index advances only while nothing has been built, so the loop ends
			            // at the first successful constructor.
			            if (value == null)
			                currentArg++;
			        }
			    }
		        if (value != null) {
		            // Only a plain KweObjectType has the requested type stored; subclasses get
		            // their type resolved lazily by getType from their EKL_TYPENAME.
		            if (myClass == KweObjectType.class)
		                ((KweObjectType) value).setType(pType);
		            else
		                value.getType(); // TODO : store interface
		        }
			}
			catch (Exception e) 
			{
				// Any reflection or constructor failure, including an exception thrown inside the
				// constructor, ends in a null result instead of propagating.
				value = null ;
			}

			return value;
		}
		
		// We are not able to instantiate the type requested.
		return null;
	}
	
    protected final Object _ctx ;
    /**
     * Read once when the class loads; when the CKE_NULLCTX environment variable exists, each
     * construction with a null context prints a stack trace showing the caller.
     */
    public final static boolean nullctx_trace = (System.getenv("CKE_NULLCTX")!=null);

	/**
	 * Only a matrix.db.Context or null is accepted as context.
	 * 
	 * @param ctx
	 */
    public KweObjectType(Object ctx) 
	{
    	if (ctx != null)
    	{
	    	// The context class is compared by name, so no compile-time dependency on it is
	    	// needed; any other non-null object is rejected with a RuntimeException.
	    	if (! ("matrix.db.Context".equals(ctx.getClass().getName())))
	    		throw new RuntimeException("Bad Ctx object in KweObjectType()");
    	}
    	else
    	{
    		if (nullctx_trace)
    			try {
    				Exception e = new Exception("Ctx null in KweObjectType()");
    				e.printStackTrace() ;
    			}catch (Exception e2)
    			{
    			}
    	}
		_ctx = ctx ;
	}

    /**
     * Returns the value of this value
     * 
     * @return
     */
    public Object getValue() 
	{
    	return _value;
	}
	
	/**
	 * Returns true if value is null
	 * 
	 * @return
	 */
	public boolean isNull()
	{
		return _value == null;
	}

	/**
	 * Returns true if value has been set w/ _set or setValue(IKweValue pValue)
	 * @return
	 */
	public boolean isSet()
	{
		return _isSet;
	}
	
	/**
	 * Sets a non-null value
	 * 
	 * @param pValue : must be non null
	 */
	protected void _set(Object pValue) 
    {
    	_value = pValue;
    	_isSet = true;
    }

	/**
	 * Sets null stressing it out someway internally
	 *
	 */
    private void setNull()
	{
    	// Only the value is cleared; _isSet is left as it was, so each caller decides separately
    	// whether the result counts as set.
    	_value = null;
	}

    /**
	 * Assigns this object with the value of pValue.
	 * 
	 * @param pValue
	 */
    protected void setValueLocalWithNotNullObject(IKweValue pValue)
	{
    	// Default assignment stores pValue's implementation object, which for a plain
    	// KweObjectType is the source value object itself.
    	_value = pValue.getImplementationObject() ;
	}
	
	/**
	 * Assigns this object with the value of pValue.
	 * 
	 * @param pValue
	 */
    public void setValue(IKweValue pValue) 
    {
        // A null argument or a null-valued source both clear this value; assigning a value to
        // itself skips the copy.
        if (pValue != null && !pValue.isNull())
        {
        	if (this != pValue)
        	{
                try
                {
                    setValueLocalWithNotNullObject(pValue);
                } catch (Exception e)
                {
                    RuntimeException tmppl = null;
                    try
                    {
                        // The message names both types; if resolving a type throws, it falls back
                        // to the two string forms, and the original exception is kept as the
                        // cause.
                        tmppl = new RuntimeException(getType().getName()
                                + " non valuable par "
                                + pValue.getType().getName(), e);
                    }catch (Exception e1)
                    {
                        tmppl = new RuntimeException(toString()
                                + " non valuable par " + pValue.toString(), e);
                    }
                    throw tmppl;
                }
            }
        }
        else
        {
            setNull();
        }
        // A null argument still counts as an explicit assignment, leaving the value set and null;
        // otherwise the flag is copied from the source, so assigning an unset value leaves this
        // one unset.
        _isSet = (pValue == null ? true : pValue.isSet());
        
        return ;
    }

    public int hashCode() 
	{
    	// Null values hash to 0, consistent with compare, which treats any two null values as
    	// equal.
    	if(isNull())
    		return 0;
    	return getValue().hashCode();
	}
  
    /*
     * Must be overridden by subclasses
     */
    protected boolean equalsLocal(KweObjectType pOther) {
         throw new RuntimeException("Must be overloaded (literal by value/feature by ref)");
    }
     
    public final KweBooleanType isEqual(KweObjectType pOther)
    {
    	// These four checks settle the EKL_NULL sentinel on either side: it equals any null value
    	// and differs from any non-null one, so equalsLocal is reached only when neither operand
    	// is that sentinel.
    	if (pOther == KweUndefinedType.EKL_NULL && this.isNull()) {
    		//Java null = EKL null, on rend true
    		return KweBooleanType.EKL_TRUE;
    	}
    	if (this == KweUndefinedType.EKL_NULL && pOther.getValue() == null) {
    		//Java null = EKL null, on rend true
    		return KweBooleanType.EKL_TRUE;
    	}
    	if (pOther == KweUndefinedType.EKL_NULL && !this.isNull()) {
    		//Pas mm chose, on rend false
    		return KweBooleanType.EKL_FALSE;
    	}
    	if (this == KweUndefinedType.EKL_NULL && pOther.getValue() != null) {
    		//Pas mm chose, on rend false
    		return KweBooleanType.EKL_FALSE;
    	}
        return equalsLocal(pOther) ? KweBooleanType.EKL_TRUE : KweBooleanType.EKL_FALSE;
    }

    public final KweBooleanType notEqual(KweObjectType pOther)
    {
    	// This negates isEqual, so the EKL_NULL checks apply in the same way.
    	return isEqual(pOther).getBoolean() ? KweBooleanType.EKL_FALSE : KweBooleanType.EKL_TRUE;
    }

    /**
     * Check whether a == b, two null values being equal
     * 
     * @param a
     * @param b
     * @return
     * @throws KweEvaluationException
     */
    static IKweValue isEqual(IKweValue a, IKweValue b) throws KweEvaluationException
    {
        // Unlike the instance method, this accepts a null b and treats it as a null value; a must
        // be non-null. Two non-null operands must both be KweObjectType, otherwise
        // KweEvaluationException is raised.
        if (a.isNull())
        {
            if (b == null || b.isNull())
                return KweBooleanType.EKL_TRUE;
            else
                return KweBooleanType.EKL_FALSE;
        }
        else
        {
            if (b == null || b.isNull())
                return KweBooleanType.EKL_FALSE;
            else if (a instanceof KweObjectType && b instanceof KweObjectType)
                return ((KweObjectType) a).isEqual(((KweObjectType) b));
            else
                throw new KweEvaluationException("Not comparable");
        }

    }

    public static class KweSignatureMethod_isEqual extends KweSignatureMethodAdapter implements IKweSignatureMethod
    {   
        protected IKweValue executeInternal(Object ctx, IKweValue pArgs[]) throws KweEvaluationException
        {
            // pArgs[0] is the receiver and pArgs[1] the one declared argument, matching how
            // invokeMethod prepends this; going through compare lets wrapped values do their own
            // comparison.
            return pArgs[0].compare(pArgs[1]) ? KweBooleanType.EKL_TRUE
                    : KweBooleanType.EKL_FALSE;
        }
    }

    public static class KweSignatureMethod_notEqual extends KweSignatureMethodAdapter implements IKweSignatureMethod
    {   
        protected IKweValue executeInternal(Object ctx, IKweValue pArgs[]) throws KweEvaluationException
        {
            // Same test as the equality method with the result inverted.
            return pArgs[0].compare(pArgs[1]) ? KweBooleanType.EKL_FALSE
                    : KweBooleanType.EKL_TRUE;
        }
    }

    public String toString()
	{
    	// The unset check comes first, so a never-assigned value prints "<unset>" rather than
    	// "<null>".
    	if(!_isSet)
    		return "<unset>";
    	
		if(!isNull())
			return toStringLocalWhenNotNull();
		else
			return "<null>";
	}
    
	/**
	 * In value<>null case, must return a string representation of the value
	 * @return A string representation of value
	 */
	protected String toStringLocalWhenNotNull()
	{
		return _value.toString(); // in worst case, this_value should be an object with a valuable toString() method
	}

    /**
     * Returns the Java string representation associated to this value, to be exploited by components
     * @return
     */
    public String asString()
    {
        return toString();
    }

    /*
     * Returns the Java object implementation
     */
    public Object getImplementationObject()
    {
    	// Returning this makes the value its own implementation; valuateOrSetToNULL detects that
    	// case by identity and unwraps _value instead.
    	return this ;
    }
    
    protected void setType(IKweType pType) 
    {
        _type = pType;
        // A null type is still stored after the stack trace is printed, and getType will then try
        // to resolve it again from EKL_TYPENAME.
        if (_type == null)
        {
            try {
                Exception e = new Exception("Null type in KweObjectType.setType() : forbidden !!");
                e.printStackTrace() ;
            }catch (Exception e2)
            {
            }
        }
     }

    public IKweType getType() 
	{
        if (_type == null) {
            try {
                // Reads the static EKL_TYPENAME of the runtime class, so a subclass declaring its
                // own name resolves to its own type; on failure _type stays null and the lookup is
                // retried on the next call.
                String typeName = (String) this.getClass().getField("EKL_TYPENAME").get(null);
                _type = KweDictionary.getKweDictionary().findType(_ctx, typeName);
            } catch (Exception e1) {
                _type = null;
            }
        }

		return _type;
	}
	
   /**
     * Compare two objects
     * @param pOther The object to be compared to this one 
     * @return true when objects are equal (according to the semantic provided by compare method), otherwise false.
     */
    public boolean compare(IKweValue pOther)
    {
        // Two nulls are equal and a null never equals a non-null; past these checks pOther must be
        // a KweObjectType or one of the two wrappers, or the cast below throws ClassCastException.
        if (isNull())
            return pOther == null || pOther.isNull();
        else if (pOther == null || pOther.isNull()) return false;
        
        // Script and list wrappers do the comparison themselves, so it is delegated the other way round.
        if (pOther instanceof KweValueScriptWrapper || pOther instanceof KweValueListWrapper) return pOther.compare(this);
        
        return isEqual((KweObjectType) pOther).getBoolean();
    }
    
   /**
     * Compare two objects for sorting
     * @param pOther The object to be compared to this one 
     * @return -1 if this object is 'inferior' to 'pOther'. 0 if objects are considered identical. 1 if this object is 'superior'.
     */
    public int sortCompare(IKweValue pOther)
    {
        // Unequal values are ordered by hashCode, then by identity hash; a null argument hashes to 0.
        if (compare(pOther)) return 0;
        // For example, unequal values hashing to 5 and 9 give -1; equal hashes fall back to
        // identity hashes, so unequal values never return 0.
        int myHash = this.hashCode(), otherHash = (pOther == null ? 0 : pOther.hashCode());
        if (myHash != otherHash) return myHash < otherHash ? -1 : 1;
        return System.identityHashCode(this) < System.identityHashCode(pOther) ? -1 : 1;
    }
    
    
    public boolean valuate(IKweValue pValue)
    {
    	// Returns true once setValue succeeds; observers are notified only after a successful
    	// assignment, and any exception is printed rather than thrown.
    	boolean ok = false;
    	try
    	{
    		setValue(pValue);
    		ok = true;
    		notifyObservers();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return ok;
    }
    
	/*
	 * Valuates with pValue when its type is a kind of this type; otherwise tries
	 * its inner implementation object, and sets this value to null on failure.
	 */
   public boolean valuateOrSetToNULL(IKweValue pValue)
    {
    	boolean ok = false ;
    	// A value with no type, or one not a kind of this type, is not assigned directly; its
    	// implementation object is unwrapped instead.
    	if (pValue == null || pValue.getType() == null || ! pValue.getType().isaKindOf(this.getType()))
    	{
        	Object innerImplem = pValue==null ? null : pValue.getImplementationObject() ;
        	// When the implementation is pValue itself, a KweObjectType's raw value is used
        	// instead; an inner IKweValue is then tried recursively, while an IKweInstance goes to
        	// setInstanceValue, which returns false unless a subclass overrides it.
        	if (innerImplem == pValue)
        	    if (innerImplem instanceof KweObjectType)
        	        innerImplem = ((KweObjectType) innerImplem).getValue();
        	    else
                    innerImplem = null;
        	boolean hasInnerImpl = (innerImplem!=null && innerImplem!=pValue);
            if (hasInnerImpl) {
                if(innerImplem instanceof IKweValue) {
                    ok = valuateOrSetToNULL((IKweValue)innerImplem) ;
                }
                else if(innerImplem instanceof IKweInstance) {
                    ok = setInstanceValue((IKweInstance)innerImplem) ;
                }
                hasInnerImpl = ok;
            }
            // If nothing could be unwrapped or the inner assignment failed, the value is cleared;
            // the set flag and observers are left untouched on this path.
            if (!hasInnerImpl || !ok) setNull();
    	}
    	else
    	{
        	ok = valuate(pValue);
    	}
    	return ok ;
    }
    
    public boolean valuateWithErrors(IKweValue pValue)
    {
    	boolean ok = false;
    	try
    	{
    		setValue(pValue);
    		ok = true;
    		notifyObservers();
    	}
    	catch(Exception e)
    	{
    		ok = false;
				// Unlike valuate, the failure is reported through the shared error manager with
				// the original exception as cause.
				KweErrorManager.getManager().kweThrow(new KweEvaluationError("IKweValue.valuate failed",e));
    	}
    	return ok;
    }
    
    public IKweValue invokeMethod(String pName, Object ctx, IKweValue pArgs[])
            throws KweEvaluationException
    {
        IKweValue ret = null;
        IKweValue args[] = null;
        boolean ok = false;
        
        IKweType type = getType();
        IKweSignature sig = null;
        if (type != null)
        {
            // Walks up the type hierarchy until a matching signature is found
            IKweType currentType = type;
            // The search stops at the first type in the hierarchy holding a matching signature, so
            // a subtype's method hides a parent's with the same name and arity.
            while(currentType != null && !ok)
            {
                Map<String, Set<IKweSignature>> meths = currentType.getMethods(false); 
                if (meths != null && meths.containsKey(pName))
                {
                    Iterator<IKweSignature> it = meths.get(pName).iterator();
                    int currentRank_ = 0;
                    int nargs = pArgs != null ? pArgs.length : 0;
    
                    while (it.hasNext())
                    {
                        currentRank_ = 0;
                        IKweSignature candidate = it.next();
    
                        if (candidate.getArgs()!= null)
                        {
                        	// The first getArgs() entry stands for the receiver, matching args[0]
                        	// = this below, so length - 1 counts explicit arguments; varargs
                        	// subtract two more, and an optional rank lowers the minimum. For
                        	// example, [self, a, b] matches exactly 2 arguments; with optional
                        	// rank 2 it matches 1 or 2; a varargs signature of length 4 matches 1
                        	// or more.
                        	currentRank_ = candidate.getArgs().length - 1;
                            if (candidate.isVarArgs())
                                currentRank_ -= 2;
            				boolean isOptAllowed = candidate.getRankOfOptionalArguments()>0;
            				if(isOptAllowed) currentRank_ = Math.min(candidate.getRankOfOptionalArguments()-1, currentRank_);
                            if((!candidate.isVarArgs()&&!isOptAllowed && currentRank_ == nargs) || (!candidate.isVarArgs() && isOptAllowed && ((currentRank_<=nargs && nargs <= candidate.getArgs().length-1)) || (candidate.isVarArgs()&&currentRank_<=nargs)))
                            {
                                // Two signatures in the same type matching the same argument count
                                // raise an error instead of one being chosen.
                                if (sig != null)
                                	throw new KweEvaluationException("Multiple methods for "+type.getName()+"."+pName);
                                sig = candidate;
                            }
                        }
                    }
                    ok = sig != null;
                }
                
                currentType = currentType.getFatherType();
            }
            if(!ok)
            {
            	throw new KweEvaluationException("Unknown method "+pName+" for type "+type.getName()+" in invokeMethod");
            }
        }
        else
            throw new KweEvaluationException("Unknown type in invokeMethod");
        if (args == null)
        {
            int nargs = pArgs != null ? pArgs.length : 0;
            // The receiver goes first, followed by the caller's arguments; for example two
            // arguments give the three-element array [this, a, b].
            args = new IKweValue[nargs + 1];
            args[0] = this;
            if (pArgs != null)
                System.arraycopy(pArgs, 0, args, 1, nargs);
        }
        ret =  sig.invokeMethod(ctx, args);
        return ret;
    }

    public int intValue()  throws KweValueException {
         // Every conversion accessor throws by default; subclasses override the ones they support.
         throw new KweValueException("Not integer compatible");
    }
    public double realValue()  throws KweValueException {
         throw new KweValueException("Not real compatible");
    }
    public String stringValue()  throws KweValueException {
         throw new KweValueException("Not string compatible");
    }
    public boolean booleanValue()  throws KweValueException {
         throw new KweValueException("Not boolean compatible");
    }
    public IKweInstance instanceValue() throws KweValueException {
        throw new KweValueException("Not object compatible");
    }
    public Date dateValue() throws KweValueException {
        throw new KweValueException("Not object compatible");
    }
    
    /**
     * Typed setters return false by default, meaning nothing was assigned; valuateOrSetToNULL
     * treats that result as a failed assignment.
     */
    public boolean setIntValue(int pValue){
        return false;
    }
    public boolean setRealValue(double pValue){
        return false;
    }
    public boolean setStringValue(String pValue){
        return false;
    }
    public boolean setBooleanValue(boolean pValue){
        return false;
    }
    public boolean setInstanceValue(IKweInstance pValue){
        return false;
    }
    public boolean setDateValue(Date pValue)
    {
        return false;
    }
    public void registerObserver(IKweValueListener pListener)
    {
    	// The empty set may be the shared immutable one, so it is replaced before adding.
    	if(_observers.isEmpty())
    		_observers = new HashSet<IKweValueListener>();
    	_observers.add(pListener);
    }
    
    public void unregisterObserver(IKweValueListener pListener)
    {
    	_observers.remove(pListener);
    	if(_observers.isEmpty())
    		_observers = Collections.emptySet();
    }
    
    private void notifyObservers()
    {
    	try{
    		// An exception from a listener is printed and skips the remaining listeners, but never
    		// reaches the caller of valuate.
    		for(IKweValueListener observer : _observers)
    			observer.valueChanged(this);
    		}catch(Exception e){e.printStackTrace();}
    }
    
}
