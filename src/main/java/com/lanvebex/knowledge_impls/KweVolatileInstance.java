package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInstanciationContext;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

public class KweVolatileInstance extends KweFeatureType {

    public static String EKL_TYPENAME = "VolatileInstance";
    /**
     * The factory is referenced by its class name as a string.
     */
    public static String EKL_NEW_OBJECT = KweVolatileInstance_new.class.getName();
	
	
	// ---F[constructors]--------------------------------------------------------------------
	
	public KweVolatileInstance(Object any, IKweType type) {
		// The type is always looked up by the fixed name "VolatileInstance"; the type argument
		// does not affect it.
		super(any, KweInterfacesServices.getKweDictionary().findType(any, "VolatileInstance"));
	}
	
	// --- Static class: Constructor definition ----------------------------------------------
	
	public static class KweVolatileInstance_new implements IKweDelegateInstanciation {
		/**
		 * Creates a new volatile instace object.
		 *
		 * @param context   execution context
		 * @param dad       the object or range which is expecting the newly created object
		 * @param name      specific (derivative) name associated to the kind of the new object
		 * @param genericName generic name associated to the kind of the new object
		 * @param type      a type that can be used to complete the description of the object to be created
		 * @return the created object or NULL if the object cannot be created
		 */
		@Override
		public IKweInstance createNewObject(Object context, IKweInstance dad, String name, String genericName, KweInstanciationContext type) {
			// The type comes from genericName, not name. An unknown genericName yields null
			// instead of an exception.
			IKweType kweTypeVolatileInstance = KweInterfacesServices.getKweDictionary().findType(context, genericName);

			if(kweTypeVolatileInstance == null) {
				return null;
			}

			IKweValueFactory valueFactory = KweInterfacesServices.getKweValueFactory();

			IKweInstance ikwi = new KweInstanceVolatile(context, kweTypeVolatileInstance, true, false, true);
			// The specific name is stored as the instance's "Name" attribute.
			ikwi.setValue(context, "Name", valueFactory.createString(context, name));

			// With a dad, the new instance is attached as its component. Otherwise it is returned
			// unattached.
			if (dad!=null) {
				dad.addComponent(ikwi);
			}

			return ikwi;
		}

	}
	
}	// KweVolatileInstance
