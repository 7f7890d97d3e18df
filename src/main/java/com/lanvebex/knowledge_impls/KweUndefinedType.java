package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

/**
 * This class is simply derived from KweObjectType to create a NULL type used to define a type not defined
 */
public class KweUndefinedType extends KweObjectType {
	public static String EKL_TYPENAME = "UndefinedType";

	public static IKweValue mInstantiate(Object aEkl, IKweType instanceType, Object instance)
	{
		// Always null, so this class never claims an instance type during instantiation.
		return null;
	}

	public KweUndefinedType(Object aEkl)
	{
		super(aEkl);
		// set NULL
		_set(null);
	}

	static KweUndefinedType EKL_NULL;
}
