/*
 * Builds and holds a knowledge type: a name, an optional father type, local attributes, a lazily
 * built table of method signatures, optional properties and the hooks used to create values. Types
 * come from two sources. One is Java classes that publish static EKL_* fields; these are read by
 * reflection in createKweTypeWithoutAttributes, then completeKweType and completeKweFunctions. The
 * other is PLM dictionary entities; createKweTypeFromPLMClassWithoutAttributes turns them into a
 * type and completeKweTypeFromPLMClassWithAttributes gives them attributes, with
 * KwePLMTypePersistency.getCompleteType running those phases in order. The type exists before its
 * attributes and methods are resolved, so self-typed attributes, arguments and return types can
 * bind to it directly. Inherited lookups of attributes, methods and properties walk the father
 * chain, and local attributes and properties take precedence over the father's.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicVolatileItf;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MQLExecWithBindParams;

/////////////////////////////////////////////
/// 				TYPE
/////////////////////////////////////////////

/**
 * Implementation d'un type
 */
public class KweType extends KweTypeBase2 implements IKweType, IKweTypeExtension
{
	/**
	 * True when the environment variable CKE_OLD_EXTENSION_DERIVATION is set to any value, read
	 * once at class load; in createKweTypeFromPLMClassWithoutAttributes it lets interface entities
	 * go through the scope computation even when they are not OOTB.
	 */
	static final boolean _old_extension_derivation = (System.getenv("CKE_OLD_EXTENSION_DERIVATION") != null);

	/**
	 * Rows of (attribute name, type name, shared attribute); the third slot starts null and is
	 * filled once, under a lock on this array, the first time a PLM attribute with the same name
	 * and resolved type name is met, and later types reuse that same attribute object.
	 */
	final static Object[][] _basics = new Object[][] {
		{"isbestsofar", "Boolean", null},
		{"modified", "Date", null},
		{"organization", "String", null},
		{"originated", "Date", null},
		{"owner", "String", null},
		{"project", "String", null},
		{"reserved", "Boolean", null},
		{"reservedby", "String", null},
		{"current", "String", null},
		{"majorrevision", "String", null},
		{"MaxRangeProperty", "Integer", null},
		{"MinRangeProperty", "Integer", null}
	};
	/**
	 * Known property values; a dictionary value equal to one of them is replaced by the constant
	 * from this array, so equal values share one String instance across types.
	 */
	final static String[] _property_values = new String[] {
	    "Yes", "No", "All"
	};

	/**
	 * Names of the generic root types for business and relation entities; used as default fathers
	 * and to decide when the father's attributes filter the dictionary attributes.
	 */
	final static String businessType = "BusinessType";
	final static String relationType ="RelationType";
	
	/**
	 * Entities that together stand for an interface scoped on all types or all relationships; an
	 * interface whose scope holds every entry is reduced to exactly these entries.
	 */
	static final String[] all_type_interface = new String[] { "PLMCoreReference", "PLMCoreRepReference", "Requirement" };
	static final String[] all_relationship_interface = new String[] { "PLMCoreInstance", "PLMCoreRepInstance" };
	
	private final String _typeName;
	private final IKweType _fatherType;
	/**
	 * Local attributes only; starts as an immutable empty or singleton list or a trimmed
	 * ArrayList, and the completion steps replace it wholesale rather than edit it.
	 */
	private List<IKweAttribute>	_attributes;
	/**
	 * Local signatures by name; null means not built yet, and getMethods fills it from EKL_METHODS
	 * on first use. It can be an immutable empty or singleton map, which addMethodInternal swaps
	 * for a new map rather than writing into it.
	 */
	private Map<String, Set<IKweSignature>> _methods;

	private Method _instantiateMethod;
	private IKweDelegateInstanciation _newObjectMethod;
	/**
	 * Java class the type was completed from; getMethods reads EKL_METHODS from it, and while it
	 * is null that read fails inside its try and the type gets no local methods.
	 */
	private Class<?>	 _class;
	private String[] _accepted_casts;
	/**
	 * Null when no property list was read; otherwise it grows from an empty map to a singleton map
	 * to a HashMap as entries are added.
	 */
	private Map<String, String> _properties;
	
	//
	// Pour PLM : copies des listes d'interfaces constantes
	//
	
	public final static String[] odtAccessor_AllTypes()
	{
		// Returns a clone so callers cannot alter the shared static array.
		return all_type_interface.clone();
	}

	public final static String[] odtAccessor_AllRelationships()
	{
		return all_relationship_interface.clone();
	}
	
	//
	// Pour PLM
	// Donnee accedee via l'odt: on ne passe pas par le PLM 
	// et donc de facon transparente
	//
	static final class KweNoneEvaluator extends KweAttributeAccessAdapter implements IKweAttributeAccess 
	{
		/**
		 * Marker accessor for volatile attributes that declare no accessor class; both cloud
		 * refresh steps skip attributes carrying it.
		 */
		public KweNoneEvaluator()
		{
			// Rien a faire
		}
	}

	/**
	 * Only the constructors taking the flag assign it, after the this(...) chain has run; all
	 * other constructors leave it false.
	 */
	private boolean _isExtension = false;
	
	/**
	 * Constructeur
	 * 
	 * @param name:  		nom du type
	 * @param fatherType: 	type pere (null si aucun)
	 * @param isExtension:  boolean pour savoir si le type est une extension ou pas
	 */
	public KweType(String name, IKweType fatherType, boolean isExtension)
	{
		// The null resolves to the attribute-array overload, which the main constructor treats as
		// no attributes.
		this(name, fatherType, null);
		this._isExtension = isExtension;
	}

	/**
	 * Constructeur
	 * 
	 * @param name:  		nom du type
	 * @param fatherType: 	type pere (null si aucun)
	 * @param isExtension:  boolean pour savoir si le type est une extension ou pas
	 * @param properties: 	Map of properties
	 */
	public KweType(String name, IKweType fatherType, IKweAttribute[] attributes, boolean isExtension, Map<String, String> properties)
	{
		// The properties map is stored as given and is not wrapped.
		this(name, fatherType, attributes, isExtension);
		_properties = properties;
	}
	
	/**
	 * Constructeur
	 * 
	 * @param name:  			nom du type
	 * @param fatherType: 		type pere (null si aucun)
	 * @param isExtension:  	boolean pour savoir si le type est une extension ou pas
	 * @param attributes: 		liste des attributs du type
	 */
	public KweType(String name, IKweType fatherType, IKweAttribute[] attributes, boolean isExtension)
	{
		// No instantiate method or new-object delegate here; completeKweType or setNewObjectMethod
		// can supply them later.
		this(name, fatherType, attributes, null, null);
		this._isExtension = isExtension;
	}
	
	/**
	 * Constructeur
	 * 
	 * @param name:  		nom du type
	 * @param fatherType: 	type pere (null si aucun)
	 * @param attributes:   liste des attributs du type
	 */
	public KweType(String name, IKweType fatherType, IKweAttribute[] attributes)
	{
		this(name, fatherType, attributes, false);
	}

	/**
	 * Constructeur
	 * 
	 * @param name:  		nom du type
	 * @param fatherType: 	type pere (null si aucun)
	 */
	public KweType(String name, IKweType fatherType)
	{
		// The cast selects the attribute-array overload among the three-argument constructors.
		this(name, fatherType, (IKweAttribute[])null);
	}

	public KweType(String name, IKweType fatherType, IKweAttribute[] attributesList, Method instantiate, IKweDelegateInstanciation newObject)
	{
		this._typeName = name;
		this._fatherType = fatherType;
		this._attributes = Collections.emptyList();
		// Null entries are dropped. A one-element array gives an immutable singleton list, or
		// stays empty if that element is null; any other length, zero included, goes into an
		// ArrayList trimmed to its final size.
		if(attributesList != null)
			if(attributesList.length == 1)
			{
				if(attributesList[0] != null)
					_attributes = Collections.singletonList(attributesList[0]);
			}
			else
			{
				this._attributes = new ArrayList<IKweAttribute>();
				for(int i = 0, length = attributesList.length; i < length; i++)
					if(attributesList[i] != null)
						_attributes.add(attributesList[i]);
				((ArrayList)_attributes).trimToSize();
			}
		// A null method table makes getMethods build it on first call; the Java class is set later
		// by completeKweType.
		_methods = null;
		_class = null;
		
		_instantiateMethod = instantiate;
		_newObjectMethod = newObject;
	}

	/**
	 * Comes from the main constructor or from the mInstantiate lookup in completeKweType; may be
	 * null.
	 */
	@Override
	protected Method getInstantiateMethod()
	{
		return _instantiateMethod;
	}

	/**
	 * Returns the delegate, possibly null; a non-null context only adds a trace when the delegate
	 * is missing.
	 */
	protected IKweDelegateInstanciation getNewObjectMethod(Object context)
	{
		if(_newObjectMethod == null && context != null)
		{
			KweDictionary.printDicoTrace(context, "New object of type '{}' impossible", getName());
		}
		return _newObjectMethod;
	}

	/**
	 * Keeps the first delegate set; once one is present later calls change nothing.
	 */
	protected void setNewObjectMethod(IKweDelegateInstanciation newObject)
	{
		if(_newObjectMethod == null)
			_newObjectMethod = newObject;
	}
	
    /**
     * Always null at this level; subclasses can override it.
     */
    protected Object getContextForODTImplementation()
    {
        return null;
    }

	
	/**
	 * Two-phase loader for PLM types: a subclass supplies the bare type and then its attributes,
	 * and getCompleteType runs both in that order and finishes the type.
	 */
	public abstract static class KwePLMTypePersistency
	{
		protected KwePLMTypePersistency()
		{
			// Pour javadoc
		}
		
		public abstract KweUtils.Tuple.Triple<String, IKweType, Object> getTypeWithoutAttributes(Context context, String name) throws Exception;
		
		public abstract IKweAttribute[] completeTypeWithAttributes(Context context, IKweType kweType, Object objectToFree) throws Exception;
		
		public final KweUtils.Tuple.Pair<String, IKweType> getCompleteType(Context context, String name) throws Exception
		{
			// 0. Version sans les attributes
			KweUtils.Tuple.Triple<String/*typeName*/, IKweType/*kweType*/, Object/*objectToFree*/> trio = getTypeWithoutAttributes(context, name);
			// A missing result or a missing type ends the load with null and skips the attribute
			// phase.
			if(trio==null || trio.x2==null)
				return null;
	
			String typeName = trio.x1;
			IKweType kweType = trio.x2;
			
			// Objet optionnel pour un acces optimise aux attributs
			Object objectToFree = trio.x3;
			// Compléter avec les attributs
			IKweAttribute[] listOfAttributes = completeTypeWithAttributes(context, kweType, objectToFree);
			if(listOfAttributes!=null)
				((KweType)kweType)._attributes = Arrays.asList(listOfAttributes);
					
			// The new-object delegate is computed only after the attributes are in place.
			if (kweType instanceof KweTypeForPLMNew) 
			{
				KweTypeForPLMNew seNew = (KweTypeForPLMNew)kweType;
				seNew.computeNewObjectMethod(context);
			}

			//
			// Mise a jour du package cloud correspondant
			// pour mettre a jour l'evaluator des attributs caches
			//
    		if(KweCloudUtils.isExecutionControlPossible(context))
    		{
    			// Only attributes that carry a real accessor, not KweNoneEvaluator, are refresh
    			// candidates; the package is refreshed only if there is at least one, and each
    			// accessor takes the first cloud declaration whose type name and attribute name
    			// both match.
    			Map<String, IKweAttribute> kweAttributes = kweType.getAttributes(false);
    			if(kweAttributes!=null)
    			{
    				// Recuperer les KweAttibuteWithAccessor
    				List<KweAttributeWithAccessor> updateForAccessorList = kweAttributes.values().stream().filter(
    					// Ne cela peut pas etre null mais cela peut etre KweNoneEvaluator
    					attr -> (attr instanceof KweAttributeWithAccessor) && !(  ((KweAttributeWithAccessor)attr).getAttributeAccess() instanceof KweNoneEvaluator) 
    				).map(attr -> (KweAttributeWithAccessor)attr).collect(Collectors.toList());
    				if (!updateForAccessorList.isEmpty())
    				{
    					List<KweCloudUtils.CloudProperties> propertiesList = KweCloudUtils.updatePackageForCloud(context, typeName);
    					
    					updateForAccessorList.stream().forEach(accessor-> {
    						propertiesList.stream().filter(properties -> (properties.isAttribute() && properties.attribute().typename.equals(kweType.getName()) && properties.attribute().attrname.equals(accessor.getName()))).findFirst().ifPresent(properties->{
    							KweDictionary.printDicoTrace(context, "Updating PLM attribute declaration: {}", properties);
    							accessor.updateCloudDeclaration(properties.attribute().c);
    						} );
    					});
    				}
    			}
    		}
			// The name returned is the one from the first phase, which may differ from the name
			// that was asked for.
			return KweUtils.Tuple.make(typeName, kweType);
		}
	}
	
	
	/**
	 * Reads the public static EKL_TYPENAME field, counting it only when declared on this exact
	 * class, so a subclass without its own field yields null instead of the parent's name; any
	 * reflection failure also yields null.
	 */
	private static String fromClassToEKLTypeName(Class<?> targetClass)
	{
		String typeCreoleName = null;
		try
		{
			java.lang.reflect.Field f = targetClass.getField("EKL_TYPENAME");
			if(f.getDeclaringClass().equals(targetClass))
				typeCreoleName = (String)f.get(null);
		}
		catch (Exception e)
		{
			typeCreoleName = null;
		}			
		return typeCreoleName;
	}

	/**
	 * A declaration row is (name, mode, type name, ...). A type name equal to the given type's
	 * name binds to that type without a dictionary lookup; otherwise the dictionary resolves it,
	 * and an unknown type yields null.
	 */
	static IKweSignatureArg getSignatureArgFromDeclaration(Object user, IKweType knowledgeType, Object[] knowledgeSignatureArgument)
	{
		KweSignatureArg signatureArgument = null; 
		String argName = (String)knowledgeSignatureArgument[0];
		String argMode = (String)knowledgeSignatureArgument[1];
		String argTypeName = (String)knowledgeSignatureArgument[2];
		if(knowledgeType != null && argTypeName.equals(knowledgeType.getName()))
		{
			signatureArgument = new KweSignatureArg(argName, argMode, knowledgeType);
		}
		else
		{
			IKweType argType = KweInterfacesServices.getKweDictionary().findType(user, argTypeName);
			if(argType != null)
			{
				signatureArgument = new KweSignatureArg(argName, argMode, argType);
			}
		} 
		return signatureArgument;
	}
	
	/**
	 * First phase for class-backed types; returns null when the class has no non-empty
	 * EKL_TYPENAME. An enumeration is built when the class declares EKL_ENUM_VALUES; otherwise the
	 * father is resolved by name before the type is created.
	 */
	static KweTypeBase createKweTypeWithoutAttributes(Object user, KweDictionary.KweTenant tenant, Class<?> targetClass)
	{
		Object objectToFree = null;
		String[] enumValues = null;
		try
		{
			// getDeclaredField means only an enum list declared on this class itself counts, not
			// one inherited from a superclass.
			enumValues = (String[])targetClass.getDeclaredField("EKL_ENUM_VALUES").get(null);
		}
		catch (Exception e) { enumValues = null; }


		//
		// 1- Creer le type, soit une enumeration
		// soit un type classique
		//
		KweTypeBase result = null;
		
		// 1.1- Deduction du nom du type
		// 1.2- Deduction du type pere
		// ce qui permet de construire le type
		
		String creole_name = fromClassToEKLTypeName(targetClass);
		if(creole_name != null && !creole_name.equals(""))
		{
			if(enumValues != null)
			{
				result = new KweDerivedEnumereType(user, creole_name, enumValues);
			}
			else
			{
				//
				// 1.2 Deduction du father
				//
				IKweType father = null;
				
				String father_creole_name = "";
				try
				{
					// When EKL_FATHER_TYPENAME is found but is inherited, no exception occurs and
					// the name stays empty; only a failed lookup falls back to the superclass's
					// EKL_TYPENAME, and Object is never used.
					java.lang.reflect.Field f = targetClass.getField("EKL_FATHER_TYPENAME");
					if(f.getDeclaringClass().equals(targetClass))
						father_creole_name = (String)f.get(null);
				}
				catch(Exception e)
				{
					
					Class<?> father_class = targetClass.getSuperclass();
				    if (father_class != null && !father_class.equals(Object.class))
				    {
				    	father_creole_name = fromClassToEKLTypeName(father_class);
				    }
				}
				
				// A null or empty father name leaves the father null, giving a root type.
				if(father_creole_name != null && !father_creole_name.equals(""))
				{
					father = (KweInterfacesServices.getKweDictionary()).findType(user, father_creole_name);
				}
				
				// 1.3- Creation du type courant
				if (KweDictionary.light_types) {
					result = new KweTypeClass(tenant, targetClass, father);
				}else{ 
					result = new KweType(creole_name, father);
				}
				
			}
			
		}		
		return result;
	}

	/**
	 * Second phase for class-backed types. A KweType gets attributes, Java class, casts,
	 * instantiate hooks and its local methods; a KweTypeClass instead has its father, attributes
	 * and methods computed. When the class names a type but the given type is not a KweType and
	 * light_types is off, an IllegalAccessException is thrown.
	 */
	static void completeKweType(Object user, Class<?> targetClass, IKweType knowledgeType) throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException
	{
		String creole_name = fromClassToEKLTypeName(targetClass);
		Object objectToFree = null;
		KweType type  = null;
		if (knowledgeType instanceof KweType){
			type = ((KweType)knowledgeType);
		}
		  
		
		String[] enumValues = null;
		try
		{
			enumValues = (String[])targetClass.getDeclaredField("EKL_ENUM_VALUES").get(null);
		}
		catch (Exception e) { enumValues = null; }

		if(creole_name != null && !creole_name.equals(""))
		{
			if(type == null ){
				if (!KweDictionary.light_types) {
					throw new IllegalAccessException("type not created");	
				}
			}

			if(enumValues != null)
			{
				// rien a faire
			}
			else
			{
				//
				// 2- Creer les attributs
				// 3- Creer methodes
				//
				java.lang.reflect.Field attributs_all = null;
				try
				{
					// EKL_ATTRIBUTES rows are (name, type name[, accessor class name]).
					attributs_all = targetClass.getDeclaredField("EKL_ATTRIBUTES");
				}
				catch(Exception e)
				{
					attributs_all = null;
				}

				if(attributs_all != null)
				{
					// Keyed by name, so a duplicated name keeps its last row; the final list
					// follows HashMap order, not declaration order.
					Map<String, IKweAttribute> latt = new HashMap<String, IKweAttribute>(1, 1);
					String[][] attrs = (String[][])attributs_all.get(null);
					for(int i = 0, length = attrs.length; i < length; i++)
					{
						String attr_name = attrs[i][0];
						String attr_type_name = attrs[i][1];
						IKweType attr_type  = null;
						objectToFree = null;
						// An attribute typed with the class's own type name uses the type being
						// completed rather than a lookup.
						if(!attr_type_name.equals(creole_name))
						{
							attr_type = (KweInterfacesServices.getKweDictionary()).findType(user, attr_type_name);
						}
						else
						{
							// Type recursif
							attr_type = type;
						}
					
						IKweAttributeAccess attr_access = null;
						// A third column names an accessor class, loaded through this class's
						// loader and built with its no-argument constructor; any failure there
						// falls back to a plain attribute.
						if(attrs[i].length >= 3)
						{
							try
							{
								final ClassLoader currentClassLoader = KweType.class.getClassLoader(); 
								final Class<?> evaluatorClass = currentClassLoader.loadClass(attrs[i][2]);
								attr_access = (IKweAttributeAccess) evaluatorClass.getDeclaredConstructor().newInstance();
							}
							catch(Exception e)
							{
								attr_access = null;
							}
						}
    					if(attr_access != null)
							latt.put(attr_name, new KweAttributeWithAccessor(attr_name, attr_type, attr_access));
						else
							latt.put(attr_name, new KweAttribute(attr_name, attr_type));
					}
					// 2.1- Ajout des attributs
					if(latt.size() > 0 && type != null)
						type._attributes = new ArrayList<IKweAttribute>(latt.values());
				}

				//
				// 3- Creer methodes
				//
				if(type != null)
					type._methods = null;
			}

			if(type != null)
			{
				type._class = targetClass;
				// 2.2- Liste des casts explicites possibles
				try
				{
					Field f = targetClass.getDeclaredField("EKL_CASTS");
					type._accepted_casts = (String[])f.get(null);
				}
				catch(Exception e)
				{
					type._accepted_casts = null;
				}
			}
		}

		if(type != null)
		{
			if(enumValues != null)
			{
				// rien a faire
			}
			else {
				// 3.1- Methode instance
				try
				{
					// Tries mInstantiate(Object, IKweType, Object) first and falls back to
					// mInstantiate(IKweType, Object); getMethod sees public methods only,
					// inherited ones included, and null remains when neither exists.
					type._instantiateMethod = targetClass.getMethod("mInstantiate", Object.class, IKweType.class, Object.class);
				}
				catch(Exception e)
				{
					try
					{
						type._instantiateMethod = targetClass.getMethod("mInstantiate", IKweType.class, Object.class);
					}
					catch(Exception ex)
					{
						type._instantiateMethod = null;
					}
				}

				try
				{
					// EKL_NEW_OBJECT names a delegate class; unlike setNewObjectMethod this
					// overwrites any delegate already set, and leaves null on any failure.
					String newObjectName = (String)targetClass.getDeclaredField("EKL_NEW_OBJECT").get(null);
					final ClassLoader currentClassLoader = KweType.class.getClassLoader(); 
					final Class<?> newObjectClass = currentClassLoader.loadClass(newObjectName);
					type._newObjectMethod = (IKweDelegateInstanciation) newObjectClass.getDeclaredConstructor().newInstance();
				}
				catch(Exception e)
				{
					type._newObjectMethod = null;
				}
			}
			
			// 3.2- Methodes defines localement et attache au type
			type.getMethods(user, false /* inheriting methods */);
		}else if(knowledgeType instanceof KweTypeClass){
			((KweTypeClass) knowledgeType).getFatherType(user);
			((KweTypeClass) knowledgeType).getAttributes(user, false);
			((KweTypeClass) knowledgeType).getMethods(user, false);
			
		}
	}

	/**
	 * Registers global functions from EKL_FUNCTIONS and external methods from
	 * EKL_EXTERNAL_METHODS; it runs for any class, whether or not the class names its own type.
	 */
	static void completeKweFunctions(Object user, Class<?> targetClass, IKweType knowledgeType) throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException
	{
		String creole_name = fromClassToEKLTypeName(targetClass);
		Object objectToFree = null;
		// A class without a type name but with EKL_METHODS only gets a trace, because EKL_METHODS
		// is read solely by getMethods of a type built from a class.
		if(creole_name == null)
		{
			objectToFree = null;
			Object[][] methods = null;
			try
			{
				methods = (Object[][])targetClass.getDeclaredField("EKL_METHODS").get(null);
			}
			catch(Exception e)
			{
				// Non
				methods = null;
			}
			if(methods != null)
			{
				KweDictionary.printDicoTrace(user, "*********************************");
				KweDictionary.printDicoTrace(user, "* {} *", targetClass);
				KweDictionary.printDicoTrace(user, "*  Local method(s) EKL_METHODS  *");
				KweDictionary.printDicoTrace(user, "* but no local type: useless !! *");
				KweDictionary.printDicoTrace(user, "*********************************");
			}
		}

		// 4- Creer fonctions
		final String[] decl_kinds = {"EKL_FUNCTIONS", "EKL_EXTERNAL_METHODS"};
		// Index 0 reads functions and index 1 reads external methods; the index decides below
		// where each signature is registered.
		for(int i = 0; i < decl_kinds.length; i++)
		{
			Object[][] fcts = null;
			{
				objectToFree = null;
				try
				{
					fcts = (Object[][])targetClass.getDeclaredField(decl_kinds[i]).get(null);
				}
				catch(Exception e)
				{
					// non
					fcts = null;
				}
			}
			if(fcts != null)
			{
				for(int j = 0, length = fcts.length; j < length; j++)
				{
					// Rows are (implementation name, function name, argument rows, return type
					// name[, option]); a fifth column is only reported in the trace.
					Object[] fct = fcts[j];
					String impl_name = (String)fct[0];
					String fct_name = (String)fct[1];
					
					if (fct.length>=5) {
						Object[] option = (Object[])fct[4];
						KweDictionary.printDicoTrace(user, "*********************************");
						KweDictionary.printDicoTrace(user, "*        Option interdite !! ****");
						KweDictionary.printDicoTrace(user, "* : {}/{} *", targetClass, fct_name);
						KweDictionary.printDicoTrace(user, "* : {} *", option);
						KweDictionary.printDicoTrace(user, "*********************************");
					}
					
					Method method_findType = null;
					IKweSignatureMethod method_findInterface = null;
					// Implementation lookup order: a public method named impl taking IKweValue[]
					// on the class, then a class with that fully qualified name, then a nested
					// class of the target class; the two class forms must implement
					// IKweSignatureMethod and have a no-argument constructor.
					try
					{
						method_findType = targetClass.getMethod(impl_name, IKweValue[].class);
					}
					catch(Exception e)
					{
						try
						{
							method_findInterface = (IKweSignatureMethod)Class.forName(impl_name).getDeclaredConstructor().newInstance();
						}
						catch(Throwable t)
						{
							try
							{
								method_findInterface = (IKweSignatureMethod)Class.forName(targetClass.getName()+"$"+impl_name).getDeclaredConstructor().newInstance();
							}
							catch(Throwable th)
							{
								method_findInterface = null;
							}
						}
					}
					if(method_findType == null && method_findInterface == null)
					{
						KweDictionary.printDicoTrace(user, "Unable to find implementation method for function '{}' defined in '{}'", fct_name, creole_name);
					}
					else
					{
						boolean missing_types = false;
						
						Object[][] args = (Object[][])fct[2];
						
						
						//
						//(name, mode, type, reference) 
						//
						boolean isFound = false;
						// Position of the first argument tagged OptionalArg in its fourth column,
						// counted from 1, with 0 meaning none; for arguments (a, b tagged
						// OptionalArg, c) it becomes 2 at k = 1.
						int oldIndex = 0; 
						
						IKweSignatureArg[] signatureArguments = new IKweSignatureArg[args.length];
						for(int k = 0; k < args.length; k++)
						{
							Object[] arg = args[k];
							// Every argument is resolved even after one fails, so each unknown
							// type gets its own trace.
							signatureArguments[k] = getSignatureArgFromDeclaration(user, knowledgeType, arg);
							if(signatureArguments[k] == null)
							{
								missing_types = true;
								String arg_type_name = (String)arg[2];
								KweDictionary.printDicoTrace(user, "Unable to find type '{}' for function '{}' defined in '{}'", arg_type_name, fct_name, creole_name);
							}
							
							
							if (!isFound && (arg!=null && arg.length>=4) && (arg[3] instanceof String) && "OptionalArg".equals(arg[3])) {
								isFound=true;
								oldIndex=k+1;
							}
						}
						
						if(!missing_types)
						{
							String ret_name = (String)fct[3];
							IKweType ret_type = null;
							objectToFree = null;
							// A return type named like the class's own type binds to the given
							// type; when the class has no type name this never matches.
							if(ret_name.equals(creole_name))
							{
								// liason vers le type courant
								// (fonction static, signature)
								ret_type = knowledgeType;
							}
							else
							{
								ret_type = (KweInterfacesServices.getKweDictionary()).findType(user, ret_name);
							}
							if(ret_type != null)
							{
								objectToFree = null;
								// Only IKweSignatureMethod implementations are wrapped in a
								// signature; a matching Java method here throws a RuntimeException
								// that propagates out of this method.
								if(method_findType != null)
								{
									KweDictionary.printDicoTrace(user, "KweSignature pb in {}::{}", knowledgeType.getName(), fct_name);
									throw new RuntimeException("KweSignature pb");
								}
								
								
								KweSignature signature = new KweSignature(fct_name, signatureArguments, ret_type, method_findInterface);
								signature.setRankOfOptionalArguments(oldIndex);
								
								// Functions go to the dictionary; external methods attach to the
								// type of their first argument, and are not registered when there
								// are no arguments.
								if(i == 0)
								{
									((KweDictionary)(KweInterfacesServices.getKweDictionary())).addFunction(user, signature);
								}
								else
								{
									// Methodes liees au 1er argument
									if(signatureArguments.length > 0 && signatureArguments[0] != null)
										((KweTypeBase)signatureArguments[0].getType()).addMethod(signature);
								}
							}
							else
							{
								KweDictionary.printDicoTrace(user, "Unable to find return type '{}' for function '{}' defined in {}", ret_name, fct_name, creole_name);
							}
						}
					}
				}
			}
		}
	}
   
	
	

	/**
	 * Builds a PLM type without attributes from a dictionary entity, returning null for a null
	 * entity or on any exception. An entity with a dictionary parent takes that parent's type as
	 * father. Otherwise a default father is chosen by entity name or kind, and interface entities
	 * can get a narrower scope computed from the types and relationships they apply to.
	 */
	static IKweType createKweTypeFromPLMClassWithoutAttributes(Context ctx, String typeName, IPLMDictionaryPublicEntityItf dico)
	{
        if (dico == null) {
        	return null;
        }
		KweType kweType;
		boolean error = false;
		try
		{
			String plmPackage = dico.getPackageName(ctx);
			IKweDictionary dictionary = KweInterfacesServices.getKweDictionary();
			
			IKweType parentType = null;
			IPLMDictionaryPublicEntityItf parentEntity = dico.getParent(ctx);
			String dicoEntityName = dico.getName();
			
			if (parentEntity != null)
			{
				// 2.2- Recherche du super type lie (construit a partir du pere dico)
				parentType = dictionary.findType(ctx, parentEntity.getName());
			}
			else
			{
				// Default father: DatabaseObjectType; BusinessType for PLMEntity and other
				// classes; RelationType for the core instance entities, the dump relation and
				// relation classes. BusinessType and RelationType themselves keep
				// DatabaseObjectType.
				String nameOfDefaultParentType = "DatabaseObjectType";
				if("PLMEntity".equals(dicoEntityName)) {
					nameOfDefaultParentType = businessType;
				}
				else if("PLMCoreInstance".equals(dicoEntityName) || "PLMCoreRepInstance".equals(dicoEntityName) || "DicoDumpRelation".equals(dicoEntityName)) {
					nameOfDefaultParentType = relationType;
				}
				else if(businessType.equals(dicoEntityName) || relationType.equals(dicoEntityName)){
					// Rien
				}
				else if(dico instanceof IPLMDictionaryPublicClassItf)
				{
					nameOfDefaultParentType = businessType;
				}
				else if(dico instanceof IPLMDictionaryPublicRelationClassItf)
				{
					nameOfDefaultParentType = relationType;
				}
				
				
				String nameOfParentType = nameOfDefaultParentType;
				
				
				// Optimisation
				// 1 - le scope est deduit des classes 
				// classe derivant de PLMCoreRepReference ou PLMCoreReference
				// => top significatif d'un "all"
				if ( (_old_extension_derivation || dico.isOOTB(ctx)) && dico instanceof IPLMDictionaryPublicInterfaceItf)
				{
					// Une extension a comme scope une interface
					// ce sera possiblement PLMCoreReference
					nameOfParentType = "Feature";
					
					// Completion des superclasses et des extensions
					List<IPLMDictionaryPublicEntityItf> itfs = new ArrayList<IPLMDictionaryPublicEntityItf>();
					List<? extends IPLMDictionaryPublicEntityItf> itfs1 = null;
					
					final String localCommand =  "print interface ${name}";
					final String[] localSelects=  new String[] {"type" , "relationship"};
					Map<String, String> infos = null;
					// Asks the database through MQL for the interface's type and relationship
					// selects; the value all on either side replaces the per-entity list with the
					// fixed entities of all_type_interface or all_relationship_interface.
					infos = MQLExecWithBindParams.getParams().setCmd(localCommand).setArgsMap(new String[] { "name", dicoEntityName }).setSelects(localSelects).exec(ctx);

					boolean compatible = "all".equals(infos.get("type"));
					boolean compatibleRel = "all".equals(infos.get("relationship"));
					if(compatible)
					{
						KweDictionary.printDicoTrace(ctx, "Optimisation sur extension '{}' de type \"all\"", typeName);
						IPLMDictionaryPublicItf itf = new IPLMDictionaryPublicFactory().getDictionary();
						List<IPLMDictionaryPublicEntityItf> allTypes = new ArrayList<IPLMDictionaryPublicEntityItf>();
						for (String id : all_type_interface) {
							allTypes.add(itf.getClass(ctx, id));
						}
						itfs1 = allTypes;
						itfs.addAll(itfs1);
					}
					else
					{
						if (KweBRServicesAdapter.has_bean) {
							KweBRServicesAdapter._incrInternals("PLMItf_getTypes");
						}
						itfs1 = ((IPLMDictionaryPublicInterfaceItf) dico).getTypes(ctx);
						
						if(itfs1 != null)
						{
							// Ceci represente probablement un "all" par inclusion totale
							final List<String> allMin = Arrays.asList(all_type_interface);
							// When the interface's types include every entry of
							// all_type_interface, only those three are kept, reducing the scope to
							// the all case, and limit stops the scan after that many matches;
							// otherwise every returned type is kept.
							List<? extends IPLMDictionaryPublicEntityItf> itfs2 = itfs1.stream().filter( itf -> allMin.contains(itf.getName())).limit(allMin.size()).collect(Collectors.toList());
							if(itfs2.size() == 3)
							{
								KweDictionary.printDicoTrace(ctx, "Optimisation sur extension '{}' probablement de type \"all\"", typeName);
								itfs.addAll(itfs2);
							}
							else
							{
								itfs.addAll(itfs1);
							}
						}
					}
					List<? extends IPLMDictionaryPublicEntityItf> rels1 = null;
					if(compatibleRel)
					{
						KweDictionary.printDicoTrace(ctx, "Optimisation sur extension '{}' de relationship \"all\"", typeName);
						IPLMDictionaryPublicItf itf = new IPLMDictionaryPublicFactory().getDictionary();
						List<IPLMDictionaryPublicEntityItf> allRelations = new ArrayList<IPLMDictionaryPublicEntityItf>();
						for (String id : all_relationship_interface) {
							allRelations.add(itf.getRelationClass(ctx, id));
						}
						rels1 = allRelations;
						itfs.addAll(rels1);
					}
					else
					{
						// Retrouver la relation associee a l'interface avec la relation attachee
						if (KweBRServicesAdapter.has_bean) {
							KweBRServicesAdapter._incrInternals("PLMItf_getInstances");
						}
						rels1 = ((IPLMDictionaryPublicInterfaceItf) dico).getInstances(ctx);

						if(rels1 != null)
						{
							// Ceci represente probablement un "all" par inclusion totale
							final List<String> allMin = Arrays.asList(all_relationship_interface);
							// Same reduction for relationships: finding both entries of
							// all_relationship_interface keeps only those two.
							List<? extends IPLMDictionaryPublicEntityItf> rels2 = rels1.stream().filter( rel -> allMin.contains(rel.getName())).limit(allMin.size()).collect(Collectors.toList());
							if(rels2.size() == 2)
							{
								KweDictionary.printDicoTrace(ctx, "Optimisation sur extension '{}' probablement de relationship \"all\"", typeName);
								itfs.addAll(rels2);
							}
							else
							{
								itfs.addAll(rels1);
							}
						}
					}

					// Le scope est compatible
					// typeName est particulier
					// et est a deduire
					if(itfs != null)
					{
						// A single entity in scope gives its own name as the parent.
						if (itfs.size() == 1)
						{
							// Il y a que la classe d'interface
							IPLMDictionaryPublicEntityItf itf = itfs.get(0);
							if(itf != null)
								nameOfParentType = itf.getName();
						}
						else
						if (itfs.size() > 1)
						{

							// Reduction si on le peut
							// si les 2 sont presents
							//
							if(itfs1 != null && !itfs1.isEmpty() && rels1 != null && !rels1.isEmpty())
							{
								// Presence de type
								// et de relation
								Optional<? extends IPLMDictionaryPublicEntityItf> opt_type = itfs1.stream().filter(
									itf -> { 
										if (itf != null) {
											IKweType itfKweType = dictionary.findType(ctx, itf.getName());
											if(itfKweType != null)
												if (itfKweType.isaKindOf(businessType))
													return true;
										}
										return false; 
									}
								).findFirst();

								Optional<? extends IPLMDictionaryPublicEntityItf> opt_relation = rels1.stream().filter(
									itf -> { 
										if (itf != null) {
											IKweType itfKweType = dictionary.findType(ctx, itf.getEKLName(ctx));
											if(itfKweType != null)
												if (itfKweType.isaKindOf(relationType))
													return true;
										}
										return false; 
									}
								).findFirst();
								
								if(opt_type.isPresent() && opt_relation.isPresent())
								{
									itfs.clear();
									itfs.add(opt_type.get());
									itfs.add(opt_relation.get());
									KweDictionary.printDicoTrace(ctx, "Optimisation sur extension '{}' de businesstype '{}' et de relationship '{}'", typeName, opt_type.get().getName(), opt_relation.get().getName());
								}
							}

							// En gros calcul du LCA
							List<String> allSuperclasses = null;
							for (IPLMDictionaryPublicEntityItf itf : itfs)
							{
								// Le scope est differencie par
								// le type le plus haut des types dans lequels
								// sont derives les interfaces attachees
								IKweType itfKweType = null;
								if (itf != null) {
									itfKweType = dictionary.findType(ctx, itf.getName());
								}
								
								if(itfKweType == null)
									continue;
								
								if(allSuperclasses == null)
								{
									allSuperclasses = new ArrayList<String>();
									while(itfKweType != null)
									{
				                		allSuperclasses.add(itfKweType.getName());
				                		itfKweType = itfKweType.getFatherType();
									}
								}
								else
								{
									if(allSuperclasses.isEmpty())
									{
										// Le scope est detruit
										break;
									}
									
									// Reduction
									while(itfKweType != null)
									{
										final String typeKweName = itfKweType.getName();
										int idxAnc = allSuperclasses.indexOf(typeKweName);
										if(idxAnc >= 0)
										{
											if (idxAnc > 0)							
											{
												KweDictionary.printDicoTrace(ctx, "Scope de l'extension '{}' simplifie par le type '{}' a '{}'", typeName, itf.getName(), typeKweName);
												
												for(int i = 0; i < idxAnc; i++)
													allSuperclasses.remove(0);
											}
											break; 
										}
										itfKweType = itfKweType.getFatherType();
									}
									
									if(itfKweType == null)
									{
										// Scope detruit
										allSuperclasses.clear();
									}
								}
							}
							
							if (allSuperclasses != null && !allSuperclasses.isEmpty())
							{
								nameOfParentType = allSuperclasses.get(0);
							}
							
						}	
					}
					
				}
						
				// 2.3- Construction du type
				parentType = dictionary.findType(ctx, nameOfParentType);
				if(parentType == null)
				{
					KweDictionary.printDicoTrace(ctx, "Scope de l'extension '{}' inconnu : '{}'", typeName, nameOfParentType);
					parentType = dictionary.findType(ctx, "Feature");
				}
			}
						
			// The third argument is whether the entity is an interface; setting CKE_ODT_PLMCLASS
			// replaces this type with a KweTypeForPLMClass built from the entity.
			kweType = new KweTypeForPLMNew(typeName, parentType, (dico instanceof IPLMDictionaryPublicInterfaceItf));
			if (System.getenv("CKE_ODT_PLMCLASS") != null) {
				kweType = new KweTypeForPLMClass(typeName, dico, parentType);
			}
			
			// 2.4- Ajout des proprietes
			List<IPLMDictionaryPublicPropertyItf> dicoProperties = dico.getProperties(ctx);
			if(dicoProperties != null)
			{
				//
				// Optimisation des temps de creation
				//
				kweType._properties = Collections.emptyMap();
				
				// Values are kept as they are for interfaces and for classes that are kinds of
				// PLMEntity or PLMInstance; for other entities only names starting with IPML. are
				// kept, minus that five-character prefix, so IPML.Foo becomes Foo.
				for(IPLMDictionaryPublicPropertyItf oneDicoProperty: dicoProperties)
				{
					if (oneDicoProperty != null) {
						String name = oneDicoProperty.getPropertyName();
						String value  = null;
						if(dico.isIPLMDictionaryClass() && (dico.isKindOf(ctx, "PLMEntity") || dico.isKindOf(ctx, "PLMInstance")) || dico.isIPLMDictionaryInterface())
						{
							value = oneDicoProperty.getPropertyValue();
						}
						else
						{
							if(name.startsWith("IPML."))
							{
								// Suppression du prefixe
								value = oneDicoProperty.getPropertyValue();
								name = name.substring(5);
							} 
						}
						if (value != null) {
							// Categoriser les valeurs via des constantes
							String value2 = null;
							for(String known: _property_values)
							{
								if (known != null && known.equals(value))
									value2 = known;
							}
							if(value2 == null)
								value2 = value;
							
							value = value2;							

							// Storage grows as needed: empty map, then a singleton map, then a
							// HashMap copy once a second entry arrives.
							if(kweType._properties.isEmpty())
							{
								kweType._properties = Collections.singletonMap(name, value);
							}
							else
							{
								if(kweType._properties.size() == 1)
									kweType._properties = new HashMap<String, String>(kweType._properties);
								
								kweType._properties.put(name, value);
							}
						}
					}
				}
			}
			// Calcul et memorisation du new objet
			if (System.getenv("CKE_ODT_PLMCLASS") == null) {
				((KweTypeForPLMNew)kweType).computeNewObjectMethod(ctx);
			}

			//
			// Mise a jour du package cloud correspondant
			// pour mettre a jour l'evaluator des attributs caches
			//
			if(KweCloudUtils.isExecutionControlPossible(ctx))
			{
				// Same cloud refresh as in getCompleteType, but keyed by the entity's package name
				// and matched against the requested type name.
				Map<String, IKweAttribute> kweAttributes = kweType.getAttributes(false);
				if(kweAttributes!=null)
				{
					List<KweAttributeWithAccessor> updateForAccessorList = kweAttributes.values().stream().filter(
						attr -> (attr instanceof KweAttributeWithAccessor) && !(  ((KweAttributeWithAccessor)attr).getAttributeAccess() instanceof KweNoneEvaluator) 
					).map(attr -> (KweAttributeWithAccessor)attr).collect(Collectors.toList());
					if (!updateForAccessorList.isEmpty())
					{
						List<KweCloudUtils.CloudProperties> propertiesList = KweCloudUtils.updatePackageForCloud(ctx, plmPackage);
						
						updateForAccessorList.stream().forEach(accessor-> {
							propertiesList.stream().filter(properties -> (properties.isAttribute() && properties.attribute().typename.equals(typeName) && properties.attribute().attrname.equals(accessor.getName()))).findFirst().ifPresent(properties->{
								KweDictionary.printDicoTrace(ctx, "Updating PLM attribute declaration: {}", properties);
								accessor.updateCloudDeclaration(properties.attribute().c);
							} );
						});
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure, including from the MQL call or dictionary access, yields null rather
			// than a partly built type.
			kweType = null;
		}
		finally
		{
			if(error)
			{
				try
				{
					KweDictionary.printDicoTrace(ctx, "Aborting my transaction for type: {}", typeName);
					ctx.abort();
				}
				catch (Exception e)
				{
				}
			}
		}
				
		return kweType;
	}

	/**
	 * Builds the attribute array of a PLM type, treating dictionary attributes and then volatiles
	 * as one index range. Returns null for a null entity, when nothing is kept, or after an
	 * exception, which is traced.
	 */
	static IKweAttribute[] completeKweTypeFromPLMClassWithAttributes(Context ctx, IKweType newKweType, Object dicoObject)
	{
		IPLMDictionaryPublicEntityItf dico = (IPLMDictionaryPublicEntityItf)dicoObject;
        
        if (dico == null) {
        	return null;
        }
		
		IKweAttribute[] attrsOfType = null;
        try
		{
			IPLMDictionaryPublicAttributeItf dicoAttribute;

			IKweDictionary dictionary = KweInterfacesServices.getKweDictionary();
			
			// Attributs du type pere generique,
			// utilises pour filtrer ceux du dictionnaire
			Map<String, IKweAttribute> hashAttributes = null;
	
			String typeName = newKweType.getName();
			
			// Requires a father type; when it is BusinessType or RelationType, its inherited
			// attributes are used to drop dictionary attributes of the same name.
			IKweType parent = newKweType.getFatherType();
			String parentName = parent.getName();
			// Utilise le type pere
			// si celui est generique 
			if(businessType.equals(parentName) || relationType.equals(parentName))
			{
				hashAttributes = parent.getAttributes(true);
			}
			
			List<IPLMDictionaryPublicAttributeItf> list_attributs = dico.getAttributes(ctx, false);
			List<IPLMDictionaryPublicVolatileItf> list_volatils = dico.getVolatiles(ctx, false);
			
			int count_a = list_attributs != null ? list_attributs.size() : 0;
			int count_v = list_volatils != null ? list_volatils.size() : 0;
			int count = count_a + count_v;
			
	        if(count > 0)
			{
				Map<String, IKweAttribute> newAttributes = new HashMap<String,IKweAttribute>(count);
				// Indices below count_a address attributes and the rest volatiles; with 3
				// attributes and 2 volatiles, index 4 reads volatile 1.
				for(int _attrId = 0; _attrId < count; _attrId++)
				{
					IKweAttribute kweAttribute = null;
					
					String attrName = null;
					String attrTypeName = null;
					IKweType attrType = null;
					
					// Delaration d'un "ou" exclusif en tuple
					// attribute ou volatile
					dicoAttribute = null;
					IPLMDictionaryPublicVolatileItf dicoVolatile = null;
					
					// Defaults apply to volatiles too: protected, with a default value and no
					// constant.
					boolean isAProtectedAttribute = true;
					String constValue = null;
					boolean hasDefaultValue = true;
					boolean attributeFiltered = false;
					if(_attrId < count_a)
					{
						dicoAttribute = list_attributs.get(_attrId);
						
						// Attribut deja porte par le type pere generique : ignore
						if(hashAttributes != null && dicoAttribute != null && hashAttributes.containsKey(dicoAttribute.getName()))
						{
							KweDictionary.printDicoTrace(ctx, "Attribut '{}.{}' filtre", typeName, dicoAttribute.getName());
							
							dicoAttribute = null;
							attributeFiltered = true;
						}
						
						if(dicoAttribute != null)
						{
							attrName = dicoAttribute.getName();
						
							attrTypeName = dicoAttribute.getPrimitive(ctx);
							hasDefaultValue = dicoAttribute.hasDefault(ctx);
							
							if(!hasDefaultValue)
								KweDictionary.printDicoTrace(ctx, "Attribut '{}.{}' pas de valeur par defaut", typeName, attrName);
							
							//
							// Attribut a valeurs autorisees : type en enumeration
							//
							try
							{
								// A non-empty RangeAsEnumAuthorizedValues property turns the
								// attribute into an Enumeration; the RangeAsEnumName read here
								// only feeds the trace.
								String property_name = dicoAttribute.getPropertyValue(ctx, "RangeAsEnumAuthorizedValues");
								if(property_name != null && !property_name.equals(""))
								{
									attrTypeName = "Enumeration";
									property_name = dicoAttribute.getPropertyValue(ctx, "RangeAsEnumName");
									KweDictionary.printDicoTrace(ctx, "Attribut '{}.{}' transforme en enum {}", typeName, attrName, property_name);
								}
							}
							catch (Exception e) { };

							//
							// Valeur par defaut explicite
							// ignoree si elle correspond a la valeur par defaut du type
							//
							try
							{
								String property_constValue = dicoAttribute.getDefaultValue(ctx);
								if(property_constValue != null)
								{
									// A default equal to the type's natural default (empty, false
									// for Boolean, 0 for Integer, 0.0 for Double) is dropped; any
									// other value becomes the explicit constant.
									if(property_constValue.equals("") || (property_constValue.equalsIgnoreCase("false") && attrTypeName.equals("Boolean")) || (property_constValue.equalsIgnoreCase("0") && attrTypeName.equals("Integer")) || (property_constValue.equalsIgnoreCase("0.0") && attrTypeName.equals("Double")) )
										property_constValue = null;
									else
										constValue = property_constValue;
								}
							}
							catch (Exception e) { };

							String property_dimension = null;
							//
							// Dimension addendum
							//
							try
							{
								property_dimension = dicoAttribute.getDimension(ctx);
				            
								if(property_dimension != null && !"".equals(property_dimension))
								{
									// A dimension that names a known type replaces the primitive
									// type name; an unknown one is traced and the primitive is
									// kept.
									if(dictionary.findType(ctx, property_dimension) != null) // Controle une fois de plus
										attrTypeName = property_dimension;
						            else
										KweDictionary.printDicoTrace(ctx, "Dimension inconnue pour l'attribut '{}.{}' : '{}'", typeName, attrName, property_dimension);
								}
							}
				            catch (Exception e) { };
														
							try
							{
								// Les protections 1, 2 et 8 rendent l'attribut non protege
		                    	int protection = dicoAttribute.getProtection2(ctx, dico);
		                    	// A failure to read the protection leaves the attribute protected.
		                    	if(1 == protection || 2 == protection || 8 == protection)
		                    		isAProtectedAttribute = false;
							}
							catch (Exception e) {
							}
						}
					}	
					else
					{
						dicoVolatile = list_volatils.get(_attrId-count_a);
						
						if(dicoVolatile != null)
						{
							// Dans ce cas de figure c'est un volatile
							// il n'est donc pas possible qu'il soit
							// shadowed
							attrName = dicoVolatile.getName();
							attrTypeName = dicoVolatile.getTypeName(ctx);
						
							//
							// Dimension addendum
							//
							String property_dimension = null;
							try
							{
								property_dimension = dicoVolatile.getDimension(ctx);
								if(property_dimension != null && !"".equals(property_dimension))
								{
									if(dictionary.findType(ctx, property_dimension) != null) // Controle une fois de plus
										attrTypeName = property_dimension;
						            else
						            	KweDictionary.printDicoTrace(ctx, "Dimension inconnue pour l'attribut '{}.{}' : '{}'", typeName, attrName, property_dimension);
								}
							}
					         catch (Exception e) { }
													
						}
					}
					
					boolean hasMultiValue = false;
					if(attrTypeName != null)
					{
						// Only dictionary attributes can be multi-valued; volatiles are never
						// treated as such.
						hasMultiValue = (dicoAttribute != null && dicoAttribute.isMultiValuated(ctx));
						// Les binaires ne sont pas supportes
						if(attrTypeName.equals("Binary"))
						{
							// Binary attributes are skipped entirely, without a trace.
							continue;
						}
						else if(attrTypeName.equals("String") || attrTypeName.equals("Boolean") || attrTypeName.equals("Integer") || attrTypeName.equals("Date"))
						{
							attrType = dictionary.findType(ctx, attrTypeName);
						}
						else if(attrTypeName.equals("Double"))
						{
							// Double -> Real
							attrType = dictionary.findType(ctx, "Real");
						}
						else if(attrTypeName.equals(typeName))
						{
							// Type recursif
							attrType = newKweType;
						}
						// Cas special pour les attributs tels que state
						else if(dicoAttribute != null && (attrTypeName.equals("Enumeration") || attrTypeName.equals("Enum")))
						{
							// The enum name comes from the entity, or else from RangeAsEnumName
							// with everything up to the first dot removed, so Pkg.Color gives
							// Color. The derived type is added between library start and end
							// notifications under the PLM pseudo-package, and when addType reports
							// a clash the type already registered under that name is used.
							List<String> authorizedValues = dicoAttribute.getAuthorizedValues(ctx);
							String enumName = dicoAttribute.getEnumName(ctx);
							if(enumName == null)
							{
								// Nom de l'enum via la propriete
								String property_name = dicoAttribute.getPropertyValue(ctx, "RangeAsEnumName");
								if(property_name != null)
								{
									final int point = property_name.indexOf('.');
									if(point >= 0)
										property_name = property_name.substring(point+1); 
									
									enumName = property_name;
								}
							}
							
							String[] array = new String[authorizedValues.size()];
							{
								int idx = 0;
								for(String authorizedValue : authorizedValues)
								{
									array[idx] = authorizedValue;
									idx++;
								}
							}
							attrType = new KweDerivedEnumereType(ctx, enumName, array);
							
							// Enregistrement du type
							// comme s'il etait charge
							// d'une library
							((KweDictionary)dictionary)._observableListener.loadLibraryStart(KweDictionary.plmTypesPseudoPackage);
							if(!((KweDictionary)dictionary).addType(ctx, attrType))
							{
								// Deja existant
								attrType  = dictionary.findType(ctx, enumName);
							}
							else
							{
								KweDictionary.printDicoTrace(ctx, "Type '{}' created from authorized values", enumName);
							}
							
							((KweDictionary)dictionary)._observableListener.loadLibraryEnd(KweDictionary.plmTypesPseudoPackage);
							
							// A multi-valued attribute is typed List, whatever its element type.
							if(hasMultiValue)
								attrType = dictionary.findType(ctx, "List");
						}

						if(hasMultiValue)
						{
							attrType = dictionary.findType(ctx, "List");
						}
						else if(attrType == null)
						{
							// Any other name, such as a dimension, is resolved directly in the
							// dictionary.
							attrType = dictionary.findType(ctx, attrTypeName);
						}
					}
					
					if(attrType == null)
					{
						// Unresolved types are traced unless the attribute was filtered out by the
						// father.
						if(!attributeFiltered)
							KweDictionary.printDicoTrace(ctx, "{}.{} : {} -> non supporte", typeName, attrName, attrTypeName);
					}
					// 1.2- Creation du champ
					else if (dicoAttribute != null)
					{
						// Remplir l'attribut existant
						IKweAttribute attrex = null;
						String attributOwnerName = dicoAttribute.getOwner(ctx);
						// An attribute matching a _basics row by name and resolved type name
						// reuses the shared attribute, which is created with the owner and
						// protection of the first entity that meets it.
						for(Object[] basic : _basics)
						{
							if(basic == null)
								continue;
							
							if(((String)basic[0]).equals(attrName) && ((String)basic[1]).equals(attrType.getName()))
							{
								// Attribut de base partage
								synchronized(_basics)
								{
									if(basic[2] == null)
										basic[2] = new KweAttributePLM(attributOwnerName, attrName, attrType, isAProtectedAttribute);
									
									attrex = (IKweAttribute)basic[2];
								}
								break;
							}
						}
						if(attrex != null)
						{
							kweAttribute = attrex;
						}
						else
						{
							// Otherwise the attribute class follows the default data: an explicit
							// constant, no default value at all, or a plain PLM attribute.
							if(constValue == null)
							{
								if(hasDefaultValue)
								{
									kweAttribute = new KweAttributePLM(attributOwnerName, attrName, attrType, isAProtectedAttribute);
								}
								else
								{
									kweAttribute = new KweAttributePLMNoDefaultValue(attributOwnerName, attrName, attrType, isAProtectedAttribute);
								}
							}
							else
							{
								kweAttribute = new KweAttributePLMExplicitDefaultValue(attributOwnerName, attrName, attrType, isAProtectedAttribute, constValue);
							}
						}
					}
					else if (dicoVolatile != null)
					{
						// 1.3- Creation du champ volatil
						String attribut_id = dico.getName()+"."+attrName;
	
						IKweAttributeAccess evaluator = null;
						try
						{
							String volatile_access = dicoVolatile.getPropertyValue(ctx, KweDictionary._PLM_ATTRIBUTE_ACCESSOR);
							if(volatile_access != null)
							{
								final ClassLoader currentClassLoader = KweType.class.getClassLoader(); 
								final Class<?> evaluatorClass = currentClassLoader.loadClass(volatile_access);
								evaluator = (IKweAttributeAccess) evaluatorClass.getDeclaredConstructor().newInstance();
							}
							else
							{
								// Pas d'accesseur declare
								evaluator = new KweNoneEvaluator();
							}
						}
						catch(Exception e)
						{
							evaluator = null;
						}
						if(evaluator != null)
						{
							kweAttribute = new KweAttributeWithAccessor(attrName, attrType, evaluator);
						}
						else
						{
							if(constValue == null)
							{
								kweAttribute = new KweAttributePLM(attribut_id, attrName, attrType, isAProtectedAttribute);
							}
							else
							{
								kweAttribute = new KweAttributePLMExplicitDefaultValue(attribut_id, attrName, attrType, isAProtectedAttribute, constValue);
							}
						}
					}

					if(kweAttribute != null)
					{
						// Keyed by name, so a later attribute or volatile with the same name
						// replaces an earlier one.
						newAttributes.put(kweAttribute.getName(), kweAttribute);
					}
				}
				
				if(newAttributes.size() > 0)
				{
					attrsOfType  = new IKweAttribute[newAttributes.size()];
					newAttributes.values().toArray(attrsOfType);
				}
			}
		}
		catch (Exception e)
		{
			KweDictionary.printDicoStackTrace(e);
		}
        return attrsOfType;
	}

	@Override
	public IKweType getFatherType()
	{
		return _fatherType;
	}

	@Override
	public String getName()
	{
		return _typeName;
	}

    @Override
    public Class<?> getJavaClass()
    {
		return _class;
    }

    @Override
    public String[] getAcceptedCasts()
    {
		return _accepted_casts;
    }

	@Override
	public Map<String, IKweAttribute> getAttributes(boolean inherited)
	{
		// A fresh map on each call, so callers may modify it; with inherited set, the father's map
		// is computed recursively and merged.
		Map<String, IKweAttribute> map = new HashMap<String, IKweAttribute>();
		for (IKweAttribute attribute : _attributes)
			map.put(attribute.getName(), attribute);
		if(inherited && _fatherType != null)
		{
			Map<String, IKweAttribute> parent_map = _fatherType.getAttributes(inherited);
			if(parent_map != null)
			{
				// Father attributes are added after local ones, and on a name clash the local
				// entry is kept.
				parent_map.forEach(map::putIfAbsent);
			}
		}
		return map;
	}

	@Override
	public Map<String, Set<IKweSignature>> getMethods(boolean inherited)
	{
		return getMethods(null, inherited);
	}

	/**
	 * On first call builds the local table from EKL_METHODS on _class, with the same row format
	 * and implementation lookup as completeKweFunctions; every method gets an implicit first
	 * argument this of this type. Later calls reuse the table.
	 */
	private Map<String, Set<IKweSignature>> getMethods(Object user, boolean inherited)
	{
		if(_methods == null)
		{
			_methods = new HashMap<String, Set<IKweSignature>>();
			///////////////////////////
			// Methodes
			//////////////////////////
			Object[][] methods = null;
			Object objectToFree = null;
			try
			{
				try
				{
					methods = (Object[][])_class.getDeclaredField("EKL_METHODS").get(null);
				}
				catch(Exception e)
				{
					// Non
					methods = null;
				}
				if(methods != null)
				{
					for(int j = 0, length = methods.length; j < length; j++)
					{
						Object[] m = methods[j];
						String impl_name = (String)m[0];
						String methode_name = (String)m[1];
						
						if (m.length>=5) {
							Object[] option = (Object[])m[4];
							KweDictionary.printDicoTrace(user, "*********************************");
							KweDictionary.printDicoTrace(user, "*        Option interdite !! ****");
							KweDictionary.printDicoTrace(user, "* : {}/{} *", _class, methode_name);
							KweDictionary.printDicoTrace(user, "* : {} *", option);
							KweDictionary.printDicoTrace(user, "*********************************");
						}
												
						Method method_findType = null;
						IKweSignatureMethod method_findInterface = null;
						try
						{
							method_findType = _class.getMethod(impl_name, IKweValue[].class);
						}
						catch(Exception e)
						{
							try
							{
								method_findInterface = (IKweSignatureMethod)Class.forName(impl_name).getDeclaredConstructor().newInstance();
							}
							catch(Throwable e1)
							{
								try
								{
									method_findInterface = (IKweSignatureMethod)Class.forName(_class.getName()+"$"+impl_name).getDeclaredConstructor().newInstance();
								}
								catch(Throwable t)
								{
									method_findInterface = null;
								}
							}
						}
						if(method_findType == null && method_findInterface == null)
						{
							KweDictionary.printDicoTrace(user, "Unable to find implementation method for method '{}.{}'", _typeName, methode_name);
						}
						else
						{
							boolean missing_types = false;
							Object[][] f_args = (Object[][])m[2];
							// Le this ajoute 1 element en plus
							IKweSignatureArg[] args = new IKweSignatureArg[1 + f_args.length];
							args[0] = new KweSignatureArg("this", "In", this);
							// premier argument obligatoire this
							//
							//(name, mode, type, reference) 
							//
							boolean isFound = false;
							int oldIndex = 0; 
							for(int k = 0; k < f_args.length; k++)
							{
								Object[] arg = f_args[k];
								args[k+1] = getSignatureArgFromDeclaration(user, /* this */ this, arg);
								if(args[k+1] == null)
								{
									missing_types = true;
									String arg_type_name = (String)arg[2];
									KweDictionary.printDicoTrace(user, "Unable to find type '{}' for method '{}.{}'", arg_type_name, _typeName, methode_name);
								}
								
								if (!isFound && (arg!=null && arg.length>=4) && (arg[3] instanceof String) && "OptionalArg".equals(arg[3])) {
									isFound=true;
									oldIndex=k+1;
								}
								
							}
							
							if(!missing_types)
							{
								String ret_name = (String)m[3];
								IKweType ret_type = null;
								objectToFree = null;
								if(ret_name.equals(_typeName))
								{
									ret_type = this;
								}
								else
								{
									ret_type = (KweInterfacesServices.getKweDictionary()).findType(user, ret_name);
								}
								if(ret_type != null)
								{
									objectToFree = null;
									// A matching Java method throws here; the catch below also
									// takes this RuntimeException, so the table keeps the methods
									// added before it.
									if(method_findType != null)
									{
										KweDictionary.printDicoTrace(user, "KweSignature pb in {}.{}", getName(), methode_name);
										throw new RuntimeException("Kwesignature pb");
									}
									KweSignature fct = new KweSignature(methode_name, args, ret_type, method_findInterface);
									fct.setRankOfOptionalArguments(oldIndex);
									addMethodInternal(fct);
								}
								else
								{
									KweDictionary.printDicoTrace(user, "Unable to find return type '{}' for method '{}.{}'", ret_name, _typeName, methode_name);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Format errors, such as a row with the wrong element types, are traced and leave
				// whatever methods were added so far.
				KweDictionary.printDicoTrace(user, "Erreur de format pour une methode dans la classe {}", _class.getName());
				KweDictionary.printDicoStackTrace(e);
			}
			
			// An empty table becomes the shared immutable empty map, which addMethodInternal
			// replaces rather than writes into.
			if(_methods.size() == 0)
				_methods = Collections.emptyMap();
		}
		
		Object objectToFree = null;
		Iterator<Map.Entry<String,Set<IKweSignature>>> iterator = _methods.entrySet().iterator();
		Map<String, Set<IKweSignature>> ret;
		// Without inheritance, or without a father, a read-only view of the local table is
		// returned. Otherwise a new map with copied sets merges the father's signatures by name,
		// so overloads from both levels appear together, and duplicates are removed only by set
		// equality.
		if(!inherited || _fatherType == null)
		{
			ret = Collections.unmodifiableMap(_methods);
		}
		else
		{
			ret = new HashMap<String, Set<IKweSignature>>();
			while(iterator.hasNext())
			{
				Map.Entry<String,Set<IKweSignature>> e = iterator.next();
				ret.put(e.getKey(), new HashSet<IKweSignature>());
				ret.get(e.getKey()).addAll(e.getValue());
			}
			if(inherited)
			{
				Map<String, Set<IKweSignature>> parent_map = _fatherType.getMethods(inherited);
				if(parent_map != null)
				{
					for(Map.Entry<String, Set<IKweSignature>> e : parent_map.entrySet())
					{
						if(!ret.containsKey(e.getKey()))
							ret.put(e.getKey(), new HashSet<IKweSignature>());
						ret.get(e.getKey()).addAll(e.getValue());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Rejects a signature whose toString equals one already stored under the same name and returns
	 * false. Otherwise it stores a new set for that name, switching the table between singleton
	 * and HashMap forms, and notifies the dictionary listener only on success.
	 */
	private boolean addMethodInternal(IKweSignature fct)
	{
		Object objectToFree = null;
		
		if(_methods.containsKey(fct.getName()))
		{
			// surcharge ou override
			Set<IKweSignature> methodsFromKweType = _methods.get(fct.getName());
			String strespr = fct.toString();
			for(IKweSignature fc : methodsFromKweType)
			{
				if(fc.toString().equals(strespr))
				{
					return false;
				}
			}
			Set<IKweSignature> tmp = new HashSet<>(methodsFromKweType);
			tmp.add(fct);
			if(_methods.size() == 1){
				_methods = Collections.singletonMap(fct.getName(), tmp);
			} else {
				_methods.put(fct.getName(), tmp);
			}
		}
		else
		{
			Set<IKweSignature> tmp = Collections.singleton(fct);
			if(_methods.size() == 0){
				_methods = Collections.singletonMap(fct.getName(), tmp);
			} else {
				if (_methods.size() == 1 ){
					_methods = new HashMap<String, Set<IKweSignature>>(_methods);
				}
				_methods.put(fct.getName(), tmp);
			}
		}
		 ((KweDictionary) KweInterfacesServices.getKweDictionary())._observableListener.methodAdded(this, fct);
		return true;
	}
	
	@Override
	public boolean addMethod(IKweSignature fct)
	{
		// addMethodInternal needs a non-null table and getMethods builds one only while it is
		// null, so the declared methods must be loaded first.
		if(_methods == null)
			// initialiser via le getter
			getMethods(false /* inherited */);
			
		return addMethodInternal(fct);
	}

	@Override
	public boolean isExtension() {
		return _isExtension;
	}
	
	/**
	 * Null when no properties were read; otherwise a read-only view of them.
	 */
	public Map<String, String> getProperties() {
		if(_properties!=null)
			return Collections.unmodifiableMap(_properties);
		return null;		
	}

	@Override
	public IKweValue findPropertyByName(Object userParam, String propertyName) {
		// A local property wins and is wrapped as a string value; otherwise the lookup recurses
		// into the father only when it is a KweType, and null means not found.
		IKweValue result = null;
		String vkp = null;
		if ((_properties!=null) && _properties.containsKey(propertyName)) {
			vkp = _properties.get(propertyName);
			result = KweInterfacesServices.getKweValueFactory().createString(userParam, vkp);			
		}else if (_fatherType instanceof KweType){
			result = ((KweType) _fatherType).findPropertyByName(userParam,propertyName);
		} 
		
		
		return result;
	}

}
