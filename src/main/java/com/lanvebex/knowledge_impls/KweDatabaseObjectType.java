/*
 * Feature type built on the dictionary type named DatabaseObjectType, looked up with the given
 * context; EKL_TYPENAME holds that name.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

public class KweDatabaseObjectType extends KweFeatureType {
	
	public static String EKL_TYPENAME = "DatabaseObjectType";
	
	public KweDatabaseObjectType(Object context, IKweType type) {
		super(context, KweInterfacesServices.getKweDictionary().findType(context, "DatabaseObjectType"));
	}
}
