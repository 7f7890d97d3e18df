/*
 * Integer value type built on KweRealType, holding its number in a mutable Number subclass that
 * setters pass to _set. mInstantiate is a factory that returns null rather than throwing when the
 * type or source value does not fit. The EKL_FUNCTIONS rows describe the +, - and * signatures and
 * name nested method classes. Each of those classes delegates to execute_binary_operation, which
 * also handles / and ^. EKL_CASTS lists Real as the cast target.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;

public final class KweIntegerType extends KweRealType
{
	// Stockage d'une valeur numerique de type entier (32 bits)
	static class MutableInteger extends Number { 
		private static final long serialVersionUID = 7893596795652034092L;
		int _i; 
		public MutableInteger(int i) { _i = i; }
		int getVal() { return _i; }
		void setVal(int i) { _i=i;}
		public double doubleValue() { return _i; } 
		public float floatValue() { return _i; } 
		public int intValue() { return _i; } 
		public long longValue() { return _i; } 
		public String toString() { return Integer.toString(_i); }
	}; 
	/**
	 * One holder per value object: every setter overwrites it and passes the same holder to _set.
	 */
	private MutableInteger _mi = new MutableInteger(0);
	
	// The EKL type name of this type
	public static String EKL_TYPENAME = "Integer";

	// The supported methods: the arithmetic operators +, - and *
	public static Object[][]  EKL_FUNCTIONS  = new Object[][]{
		new Object[]{KweSignatureMethod_plus.class.getName(), "+", new Object[][]{{"i1","In","Integer"},{"i2","In","Integer"}}, "Integer"},
		new Object[]{KweSignatureMethod_minus.class.getName(), "-", new Object[][]{{"i1","In","Integer"},{"i2","In","Integer"}}, "Integer"},
		new Object[]{KweSignatureMethod_times.class.getName(), "*", new Object[][]{{"i1","In","Integer"},{"i2","In","Integer"}}, "Integer"}
		,
		};
	/**
	 * Each EKL_FUNCTIONS row holds the implementing class name, the operator, parameter triples of
	 * name, direction and type, and the return type name.
	 */
	public static String[] EKL_CASTS = new String[]{"Real"};

	/**
	 * Position of the + row in EKL_FUNCTIONS.
	 */
	public static final int iMethodIdx_plus = 0;
		
	public static IKweValue mInstantiate(Object context, final IKweType type, Object value)
	{
		// Types whose Java class is not KweIntegerType are rejected with null, including subtypes
		// handled by other classes.
		if ((null==type) || !(type instanceof KweTypeBase) || ((KweTypeBase)type).getJavaClass() != KweIntegerType.class )
			return null;
		
		// Surtout ne pas generer d'exceptions
		KweIntegerType kvt = null;
		// Construction a partir d'un Object et valorisation 
		if (null==value) {
			// A missing value gives 0, not an unset value.
			kvt = new KweIntegerType(context, 0);
		} else if (value instanceof Number) {
			// Non-integer numbers are truncated toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
			kvt = new KweIntegerType(context, ((Number)value).intValue());
		} else if (value instanceof KweIntegerType) {
			kvt = new KweIntegerType(context, (KweIntegerType)value);
		} else if (value == KweUndefinedType.EKL_NULL) {
			// EKL_NULL uses the empty constructor, so the value is left as the parent initialises
			// it. Any other kind of object falls through to null.
			kvt = new KweIntegerType(context);	
		}
		if (kvt == null)
			return null;
		// Positionnement du type final
		kvt.setType(type);
		// The type is set after construction, so a type passed in replaces the one the constructor
		// set up.
		return kvt;
	}

	// Constructeur vide
	public KweIntegerType(Object context){ super(context); }   
	// Constructeur a partir d'une valeur
	public KweIntegerType(Object context, KweIntegerType kvt){ this(context); setValue(kvt);}           
	// Constructeur a partir d'un integer (not null)
	public KweIntegerType(Object context, int value) { this(context); _mi.setVal(value); _set(_mi);}
		
	// getter du stockage
	public int getIntegerValue()           { return ((MutableInteger)_value).getVal(); }
	
	/**
	 * Reads the holder through the stored _value, which the setters point at _mi.
	 */
	@Override
	public int intValue() throws KweValueException { return getIntegerValue(); }
	
	/**
	 * The double is narrowed by Java rules: -2.7 gives -2, and values beyond the int range clamp
	 * to Integer.MAX_VALUE or Integer.MIN_VALUE.
	 */
	@Override
	public boolean setRealValue(double value) {_mi.setVal((int)value);_set(_mi); return true;}
	
	@Override
	public boolean setIntValue(int value) {_mi.setVal(value);_set(_mi); return true;}

	// setValue(IKweValue kval) requires a local setter
	@Override
	public void setValueLocalWithNotNullObject(IKweValue kval) {
		// KweIntegerType is tested before KweRealType because it is a subclass, and the Real
		// branch would also match it. Any other value of a Real kind is converted through
		// intValue, and everything else throws.
		if (kval instanceof KweIntegerType)
			setIntValue(((KweIntegerType)kval).getIntegerValue());
		else if (kval instanceof KweRealType)
			setIntValue((int)((KweRealType)kval).getRealValue());
		else if (kval.getType().isaKindOf("Real"))
			try {setIntValue(kval.intValue());} catch (Exception e) {throw new RuntimeException(kval + " pas un Real");}
		else 
			throw new RuntimeException(kval + " pas un Real");
	}
        
	/**
	 * Needs at least two arguments. Results wrap on overflow, so 2147483647 + 1 gives -2147483648.
	 */
	static IKweValue execute_binary_operation(final Object context, IKweValue[] args, char op) throws KweValueException {
		int iRetVal=0;
		int iValue1 = args[0].intValue();
		int iValue2 =args[1].intValue();
		switch (op)
		{
		case '+' : iRetVal = iValue1 + iValue2; break;
		case '-' : iRetVal = iValue1 - iValue2; break;
		case '*' : iRetVal = iValue1 * iValue2; break;
		case '/' : 
			// Division by zero sets 0, or a fixed large value with the dividend's sign, then
			// reports DividedBy0 through kweThrow. That value is returned only if kweThrow comes
			// back.
			if (iValue2 == 0) {
				if (iValue1 == 0)
					iRetVal = 0; // we throw anyway
				else if (iValue1 > 0)
					iRetVal = 1000000000;
				else 
					iRetVal = -1000000000;
				KweErrorManager.getManager().kweThrow(new KweEvaluationError("DividedBy0"));
			} else 
				iRetVal = iValue1/iValue2; 
			break;
		// The power is computed in double and narrowed, so 2 ^ -1 gives 0.5 and then 0.
		case '^' : iRetVal = (int) Math.pow(iValue1, iValue2); break;
		// Any other operator character throws.
		default : throw new KweBooleanType.KweUnknownOperatorError(""+op);
		}
		return new KweIntegerType(context, iRetVal);
	}

	/**
	 * Bound to "+" through its class name in the first EKL_FUNCTIONS row. The minus and times
	 * classes follow the same pattern.
	 */
	public static class KweSignatureMethod_plus extends com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter implements IKweSignatureMethod{
		protected IKweValue executeInternal(final Object context, IKweValue[] args)	throws KweValueException {
			return execute_binary_operation(context, args, '+');
		}
	}
	public static class KweSignatureMethod_minus extends com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter implements IKweSignatureMethod{
		protected IKweValue executeInternal(final Object context, IKweValue[] args)	throws KweValueException {
			return execute_binary_operation(context, args, '-');
		}
	}
	public static class KweSignatureMethod_times extends com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter implements IKweSignatureMethod{
		protected IKweValue executeInternal(final Object context, IKweValue[] args)	throws KweValueException {
			return execute_binary_operation(context, args, '*');
		}
	}

}
