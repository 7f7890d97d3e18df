/*
 * Object type with no behaviour of its own beyond its two type-name constants.
 */
package com.lanvebex.knowledge_impls;

public class KweVoidType
    extends KweObjectType
{
	
    public static String EKL_TYPENAME = "VoidType";
    public static String TYPENAME = "KweVoidType";
    
    public KweVoidType(Object any)
    {
        super(any);
    }    
}	// KweVoidType
