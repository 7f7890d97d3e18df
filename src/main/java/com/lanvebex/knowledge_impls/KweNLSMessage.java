/*
 * Defines the NLSMessage feature type, whose instances hold a message key, a catalog name and a
 * list of arguments, each also registered by name in the instance's attribute map. mInstantiate
 * acts as a factory: it builds a message only when the requested type maps to exactly this Java
 * class, then optionally fills it from an IKweValue or an IKweInstance. The string form reads the
 * three attributes back through the instance and joins them.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceProtection;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

public class KweNLSMessage extends KweFeatureType
{
    public static String EKL_TYPENAME = "NLSMessage";
	/**
	 * Attribute names paired with their type names, matching the three fields that the instance
	 * constructor registers in _attrValues.
	 */
	public static String[][] EKL_ATTRIBUTES = {
			{ "Key", "String" },
			{ "Catalog", "String" },
			{ "Arguments", "List" }
	};

    //==================================================================
    // Instance class definition
    //==================================================================
	public static class KweNLSMessage_Instance extends KweFeatureType.KweFeatureType_Instance implements IKweInstanceProtection
	{
		public KweStringType Key = null;
		public KweStringType Catalog = null;
		public IKweValue Arguments  = null;
		
		public KweNLSMessage_Instance(Object ctx,IKweType type)
		{
			super(ctx,type);
			
			// Each attribute starts as an empty string or empty list rather than null, and the
			// same objects are put in _attrValues, so a lookup by name reaches the field objects
			// themselves.
			Key = new KweStringType(ctx, "");
			Catalog = new KweStringType(ctx, "");
			Arguments = KweListType.newIKweValueList(ctx);
			_attrValues.put("Key",Key);
			_attrValues.put("Catalog",Catalog);
			_attrValues.put("Arguments",Arguments);
		}
		
		@Override
		public boolean shouldBeProtected() {
			return false;
		}
	}
	
    public KweNLSMessage(Object ctx)
	{
		// The NLSMessage type is looked up once for the value and once for its instance, both by
		// the same name.
		super(ctx,KweInterfacesServices.getKweDictionary().findType(ctx, "NLSMessage"), new KweNLSMessage_Instance(ctx,KweInterfacesServices.getKweDictionary().findType(ctx, "NLSMessage")));
	}
	
    public KweNLSMessage(Object ctx,IKweType type)
	{
		super(ctx,type, new KweNLSMessage_Instance(ctx,type));
	}

 	/** 
	 * Returns "Catalog|Key|" followed by the arguments separated by spaces.
	 */
	@Override
	protected String toStringLocalWhenNotNull()
	{
		StringBuffer ret = new StringBuffer();
		IKweInstance instance = (IKweInstance) this.getValue();
		// For example, Catalog "Cat", Key "Msg" and a two-item list "a", "b" give "Cat|Msg|a b";
		// list items are addressed from 1 to GetSize().
		ret = new StringBuffer(instance.getValue(this._ctx, "Catalog").toString());
		ret.append('|');
		ret.append(instance.getValue(this._ctx, "Key").toString());
		ret.append('|');
		// Any exception while reading or iterating the arguments is swallowed, leaving the text
		// built so far, such as "Cat|Msg|" or a partial argument list.
		try {
			IKweList args = (IKweList) instance.getValue(this._ctx, "Arguments").instanceValue();
			int nbArgs = args.GetSize();
			for (int rankArg = 1; rankArg <= nbArgs; rankArg++) {
				if (rankArg > 1) {
					ret.append(' ');
				}
				ret.append(args.GetItem(rankArg).toString());
			}
		} catch (Exception e) {
			// Translator ACHTUNG !!!! It must have some arguments
		}
	    return ret.toString();
	}
	
	public static IKweValue mInstantiate(Object ctx, IKweType pType, Object pInitialValues)
	{
		if (pType != null && pType instanceof KweTypeBase)
		{
			// We are able to instantiate ourself only for interesting types
			if (((KweTypeBase) pType).getJavaClass() != KweNLSMessage.class)
				return null;
			
			// Create the value instance
			IKweValue value = new KweNLSMessage(ctx,pType);
			
			// Eventually valuate it
	        if (pInitialValues instanceof IKweValue)
	        {
	            // An IKweValue initial value is checked first and goes through valuate; an
	            // IKweInstance is set directly, and any other initial value leaves the attributes
	            // empty.
	            value.valuate((IKweValue)pInitialValues);
	        }
	        else if(pInitialValues instanceof IKweInstance)
			{
	        	value.setInstanceValue((IKweInstance)pInitialValues);
			}

			return value;
		}
		
		// We are not able to instantiate the type requested.
		return null;
	}
}
