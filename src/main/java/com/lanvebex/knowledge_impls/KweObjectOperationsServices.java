package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweObjectOperationsServices;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanciationContext;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class KweObjectOperationsServices implements IKweObjectOperationsServices {

	
	/**
	 * A null token is refused. Any non-null token gets a new instance on each call.
	 */
	public static IKweObjectOperationsServices getServices(KweInterfacesServices.Token pToken) {
		if (pToken==null) {
			throw new RuntimeException("Unauthorized use");
		}
		return new KweObjectOperationsServices();
	}
	
	private KweObjectOperationsServices() {
		
	}
	
	/**
	 * Instantiation context that hands a fixed proxy and named arguments to createNewObject.
	 */
	private static class myContext extends KweInstanciationContext 
	{
		private IKweInstance _proxy ;
		private final Map<String,IKweValue> _args = new HashMap<String,IKweValue>() ;
		
		private myContext()
		{
		}
		private void setProxy(IKweInstance pProxy)
		{
			_proxy = pProxy;
		}
		public IKweInstance retrieveProxy()
		{
			return _proxy ;
		}
		private void setArgument(String pName,IKweValue pValue)
		{
			_args.put(pName,pValue);
		    
		}
		/**
		 * Arguments are found by name only and the position is ignored. An unknown name yields
		 * null.
		 */
		public IKweValue retrieveArgument(int pRequestedPosition,String pRequestedName)
		{
			return _args.get(pRequestedName);
		}
		
	}

/**
	 * Should be used by plm kernel to create an new instance of an object.
	 * 
	 * @param pType
	 * @param pParent
	 * @param pProxy
	 * @param pArgs
	 * @return
	 */
	public IKweInstance newPLMObject(Object ctx, IKweType pType, IKweInstance pParent, IKweInstance pProxy,Map<String, IKweValue> pArgs)
	{
		// create a dummy instantiation ctx to handle pArgs
		KweLogger.startBloc(ctx,"newPLMObject");
		IKweValue ret = null ;
		// The finally block makes endBloc match startBloc even when createNewObject throws.
		try {
			myContext tmpCtx = new myContext() ;
			// fill in arguments
			if (pArgs!=null)
			{
				Set<Entry<String,IKweValue>> tmpSet = pArgs.entrySet();
				for (Entry<String,IKweValue> tmpEntry : tmpSet)
				{
					tmpCtx.setArgument(tmpEntry.getKey(), tmpEntry.getValue());
				}
			}
			tmpCtx.setProxy(pProxy);
			// The new object is created with an empty name.
			return pType.createNewObject(ctx, pParent, "", tmpCtx);
		}
		finally{
			KweLogger.endBloc(ctx);
		}
	}

	/**
	 * Should be used by plm kernel to create an new instance of an objet from an existing plm one
	 * 
	 * @param pType
	 * @param pParent
	 * @param pPLMObject
	 * @param pProxy
	 * @return
	 */
	public IKweInstance insertExistingPLMObject(Object ctx, IKweType pType, IKweInstance pParent, IKweInstance pPLMObject, IKweInstance pProxy)
	{
		// create a dummy instantiation ctx to handle the reference argument
		IKweValue ret = null ;
		myContext tmpCtx = new myContext() ;
		// fill in arguments
		tmpCtx.setArgument("Reference", KweInterfacesServices.getKweValueFactory().createValueFromInstance(ctx, pPLMObject));
		tmpCtx.setProxy(pProxy);
		return pType.createNewObject(ctx, pParent, "", tmpCtx);
	}
	

}
