/*
 * Keeps one process-wide dictionary of knowledge types, functions, constants, units and
 * magnitudes, split into per-tenant stores held in a concurrent map. Each public method wraps its
 * work in a tenant action. getOrCreateKweTenant runs that action against the tenant named by the
 * Context, pinned in a thread-local for the call, or against the default tenant when there is no
 * Context. Tenants fill themselves lazily: checkInit loads the library named Standard, and init,
 * reached through KweStandardPackage, registers the built-in content. Additions go out through one
 * fan-out listener, tenants are dropped on update events, and the file also holds built-in
 * function bodies and type-name listing helpers.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPackageItf;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweAddLibraryAbstract;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInstanciationContext;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateEvent;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateListener;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdater;
import com.lanvebex.vplmpolicy.chooser.DefaultConditionedObject;
import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;
import com.lanvebex.vplmsecurity.PLMSecurityToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KweDictionary
	implements IKweDictionary,KweDictionaryMBean {
	
	/**
	 * Environment flags are read once when the class loads, so changing the variable later has no
	 * effect; only the variable's presence counts, not its value.
	 */
	static final boolean disable_NLS_for_ODT = System.getenv("CKE_DISABLE_NLS_FOR_TEST") != null;
	static final boolean light_types = System.getenv("CKE_LIGHT_TYPES") != null;
	/**
	 * Pseudo-type placed as the last declared argument of variadic signatures such as Trace,
	 * TextFormat and new. init also puts it into each tenant's type map under its own name before
	 * anything else, which makes the map non-empty and keeps init from running twice.
	 */
	static final IKweType VAR_ARGS = new KweType("...", null, null);

	/**
	 * Name used to bracket PLM types in loadLibraryStart/loadLibraryEnd events:
	 * findTypeWithBuilder opens this name, then this name plus "." plus the type's package, and
	 * closes them in reverse order.
	 */
	public static final String plmTypesPseudoPackage = "__PLMTypes__";

	private static final boolean nullctx_trace = System.getenv("CKE_NULLCTX") != null;

	/**
	 * Matches the pseudo package itself or any dotted child of it. "__PLMTypes__.Foo" gives true,
	 * while "__PLMTypes__Foo" gives false because the dot separator is required; null gives false.
	 */
	public static boolean isAPLMPackage(String packageName) {
		if (packageName == null) {
			return false;
		}
		return plmTypesPseudoPackage.equals(packageName)
				|| packageName.startsWith(plmTypesPseudoPackage + ".");
	}

	static final String _PLM_ATTRIBUTE_ACCESSOR = "ServerAccessor";

	/**
	 * Registered observers, created on the first addListener and reset to null when the last one
	 * is removed, so each fan-out in _observableListener checks for null before iterating.
	 */
	private List<IKweDictionaryListener> _listeners = null;

	/**
	 * The singleton instance; the constructor is private, so every caller reaches the dictionary
	 * through this field, and the static block below may register it as an MBean.
	 */
	private static KweDictionary _dico = new KweDictionary();
	/**
	 * When set, init reads units and magnitudes from the database for each tenant instead of
	 * parsing the bundled .dim resource files once per process.
	 */
	private static boolean ActiveDBRead = (System.getenv("ActivateDB_DimensionRead") != null);

	static {
		// Enregistrement du MBean si demande (variable d'environnement ou fichier marqueur)
		try {
			// Registration happens when the KweCache variable exists or when the marker resource
			// is on the classpath; either one is enough.
			boolean registerMBean = System.getenv("KweCache") != null;
			if (!registerMBean) {
				registerMBean = KweDictionary.class.getResource("/resources/knowledge/MBean.txt") != null;
			}
			if (registerMBean) {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName name = new ObjectName("com.lanvebex.knowledge_impls:type=KweDictionaryMBean,name=KweDictionary");
				// The name is fixed, so a second registration in the same MBean server throws
				// InstanceAlreadyExistsException. The catch below only prints it, so class loading
				// still succeeds.
				mbs.registerMBean(_dico, name);
			}
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException e) {
			e.printStackTrace();
		}
	}
	
	//appel TaskListener - KweTenantupdateListener
	private boolean _is_task_registered = false;
	
	
	//Listener standard (une fois pour tous !)
	//Ces listeners vont aller deleguer aux listeners "geres"
	IKweDictionaryListener _observableListener = new IKweDictionaryListener () {

		@Override
		public void constantAdded(String aCteName, IKweValue aCteValue) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.constantAdded(aCteName, aCteValue);
				}			
			}
			// The thread-local collector is non-null only while loadLibrary runs a library
			// implementation class for a user data where execution control is possible.
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.constantAdded(aCteName, aCteValue);
			}
		}

		@Override
		public void methodAdded(IKweType aType, IKweSignature aSign) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.methodAdded(aType, aSign);
				}			
			}
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.methodAdded(aType, aSign);
			}
		}

		@Override
		public void functionAdded(IKweSignature aSign) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.functionAdded(aSign);
				}			
			}
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.functionAdded(aSign);
			}
		}

		@Override
		public void loadLibraryEnd(String aLibName) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.loadLibraryEnd(aLibName);
				}			
			}
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.loadLibraryEnd(aLibName);
			}
		}

		@Override
		public void loadLibraryStart(String aLibName) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.loadLibraryStart(aLibName);
				}			
			}
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.loadLibraryStart(aLibName);
			}
		}

		@Override
		public void typeAdded(IKweType aType) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.typeAdded(aType);
				}			
			}
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.typeAdded(aType);
			}
		}

		@Override
		public void tenantUpdate(String pid) {
			if (_listeners != null) {
				for (IKweDictionaryListener iKweDictionaryObserver : _listeners) {
					iKweDictionaryObserver.tenantUpdate(pid);
				}			
			}
			KweCloudUtils.ForCloudDeclarationUpdate fcdu = thCloudListener.get();
			if (fcdu != null) {
				fcdu.tenantUpdate(pid);
			}
		}
	};
	/**
	 * Per-thread collector of declarations added while a library loads. Only the loadLibrary call
	 * that created it clears it, so nested library loads on the same thread feed the outer call's
	 * collector.
	 */
	static private final ThreadLocal<KweCloudUtils.ForCloudDeclarationUpdate> thCloudListener = new ThreadLocal<>();

	/**
	 * Process-wide caches of parsed unit and magnitude specs. The first tenant that parses the
	 * resource files stores its result here, and later tenants reuse the same list and map instead
	 * of re-reading the files.
	 */
	List<KweUnit> _immutableUnits = new ArrayList<>();
	Map<String, KweMagnitudeReader.MagnitudeSpec> _immutableMags = new HashMap<>();

	private KweDictionary() {
		super();
	}

	/**
	 * Tenant id to tenant store. getOrCreateKweTenant adds entries with putIfAbsent, and
	 * removeTenant removes them; local override tenants and tenant0 are never stored here.
	 */
	private ConcurrentMap<String, KweTenant> _tenants = new ConcurrentHashMap<>();
	/**
	 * Default tenant used when no tenant id can be taken from the user data; types it adds are
	 * copied into every tenant present in _tenants at that moment.
	 */
	private KweTenant _tenant0 = new KweTenant("");

	/**
	 * Sequence used only to tag registered tenants in traces; a tenant gets its index after it
	 * wins the putIfAbsent race.
	 */
	static private AtomicInteger _tenant_seed = new AtomicInteger(0);

	/**
	 * Tenant active on the current thread during an action, so nested dictionary calls for the
	 * same tenant id reuse it without another map lookup.
	 */
	private final ThreadLocal<KweTenant> threadTenant = new ThreadLocal<>();
  
  /**
* Listener abstrait
*/ 
	public interface IKweDictionaryListener {
		void typeAdded(IKweType aType);
		void methodAdded(IKweType aType, IKweSignature aSign);
		void functionAdded(IKweSignature aSign);
		void constantAdded(String aCteName, IKweValue aCteValue);
		void loadLibraryStart(String aLibName);
		void loadLibraryEnd(String aLibName);
		void tenantUpdate(String pid);
	};

	/**
	 * Persistance des types PLM basee sur le dictionnaire public
	 */
	public static class KweTypePersistencyPLMPublicDico extends KweType.KwePLMTypePersistency {
		@Override
		public KweUtils.Tuple.Triple<String, IKweType, Object> getTypeWithoutAttributes(Context iContext, String iTypeName)
				throws Exception {
			// The entity comes from the class, interface or relation-class lookups, tried in that
			// order, and may be null when none matches.
			IPLMDictionaryPublicEntityItf entity = getPublicEntityFromKweTypename(iContext, iTypeName);
			IKweType type = KweType.createKweTypeFromPLMClassWithoutAttributes(iContext, iTypeName, entity);
			// The package name is read only when a type was built; otherwise an empty package is
			// returned with a null type.
			return KweUtils.Tuple.make(type != null ? entity.getPackageName(iContext) : "", type, entity);
		}

		@Override
		public IKweAttribute[] completeTypeWithAttributes(Context iContext, IKweType iType, Object iEntity) throws Exception {
			// Second phase: receives the entity object returned by getTypeWithoutAttributes as
			// iEntity and adds its attributes to the type.
			return KweType.completeKweTypeFromPLMClassWithAttributes(iContext, iType, iEntity);
		}
	}

	/**
	 * Contenu du dictionnaire pour un tenant
	 */
	static class KweTenant implements IKweDictionary {
		private final String _tenant_id;
		private final boolean _is_tenant0;
		/**
		 * Zero until getOrCreateKweTenant assigns the next seed value; only traces use it.
		 */
		private int _tenant_index;
		/**
		 * A thread holding the write lock may also take the read lock, which addFunction relies on
		 * when it calls findFunction.
		 */
		private ReadWriteLock _rwLock = new ReentrantReadWriteLock();
		// 0 : en cours de chargement, 1 : charge
		private ConcurrentMap<String, Integer> _loaded_libraries = new ConcurrentHashMap<>();
		/**
		 * Keys are upper-cased names, so "Part" and "PART" share one entry; the first type stored
		 * under a key wins.
		 */
		private ConcurrentMap<String, IKweType> _types = new ConcurrentHashMap<>();
		/**
		 * Recent misses are kept as upper-cased names, at most ten. When an eleventh is added the
		 * oldest is dropped. A name may appear twice when a builder lookup fails again, since
		 * builder lookups bypass this list.
		 */
		private static int max_unknown_typenames = 10;
		private List<String> _unknown_typenames = new ArrayList<>(max_unknown_typenames);
		/**
		 * Function name (case-sensitive) to overload list. List order matters because findFunction
		 * returns the first compatible signature, and addFunction inserts more specific overloads
		 * ahead of the ones they overlap.
		 */
		private Map<String, List<IKweSignature>> _functions = new HashMap<>();
		private ConcurrentMap<String, IKweValue> _constants = new ConcurrentHashMap<>();
		/**
		 * Kept sorted by lower-cased name, so findUnit and findMagnitude can binary-search them
		 * with the same comparator; both stay empty until init installs them.
		 */
		private IKweUnit[] _units = new IKweUnit[0];
		private IKweMagnitude[] _magnitudes = new IKweMagnitude[0];
		/**
		 * Null for tenant0 and for regular tenants; set only on temporary tenants created for a
		 * local override, where findTypeWithBuilder asks it to build unknown types.
		 */
		private final KweTenantTypeBuilder _typeBuilder;

		/**
		 * Constructor for the default tenant; only this one sets _is_tenant0, which enables type
		 * propagation to the other tenants.
		 */
		public KweTenant(String aTenantId) {
			_tenant_id = aTenantId;
			_is_tenant0 = true;
			_typeBuilder = null;
		}

		public KweTenant(String aTenantId, KweTenant aTenant0) {
			this(aTenantId, aTenant0, null);
		}

		/**
		 * Builds a non-default tenant; only the id and the optional builder are kept.
		 */
		public KweTenant(String aTenantId, KweTenant aTenant0, KweTenantTypeBuilder aBuilder) {
			_tenant_id = aTenantId;
			_is_tenant0 = false;
			_typeBuilder = aBuilder;
		}

		public String getId() {
			return _tenant_id;
		}

		/**
		 * Every lookup passes through here. The first call loads "Standard" while holding the
		 * write lock; once that name is in _loaded_libraries, later calls only take and release
		 * the lock.
		 */
		private void checkInit(Object iUserData) {
			_rwLock.writeLock().lock();
			try {
				loadLibrary(iUserData, "Standard", false);
			} finally {
				_rwLock.writeLock().unlock();
			}
		}

		/**
		 * Runs only on an empty type map, and VAR_ARGS is stored first. Re-entrant calls reached
		 * through checkInit, addTypesToBuild or findType during initialisation therefore see a
		 * non-empty map and return at once.
		 */
		private void init(Object iUserData) {
			if (_types.size() == 0) {
				printDicoTrace(iUserData, "********** Initialisation d'un tenant du dico Knowledge *************");
				//Il a fallu definir des objets gerant les types "primitifs"
				// est ce vraiment necessaire ? a voir dans le temps...
				_types.put(VAR_ARGS.getName(), VAR_ARGS);
				// Primitive types are registered first because the constants and standard
				// signatures below look up Boolean, String, Integer, Real and the other base types
				// by name.
				addTypesToBuild(iUserData, new Class[]{
						KweObjectType.class, KweVoidType.class, KweUndefinedType.class, KweLiteralType.class,
						KweRealType.class, KweMagnitudeType.class,
						KweIntegerType.class, KweStringType.class, KweEnumereType.class, 
						KweBooleanType.class});
				
		
	            // The NULL, TRUE, FALSE, E and PI values are static, so the first tenant to
	            // initialise creates them once for the whole process. The getType calls resolve
	            // their types right away, and that resolution goes back through findType and the
	            // tenant machinery.
	            synchronized (_dico) {	// necessite la creation de null (et true, false, ...)
	            		//  et par voie de consequence sollicite l acces au type (findType => update tenant) qui a lieu apres
		            if (KweUndefinedType.EKL_NULL == null) {
		    			KweUndefinedType.EKL_NULL = new KweUndefinedType(iUserData);
		    			// ces objets "caches" doivent etre initialises... uniquement au 1er appel								
		    			KweBooleanType.EKL_TRUE = new KweBooleanType(iUserData, true);
		    			KweBooleanType.EKL_FALSE = new KweBooleanType(iUserData, false);				
		    			KweRealType.E = new KweRealType(iUserData, Math.E);
		    			KweRealType.PI = new KweRealType(iUserData, Math.PI);
		    			// force l'ouverture du type...
		    			KweUndefinedType.EKL_NULL.getType();
						KweBooleanType.EKL_TRUE.getType();
						KweBooleanType.EKL_FALSE.getType();
						KweRealType.E.getType();
						KweRealType.PI.getType();
		            }
	            }
	            
				// Each tenant registers its own constants pointing to the shared static values;
				// addConstant ignores a name already present.
				addConstant("NULL", KweUndefinedType.EKL_NULL);
				addConstant("TRUE", KweBooleanType.EKL_TRUE);
				addConstant("FALSE", KweBooleanType.EKL_FALSE);
				addConstant("PI", KweRealType.PI);
				addConstant("E", KweRealType.E);
				
				IKweType Boolean_type = findType(iUserData, "Boolean");		
				//Quelques fonctions "standards"
				IKweType t0 = null;
				t0 = findType(iUserData, "String");
				IKweType tint = findType(iUserData, "Integer");
				IKweType treal = findType(iUserData, "Real");
				// The implementation is instantiated by class name. If that fails,
				// getSignatureMethodFromName returns null and the signature is still registered,
				// with a null method.
				addFunction(iUserData,
						new KweSignature("ToString",
								new IKweSignatureArg[] { 
										new KweSignatureArg("r1", "In", treal) }
								, t0, getSignatureMethodFromName(KweSignatureMethod_ToString.class.getName())));
				addFunction(iUserData,
						new KweSignature("int",
								new IKweSignatureArg[] { 
										new KweSignatureArg("r1", "In", treal) }
								, tint, getSignatureMethodFromName(KweSignatureMethod_real2int.class.getName())));
		
				// String manipulation functions			
				IKweType t2 = findType(iUserData, "VoidType");
				IKweType t3 = findType(iUserData, "Literal");
				
				// Trace takes a level and a format, then any number of further values;
				// findFunction compares each value past the third argument with the Literal type
				// of "obj".
				addFunction(iUserData,
						new KweSignature("Trace",
								new IKweSignatureArg[] { 
										new KweSignatureArg("level", "In", tint),
										new KweSignatureArg("format", "In", t0),
										new KweSignatureArg("obj", "In", t3),
										new KweSignatureArg("..", "In", VAR_ARGS)}
								, t2, getSignatureMethodFromName(KweSignatureMethod_Trace.class.getName())));
				
				addFunction(iUserData,
						new KweSignature("TextFormat",
								new IKweSignatureArg[] { 
										new KweSignatureArg("format", "In", t0),
										new KweSignatureArg("obj", "In", t3),
										new KweSignatureArg("..", "In", VAR_ARGS) }
								, t0, getSignatureMethodFromName(KweSignatureMethod_TextFormat.class.getName())));
				
				// NLS Functions
				addFunction(iUserData,
						new KweSignature("BuildMessageNLS",
								new IKweSignatureArg[] { 
										new KweSignatureArg("catalog", "In", t0),
										new KweSignatureArg("key", "In", t0),
										new KweSignatureArg("obj", "In", t3),
										new KweSignatureArg("..", "In", VAR_ARGS)}
								, t0, getSignatureMethodFromName(KweSignatureMethod_BuildMessageNLS.class.getName())));
				
				// Units and magnitudes come either from the bundled .dim resources or from the
				// database; the resulting arrays are installed further down, only if both are
				// still empty.
				URL dimensionFileURL = null;
				List<KweUnit> tabUnits= null;
				Map<String, KweMagnitudeReader.MagnitudeSpec> mapMag = null;
				final String metadatafolder = "/vplm/metadata/"	;
				final String metadatasuffix = ".dim";
				if (! ActiveDBRead) {
					// 2 fichiers distincts : CATCkeUnits.dim et CATCkeMagnitudes.dim
					if (_units.length == 0 ) {
						//lecture
						String xmlfname = "CATCkeUnits" + metadatasuffix;
						// The shared process cache is checked first. Only when it is empty are the
						// resource files read; otherwise this tenant reuses the list parsed by an
						// earlier tenant.
						tabUnits = _dico._immutableUnits;
						if (tabUnits.size() == 0) {
							dimensionFileURL = getClass().getResource(metadatafolder+xmlfname);
							if (isDicoTraceActive()) {
								printDicoTrace(iUserData, dimensionFileURL==null? "Units file NOT found" : "Units file = " + dimensionFileURL);
							}
							if (dimensionFileURL != null) {
								// Reads CATCkeUnits.dim file to create units
								try {
									// On a missing file or a parse exception, tabUnits stays the
									// empty cached list. Sorting still works, and the next tenant
									// to initialise retries the parse.
									tabUnits = KweUnitReader.read(this, dimensionFileURL);
								} catch (Exception e) {
									printDicoStackTrace(e);
								}
							}
							// Sorting by lower-cased name matches the comparator that findUnit
							// uses for its binary search; "Meter" sorts before "mm" because
							// "meter" is less than "mm".
							Collections.sort(tabUnits, new Comparator<KweUnit>() {
								public int compare(KweUnit t1, KweUnit t2) {
									String s1 = t1.getName().toLowerCase();
									String s2 = t2.getName().toLowerCase();
									return s1.compareTo(s2);
								}
							});
							_dico._immutableUnits = tabUnits;
							tabUnits = _dico._immutableUnits;
						} else {
							printDicoTrace(iUserData, "Units file already parsed");
						}
					} 
					// Magnitudes are parsed against tabUnits; when this tenant already had units,
					// tabUnits was never assigned and stays null here.
					if (_magnitudes.length == 0) {
						//lecture
						String xmlfname = "CATCkeMagnitudes" + metadatasuffix;
						mapMag = _dico._immutableMags;
						if (mapMag.size() == 0) {
							dimensionFileURL = getClass().getResource(metadatafolder+xmlfname);
							if (isDicoTraceActive()) {
								printDicoTrace(iUserData, dimensionFileURL==null? "Magnitudes file NOT found" : "Magnitudes file = " + dimensionFileURL);
							}
							if (dimensionFileURL != null) {
								// Reads all CATCkeMagnitudes.dim file
								try {
									// A failure leaves mapMag as the empty cached map, so the next
									// tenant tries again.
									mapMag = KweMagnitudeReader.read(dimensionFileURL, tabUnits);
								} catch (Exception e) {
									printDicoStackTrace(e);
								}
							}					
							_dico._immutableMags = mapMag;
							mapMag = _dico._immutableMags;
						} else {
							printDicoTrace(iUserData, "Magnitudes file already parsed");
						}
					}
				} else {
					// The database path has no process cache: each tenant that initialises reads
					// again.
					KweDimensionReader.Result result = null;
					if (_units.length == 0) {// Read & Export
						//lecture
						result = KweDimensionReader.DB_Read(this,iUserData);
						// A null result yields null units, and the install step below then leaves
						// _units empty.
						tabUnits = (result!=null ? result.unitsList() : null);
						if (isDicoTraceActive()) {
							printDicoTrace(iUserData, tabUnits==null? "Units NOT found in database" : "Units read from database");
						}
						// Put units in tabUnits
						if (tabUnits != null) Collections.sort(tabUnits, new Comparator<KweUnit>() {
							public int compare(KweUnit t1, KweUnit t2) {
								String s1 = t1.getName().toLowerCase();
								String s2 = t2.getName().toLowerCase();
								return s1.compareTo(s2);
							}
						});		
					}
					if (_magnitudes.length == 0) { // Read & Export
						// Creates all KweMagnitudes based on a single KweUnit MKS
						mapMag = result != null ? KweDimensionReader.AddMagnitudes(iUserData, result) : null;
						if (isDicoTraceActive()) {
							printDicoTrace(iUserData, mapMag==null? "Magnitudes NOT found in database" : "Magnitudes read from database");
						}
					}
				}
				// Units and magnitudes are installed together, and only when neither array has
				// been set yet.
				if (_units.length == 0 && _magnitudes.length == 0) {
					if (tabUnits != null) {
						// The array preserves the sorted order of the list, which binary search
						// requires.
						IKweUnit[] units = new IKweUnit[tabUnits.size()];
						for (int i = 0; i < tabUnits.size(); i++) {
							units[i] = tabUnits.get(i);
						}
						_units = units;
					}
					
					if (mapMag != null) {
						IKweMagnitude[] magnitudes = new IKweMagnitude[mapMag.size()];
						int nmag = 0;
						// Specs are copied and sorted by lower-cased name. Each one is wrapped as
						// a derived magnitude type and also registered as a type, so magnitudes
						// can be found through findType as well as through findMagnitude.
						List<KweMagnitudeReader.MagnitudeSpec> lsrt = new ArrayList<>(mapMag.values());
						
						Collections.sort(lsrt, new Comparator<KweMagnitudeReader.MagnitudeSpec>() {
							public int compare(KweMagnitudeReader.MagnitudeSpec m1, KweMagnitudeReader.MagnitudeSpec m2) {
								String s1 = m1.getName().toLowerCase();
								String s2 = m2.getName().toLowerCase();
								return s1.compareTo(s2);
							}
						});
						for (KweMagnitudeReader.MagnitudeSpec magSpec: lsrt) {
							KweDerivedMagnitudeType mag = new KweDerivedMagnitudeType(this, magSpec);
							magnitudes[nmag++] = mag;
							addType(mag);
						}
						_magnitudes = magnitudes;
					}
				}
				//End of magnitude part
				addTypesToBuild(iUserData, new Class<?>[]{
						KweRealType.KweRealType_FctsWithAngle.class, 
						KweDateType.class, KweFeatureType.class, KweListType.class, 
						KweNLSMessage.class, KweMacrosType.class,KweMacrosType_ObjectMap.class, KweRuleContext.class,
						KwePositioned3DObject.class, KweTypeType.class,KweVolatileInstance.class,
						KweDatabaseObjectType.class});
				// Date was registered in the second type batch just above; looking it up before
				// that batch would have returned null.
				IKweType tDate = findType(iUserData, "Date");
				{
					
					// Date String functions
					IKweSignature sign = new KweSignature("DateFormat",
							new IKweSignatureArg[] { 
									new KweSignatureArg("format", "In", t0),
									new KweSignatureArg("date","In",tDate)}
					, t0, getSignatureMethodFromName(KweSignatureMethod_DateFormat.class.getName()));
					// With optional arguments starting at rank 2, findFunction accepts one or two
					// arguments: DateFormat(format) and DateFormat(format, date) match, while a
					// call with no arguments does not.
					sign.setRankOfOptionalArguments(2);
					addFunction(iUserData, sign);
					
					
					// BuildDate functions
					addFunction(iUserData,
							new KweSignature("BuildDate",
									new IKweSignatureArg[] { }
					, tDate, getSignatureMethodFromName(KweSignatureMethod_BuildDate.class.getName())));
					
					addFunction(iUserData,
							new KweSignature("BuildDate",
									new IKweSignatureArg[] { 
											new KweSignatureArg("year", "In", tint),
											new KweSignatureArg("month","In",tint),
											new KweSignatureArg("day","In",tint)}
					, tDate, getSignatureMethodFromName(KweSignatureMethod_BuildDate.class.getName())));
					
					addFunction(iUserData,
							new KweSignature("BuildDate",
									new IKweSignatureArg[] { 
											new KweSignatureArg("year", "In", tint),
											new KweSignatureArg("month","In",tint),
											new KweSignatureArg("day","In",tint),
											new KweSignatureArg("hour", "In", tint),
											new KweSignatureArg("minute","In",tint),
											new KweSignatureArg("second","In",tint)}
					, tDate, getSignatureMethodFromName(KweSignatureMethod_BuildDate.class.getName())));
					
					// The timezone overloads take 1, 4 or 7 arguments, with the timezone string
					// always first.
					addFunction(iUserData,
							new KweSignature("BuildDate",
									new IKweSignatureArg[] { 
											new KweSignatureArg("timezone", "In", t0)}
					, tDate, getSignatureMethodFromName(KweSignatureMethod_BuildDateWithTimeZone.class.getName())));
					
					addFunction(iUserData,
							new KweSignature("BuildDate",
									new IKweSignatureArg[] { 
											new KweSignatureArg("timezone", "In", t0),
											new KweSignatureArg("year", "In", tint),
											new KweSignatureArg("month","In",tint),
											new KweSignatureArg("day","In",tint)}
					, tDate, getSignatureMethodFromName(KweSignatureMethod_BuildDateWithTimeZone.class.getName())));
					
					addFunction(iUserData,
							new KweSignature("BuildDate",
									new IKweSignatureArg[] { 
											new KweSignatureArg("timezone", "In", t0),
											new KweSignatureArg("year", "In", tint),
											new KweSignatureArg("month","In",tint),
											new KweSignatureArg("day","In",tint),
											new KweSignatureArg("hour", "In", tint),
											new KweSignatureArg("minute","In",tint),
											new KweSignatureArg("second","In",tint)}
					, tDate, getSignatureMethodFromName(KweSignatureMethod_BuildDateWithTimeZone.class.getName())));
				}
				
				IKweType tNLSMessage = findType(iUserData, "NLSMessage");		
				// BuildKweMessageNLS and BuildDeferredMessageNLS share one implementation and both
				// return an NLSMessage value.
				addFunction(iUserData, new KweSignature("BuildKweMessageNLS",
						new IKweSignatureArg[] {
								new KweSignatureArg("catalog", "In", t0),
								new KweSignatureArg("key","In", t0),
								new KweSignatureArg("arg", "In", t3),
								new KweSignatureArg("...", "In", VAR_ARGS) }
						, tNLSMessage,
						getSignatureMethodFromName(KweSignatureMethod_BuildDeferredMessageNLS.class.getName())));
	
				addFunction(iUserData, new KweSignature("BuildDeferredMessageNLS",
						new IKweSignatureArg[] {
								new KweSignatureArg("catalog", "In", t0),
								new KweSignatureArg("key","In", t0),
								new KweSignatureArg("arg", "In", t3),
								new KweSignatureArg("..", "In", VAR_ARGS) }
						, tNLSMessage,
						getSignatureMethodFromName(KweSignatureMethod_BuildDeferredMessageNLS.class.getName())));
				// Dynamic instance creation
				IKweType tobjt = findType(iUserData, "ObjectType");
				IKweType tUndefinedType = findType(iUserData, "UndefinedType");
				// "new" declares UndefinedType as its result, since the concrete type is known
				// only from the type name passed when it runs.
				addFunction(iUserData,
						new KweSignature("new",
								new IKweSignatureArg[] { 
										new KweSignatureArg("type", "In", t0),
										new KweSignatureArg("name","In",t0),
										new KweSignatureArg("father", "In", tobjt),
										new KweSignatureArg("freeArguments", "In", tobjt),
										new KweSignatureArg("..", "In", VAR_ARGS) }, tUndefinedType,
								getSignatureMethodFromName(KweSignatureMethod_new.class.getName())));
		
				addFunction(iUserData, new KweSignature("Report",
						new IKweSignatureArg[] { 
								new KweSignatureArg("severity", "In", t0),
								new KweSignatureArg("summary", "In", t0),
								new KweSignatureArg("message", "In", t0),
								new KweSignatureArg("argument", "In", tobjt),
								new KweSignatureArg("..", "In", VAR_ARGS) }, t2,
						getSignatureMethodFromName(KweSignatureMethod_Report.class.getName())));
				
		
				IKweType tmag = findType(iUserData, "Magnitude");
				addFunction(iUserData, new KweSignature("DimToString",
						new IKweSignatureArg[] { 
								new KweSignatureArg("value", "In", tmag),
								new KweSignatureArg("unit","In",t0)}, t0,
						getSignatureMethodFromName(KweSignatureMethod_DimToString.class.getName())));
				
				addFunction(iUserData, new KweSignature("getCurrentVaultNameFromContext",
						new IKweSignatureArg[] { }, t0,
						getSignatureMethodFromName(KweSignatureMethod_getCurrentVaultNameFromContext.class.getName())));
				
		
				// These functions are registered only when the variable is set at the moment a
				// tenant initialises.
				if (System.getenv("CKE_ODT_PLMFUNCTIONS")!=null) {
					{
						// GetUniqueKey(custoType)
						addFunction(iUserData,
								new KweSignature("GetUniqueKey",
										new IKweSignatureArg[] { 
												new KweSignatureArg("custoType", "In", t0)}
										, t0, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_GetUniqueKey.class.getName())));
						
						// STAutoNumber(folderPrefix,folderSiteNumLength)
						addFunction(iUserData,
								new KweSignature("STAutoNumber",
										new IKweSignatureArg[] { 
												new KweSignatureArg("s", "In", t0),
												new KweSignatureArg("i","In",tint)}
										, t0, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_STAutoNumber.class.getName())));
						addFunction(iUserData,
								new KweSignature("STSiteNumber",
										new IKweSignatureArg[] { }, t0
										, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_STSiteNumber.class.getName())));
						addFunction(iUserData,
								new KweSignature("STStandardProject",
										new IKweSignatureArg[] { 
												new KweSignatureArg("s", "In", t0)}
										, Boolean_type, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_STStandardProject.class.getName())));
						addFunction(iUserData,
								new KweSignature("SetFolderNamingSpace",
										new IKweSignatureArg[] { 
												new KweSignatureArg("i", "In", tint)}
										, t0, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_SetFolderNamingSpace.class.getName())));
						addFunction(iUserData,
								new KweSignature("GenerateUniqueFolderID",
										new IKweSignatureArg[] { 
												new KweSignatureArg("s", "In", t0)}
										, t0, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_GenerateUniqueFolderID.class.getName())));
						addFunction(iUserData,
								new KweSignature("GenerateUniqueSubFolderID",
										new IKweSignatureArg[] { 
												new KweSignatureArg("s", "In", t0),
												new KweSignatureArg("i","In",tint)}
										, t0, getSignatureMethodFromName(KweWithJPOMapping.KweSignatureMethod_GenerateUniqueSubFolderID.class.getName())));
						addFunction(iUserData, new KweSignature("ODTAssert",
								new IKweSignatureArg[] { 
										new KweSignatureArg("s", "In", t0),
										new KweSignatureArg("b","In",Boolean_type)}
								, t2, getSignatureMethodFromName(KweSignatureMethod_ODTAssert.class.getName())));
						addFunction(iUserData, new KweSignature("ODT_incr",
								new IKweSignatureArg[] { 
										new KweSignatureArg("i", "InOut", tint)}
								, t2, getSignatureMethodFromName(KweSignatureMethod_ODT_incr.class.getName())));
					}
				}
				
				// Any exception while registering GetVault is printed, and initialisation
				// continues.
				if (System.getenv("CKE_VAULT_ODT") != null) {
					try {
						IKweType tFea = findType(iUserData, "Feature");
						addFunction(iUserData,
								new KweSignature("GetVault",
										new IKweSignatureArg[] { 
												new KweSignatureArg("custoType", "In", tFea)}
										, t0, getSignatureMethodFromName("com.lanvebex.JKweEKLTestFunctions.KweEKLTestFunctions$getVault")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				printDicoTrace(iUserData, "********** Initialisation terminee *************");
			}
		}

		/**
		 * Works in two passes. The first creates every type of the batch without attributes, so
		 * that the second pass can complete attributes and functions against any type of the same
		 * batch.
		 */
		public void addTypesToBuild(Object iUserData, Class<?>[] iTypes) {
			// checkInit takes and releases the lock itself before the batch takes it again.
			checkInit(iUserData);
			_rwLock.writeLock().lock();
			try {
				int n = iTypes != null ? iTypes.length : 0;
				KweTypeBase[] bases = new KweTypeBase[n];
				// 1ere passe : creation des types sans attributs
				for (int i = 0; i < n; i++) {
					Class<?> clazz = iTypes[i];
					bases[i] = null;
					if (clazz != null) {
						KweTypeBase base = KweType.createKweTypeWithoutAttributes(iUserData, this, clazz);
						// When the name already exists, the existing KweTypeBase is reused for the
						// second pass. An existing type of another kind leaves the slot null, and
						// the completion calls then receive null.
						if (addType(base)) {
							bases[i] = base;
						} else if (base != null) {
							if (isDicoTraceActive()) {
								printDicoTrace(iUserData, "Type '{}' defined by {} already existing", base.getName(), clazz);
							}
							IKweType existing = findType(iUserData, base.getName());
							if (existing instanceof KweTypeBase) {
								bases[i] = (KweTypeBase) existing;
							}
						}
					}
				}
				// 2eme passe : completion des attributs et fonctions
				for (int i = 0; i < n; i++) {
					Class<?> clazz = iTypes[i];
					if (clazz != null) {
						try {
							// A failure on one class is swallowed, and traced only when dictionary
							// tracing is on, so the remaining classes still complete.
							KweType.completeKweType(iUserData, clazz, bases[i]);
							KweType.completeKweFunctions(iUserData, clazz, bases[i]);
						} catch (Exception e) {
							if (isDicoTraceActive()) {
								e.printStackTrace();
								printDicoTrace(iUserData, "Problem with type/class {}", clazz.getName());
							}
						}
					}
				}
			} finally {
				_rwLock.writeLock().unlock();
			}
		}

		@Override
		public void loadLibrary(Object iUserData, String iLibName) {
			loadLibrary(iUserData, iLibName, true);
		}

		/**
		 * Reads the resource /knowledge/libraries/<name>.txt line by line. A line containing
		 * "Implementation=<class>" instantiates that class as a KweAddLibraryAbstract and calls
		 * add. Otherwise a line containing "Package=<lib>" loads that library recursively, so
		 * "Package=Foo" loads Foo first.
		 */
		public void loadLibrary(Object iUserData, String iLibName, boolean iCheckInit) {
			if (iCheckInit) {
				checkInit(iUserData);
			}
			_rwLock.writeLock().lock();
			try {
				// loadLibraryStart fires even when the library is already loaded. The finally
				// block below always fires loadLibraryEnd, so start and end events stay paired.
				_dico._observableListener.loadLibraryStart(iLibName);
				try {
					// Another thread blocks on the write lock until the first load finishes and
					// then sees state 1. State 0 can therefore only be seen by a re-entrant call
					// on the same thread, and that call returns without loading.
					Integer state = _loaded_libraries.putIfAbsent(iLibName, 0);
					if (state != null) {
						if (isDicoTraceActive() && state.intValue() == 0) {
							printDicoTrace(iUserData, "IKweDictionary.loadLibrary(\"{}\") : currently being loaded", iLibName);
						}
						return;
					}
					if (isDicoTraceActive()) {
						printDicoTrace(iUserData, "IKweDictionary.loadLibrary(\"{}\") : starting", iLibName);
					}
					// A missing resource is traced, and the library is still marked loaded in the
					// finally block, so it is never retried for this tenant.
					URL libURL = getClass().getResource("/knowledge/libraries/" + iLibName + ".txt");
					if (libURL != null) {
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(libURL.openStream()))) {
						String line;
						while ((line = reader.readLine()) != null) {
							int idxImpl = line.indexOf("Implementation=");
							if (idxImpl != -1) {
								String implName = line.substring(idxImpl + "Implementation=".length());
								boolean ownsCloudListener = false;
								KweCloudUtils.ForCloudDeclarationUpdate fcdu = null;
								// A collector is created only when none is active;
								// ownsCloudListener tells the finally block below that this call
								// must clear it.
								if (KweCloudUtils.isExecutionControlPossible(iUserData)) {
									fcdu = thCloudListener.get();
									if (fcdu == null) {
										ownsCloudListener = true;
										fcdu = new KweCloudUtils.ForCloudDeclarationUpdate(iUserData);
										thCloudListener.set(fcdu);
									}
								}
								try {
									((KweAddLibraryAbstract) Class.forName(implName).getDeclaredConstructor().newInstance()).add(iUserData);
									if (fcdu != null) {
										// Mise a jour des declarations cloud des fonctions, methodes et attributs ajoutes
										var cloudDecls = KweCloudUtils.updatePackageForCloud(iUserData, iLibName);
										fcdu.signatures.stream().forEach(sign -> {
											// Each collected signature is keyed as its name
											// followed by "@" and each argument type name.
											// Foo(String, Integer) gives "Foo@String@Integer", and
											// that key is matched against the cloud declarations
											// of this library.
											StringBuffer sb = new StringBuffer(sign.getName());
											IKweSignatureArg[] args = sign.getArgs();
											if (args != null) {
												for (IKweSignatureArg arg : args) {
													sb.append('@').append(arg.getType().getName());
												}
											}
											String sigKey = sb.toString();
											cloudDecls.stream()
													.filter(decl -> decl.isFunctionOrMethod() && decl.functionOrMethod().sig.equals(sigKey))
													.findFirst()
													.ifPresent(decl -> {
														printDicoTrace(iUserData, "Updating {} declaration: {}",
																decl.isFunction() ? "function" : "method", sigKey);
														((KweSignature) sign).updateCloudDeclaration(decl.functionOrMethod().v,
																decl.functionOrMethod().checked_args);
													});
										});
										// For types added during the load, only attributes with an
										// accessor are matched, by type name and attribute name,
										// against attribute declarations.
										fcdu.types.stream().forEach(type -> {
											Map<String, IKweAttribute> attributes = type.getAttributes(false);
											if (attributes != null) {
												attributes.forEach((attrName, attribute) -> {
													if (attribute instanceof KweAttributeWithAccessor) {
														cloudDecls.stream()
																.filter(decl -> decl.isAttribute()
																		&& decl.attribute().typename.equals(type.getName())
																		&& decl.attribute().attrname.equals(attrName))
																.findFirst()
																.ifPresent(decl -> {
																	printDicoTrace(iUserData, "Updating attribute declaration: {}", decl);
																	((KweAttributeWithAccessor) attribute).updateCloudDeclaration(decl.attribute().c);
																});
													}
												});
											}
										});
									}
								} catch (Exception e) {
									if (isDicoTraceActive()) {
										printDicoTrace(iUserData, "IKweDictionary.loadLibrary(\"{}\") failed : problem with class {}",
												iLibName, implName);
									}
									// The rethrow leaves the reading loop and reaches the outer
									// Throwable catch, which only traces. Later lines of the file
									// are skipped, but the library is still marked loaded.
									throw e;
								} finally {
									if (ownsCloudListener) {
										thCloudListener.set(null);
									}
								}
							} else {
								int idxPkg = line.indexOf("Package=");
								if (idxPkg != -1) {
									// The nested load goes through the one-argument overload,
									// which calls checkInit and retakes the reentrant write lock
									// on the same thread.
									loadLibrary(iUserData, line.substring(idxPkg + "Package=".length()));
								}
							}
						}
						}
					} else if (isDicoTraceActive()) {
						printDicoTrace(iUserData, "IKweDictionary.loadLibrary(\"{}\") : no file found", iLibName);
					}
					if (isDicoTraceActive()) {
						printDicoTrace(iUserData, "IKweDictionary.loadLibrary(\"{}\") : ending", iLibName);
					}
				} catch (Throwable e) {
					if (isDicoTraceActive()) {
						printDicoTrace(iUserData, "IKweDictionary.loadLibrary(\"{}\") failed : assert", iLibName);
						printDicoTrace(iUserData, ">>>>>>>>>>>>>");
						printDicoStackTrace(e);
						printDicoTrace(iUserData, "<<<<<<<<<<<<<");
					}
				} finally {
					// Always marks the library as loaded, even after a failure, so no later call
					// retries it.
					_loaded_libraries.put(iLibName, 1);
					_dico._observableListener.loadLibraryEnd(iLibName);
				}
			} finally {
				_rwLock.writeLock().unlock();
			}
		}

		/**
		 * Accepts only KweTypeBase instances, and the instanceof test already rejects null. The
		 * name is upper-cased, and the first entry for a key wins. Returns false on a duplicate or
		 * on another kind of type.
		 */
		private boolean addTypeWithoutEvent(IKweType iType) {
			if (iType instanceof KweTypeBase && iType != null) {
				if (_types.putIfAbsent(iType.getName().toUpperCase(), iType) != null) {
					return false;
				}
				// les types du tenant 0 sont propages aux autres tenants
				if (_is_tenant0) {
					for (Map.Entry<String, KweTenant> entry : _dico._tenants.entrySet()) {
						entry.getValue().addTypeWithoutEvent(iType);
					}
				}
				return true;
			}
			return false;
		}

		private boolean addTypeWithCheckInit(Object iUserData, IKweType iType) {
			checkInit(iUserData);
			return addType(iType);
		}

		/**
		 * The typeAdded event fires only when the type was actually stored.
		 */
		private boolean addType(IKweType iType) {
			boolean added = addTypeWithoutEvent(iType);
			if (added) {
				_dico._observableListener.typeAdded(iType);
			}
			return added;
		}

		@Override
		public IKweType findType(Object iUserData, String iTypeName) {
			return findTypeWithBuilder(iUserData, iTypeName, null);
		}

		/**
		 * Resolution order: the cached map, then the recent-miss short cut (skipped when a builder
		 * is given), then the given builder, then the tenant's own type builder, then the
		 * configured PLM persistency. User data that is neither null nor a Context yields null.
		 * With a null Context only the cache is consulted, and a miss is recorded as unknown.
		 */
		public IKweType findTypeWithBuilder(Object iUserData, String iTypeName, Function<Object, IKweType> iBuilder) {
			checkInit(iUserData);
			if (KweBRServicesAdapter.has_bean) {
				KweBRServicesAdapter._incrInternals("findTypeCalls");
			}
			if (iTypeName == null || "".equals(iTypeName)) {
				return null;
			}
			if (iUserData != null && !(iUserData instanceof Context)) {
				return null;
			}
			Context context = (Context) iUserData;
			_rwLock.writeLock().lock();
			IKweType type = null;
			try {
				// Upper-casing makes the lookup case-insensitive, matching how addTypeWithoutEvent
				// stores keys.
				String key = iTypeName.toUpperCase();
				if (_types.containsKey(key)) {
					type = _types.get(key);
				} else if (_unknown_typenames.contains(key) && iBuilder == null) {
					printDicoTrace(iUserData, "Type '{}' unknown but asked for several times", iTypeName);
				} else {
					if (context != null) {
						if (iBuilder != null) {
							type = iBuilder.apply(context);
							if (type != null) {
								// When another type already holds the name, the lookup falls back
								// to the stored one through a re-entrant findType.
								if (!addType(type)) {
									printDicoTrace(iUserData, "Type '{}' created by another thread", iTypeName);
									type = findType(iUserData, iTypeName);
								} else {
									printDicoTrace(iUserData, "Type '{}' added from {}", iTypeName, iBuilder);
								}
							}
						} else if (_typeBuilder != null && !"BusinessType".equalsIgnoreCase(key)
								&& !"RelationType".equalsIgnoreCase(key)) {
							type = _typeBuilder.buildTypeIfNotFound(context, this, iTypeName);
							if (type != null) {
								_typeBuilder.completeType(context, this, type);
								addType(type);
								printDicoTrace(iUserData, "Type '{}' built from {}", iTypeName, _typeBuilder);
							}
						} else {
							KweType.KwePLMTypePersistency persistency = KweConfiguration.get(KweType.KwePLMTypePersistency.class);
							try {
								// The persistency returns the package name with the type; a null
								// tuple or a null type leaves type null, and the name is then
								// recorded as unknown.
								var completeType = persistency.getCompleteType(context, iTypeName);
								if (completeType != null) {
									String packageName = completeType.x1;
									type = completeType.x2;
									if (type != null) {
										// The two start events wrap the addition so listeners see
										// the type inside "__PLMTypes__" and
										// "__PLMTypes__.<package>", closed in reverse order below.
										_dico._observableListener.loadLibraryStart(plmTypesPseudoPackage);
										_dico._observableListener.loadLibraryStart(plmTypesPseudoPackage + "." + packageName);
										if (!addType(type)) {
											printDicoTrace(iUserData, "Type '{}' created by another thread", iTypeName);
											type = findType(iUserData, iTypeName);
										} else {
											printDicoTrace(iUserData, "Type '{}' added", iTypeName);
										}
										_dico._observableListener.loadLibraryEnd(plmTypesPseudoPackage + "." + packageName);
										_dico._observableListener.loadLibraryEnd(plmTypesPseudoPackage);
									}
								}
							} catch (Exception e) {
								type = null;
								printDicoStackTrace(e);
							}
							// Double-checked under the _dico monitor: the first PLM type resolved
							// in any tenant subscribes the dictionary to tenant updates, and later
							// resolutions skip the block.
							if (type != null && !_dico._is_task_registered) {
								synchronized (_dico) {
									if (!_dico._is_task_registered) {
										_dico._is_task_registered = true;
										printDicoTrace(iUserData, "On s'abonne a l'update des tenants");
										PLMDictionaryTenantUpdater.addTenantUpdateListener(_dico.new KweTenantupdateListener());
									}
								}
							}
						}
					}
					// A miss is remembered, and the list is capped at max_unknown_typenames by
					// dropping its oldest entry; after eleven distinct misses the first one is
					// forgotten.
					if (type == null) {
						_unknown_typenames.add(key);
						if (_unknown_typenames.size() > max_unknown_typenames) {
							_unknown_typenames.remove(0);
						}
					}
				}
			} finally {
				_rwLock.writeLock().unlock();
			}
			// Tracing and the miss counter run after the lock is released, and only when the bean
			// flag is set.
			if (type == null && KweBRServicesAdapter.has_bean) {
				printDicoTrace(iUserData, "Type non trouve : '{}'", iTypeName);
				KweBRServicesAdapter._incrInternals("findTypeNulls");
			}
			return type;
		}

		/**
		 * Reads only the cache, without init or building, under the read lock; a null name throws
		 * from toUpperCase, and a miss is traced as unexpected.
		 */
		IKweType findTypeNoFail(String iTypeName) {
			_rwLock.readLock().lock();
			IKweType type;
			try {
				type = _types.get(iTypeName.toUpperCase());
			} finally {
				_rwLock.readLock().unlock();
			}
			if (type == null) {
				printDicoTrace(null, "Type '{}' not found : this should not happen !!", iTypeName);
			}
			return type;
		}

		/**
		 * Only KweSignature instances are stored. A compatible signature is first looked up with
		 * the new one's declared argument types. With none found, the new one is appended. An
		 * equal one means nothing is added. The same types and variadic flag count as a traced
		 * duplicate. Otherwise the new signature is inserted before the one it overlaps.
		 */
		private boolean addFunction(Object iUserData, IKweSignature iSign) {
			if (!(iSign instanceof KweSignature)) {
				return false;
			}
			if (!(iSign.getMethod() instanceof KweSignatureMethodAdapter) && isDicoTraceActive()) {
				printDicoTrace(iUserData, "Method '{}' pointer does not use adapter", iSign.getName());
			}
			List<IKweSignature> signs;
			if (!_functions.containsKey(iSign.getName())) {
				signs = new ArrayList<>(1);
				_functions.put(iSign.getName(), signs);
			} else {
				signs = _functions.get(iSign.getName());
			}
			boolean added = false;
			IKweSignature existing = findFunction(iUserData, iSign.getName(),
					KweSignatureArg.fromSignatureArgsToTypes(iSign.getArgs()));
			if (existing != null) {
				if (!existing.equals(iSign)) {
					if (iSign.isVarArgs() == existing.isVarArgs()
							&& Arrays.equals(KweSignatureArg.fromSignatureArgsToTypes(iSign.getArgs()),
									KweSignatureArg.fromSignatureArgsToTypes(existing.getArgs()))) {
						if (isDicoTraceActive()) {
							printDicoTrace(iUserData, "Function '{}' already in dictionary ('{}')", iSign, existing);
						}
					} else {
						// surcharge plus specifique : inseree avant la signature compatible
						int idx = signs.indexOf(existing);
						if (idx != -1) {
							signs.add(idx, iSign);
							added = true;
						}
					}
				}
			} else {
				signs.add(iSign);
				added = true;
			}
			if (added) {
				_dico._observableListener.functionAdded(iSign);
			}
			return added;
		}

		@Override
		public IKweSignature findFunction(Object iUserData, String iSignName, IKweType[] iArgsTypes) {
			checkInit(iUserData);
			IKweSignature found = null;
			int nbArgs = iArgsTypes != null ? iArgsTypes.length : 0;
			_rwLock.readLock().lock();
			try {
				if (_functions.containsKey(iSignName)) {
					Iterator<IKweSignature> it = _functions.get(iSignName).iterator();
					while (it.hasNext() && found == null) {
						IKweSignature sign = it.next();
						if (sign != null) {
							IKweSignatureArg[] args = sign.getArgs();
							int nbSignArgs = args != null ? args.length : 0;
							boolean varArgs = sign.isVarArgs();
							int rankOfOptionalArguments = sign.getRankOfOptionalArguments();
							// The four count rules are: a plain signature needs an exact count.
							// With optional arguments from rank r, a count from r-1 up to the full
							// count fits. A variadic signature needs at least its declared count
							// minus 2. A variadic signature with optional arguments needs either
							// of those minimums.
							if (!varArgs && rankOfOptionalArguments == 0 && nbArgs == nbSignArgs
									|| !varArgs && rankOfOptionalArguments > 0 && nbArgs >= rankOfOptionalArguments - 1 && nbArgs <= nbSignArgs
									|| varArgs && rankOfOptionalArguments == 0 && nbArgs >= nbSignArgs - 2
									|| varArgs && rankOfOptionalArguments > 0 && (nbArgs >= nbSignArgs - 2 || nbArgs >= rankOfOptionalArguments - 1)) {
								// les arguments au-dela du dernier type declare sont compares a ce dernier
								int lastIdx = varArgs ? nbSignArgs - 2 : nbSignArgs - 1;
								int i;
								for (i = 0; i < nbArgs && iArgsTypes[i].isaKindOf(args[i > lastIdx ? lastIdx : i].getType()); i++) {}
								if (i == nbArgs) {
									found = sign;
								}
							}
						}
					}
				}
			} finally {
				_rwLock.readLock().unlock();
			}
			return found;
		}

		public boolean addConstantWithCheckInit(Object iUserData, String iCteName, IKweValue iVal) {
			checkInit(iUserData);
			return addConstant(iCteName, iVal);
		}

		/**
		 * putIfAbsent keeps the first value for a name; constantAdded fires only for a value
		 * actually stored.
		 */
		public boolean addConstant(String iCteName, IKweValue iVal) {
			boolean added = false;
			if (_constants.putIfAbsent(iCteName, iVal) == null) {
				_dico._observableListener.constantAdded(iCteName, iVal);
				added = true;
			}
			return added;
		}

		@Override
		public IKweValue findConstant(Object iUserData, String iCteName) {
			checkInit(iUserData);
			_rwLock.readLock().lock();
			IKweValue val = null;
			try {
				if (_constants.containsKey(iCteName)) {
					val = _constants.get(iCteName);
				}
			} finally {
				_rwLock.readLock().unlock();
			}
			return val;
		}

		@Override
		public IKweUnit findUnit(Object iUserData, String iUnitName) {
			checkInit(iUserData);
			return findUnit(iUnitName);
		}

		/**
		 * Binary search with a throwaway key whose only meaningful member is getName, because the
		 * comparator reads nothing else. The match ignores case, so "MM" finds the unit named
		 * "mm". It relies on _units being sorted with the same lower-case order during init.
		 */
		IKweUnit findUnit(String iUnitName) {
			IKweUnit unit = null;
			_rwLock.readLock().lock();
			try {
				// cle de recherche : seul le nom est utilise par le comparateur
				int idx = Arrays.binarySearch(_units, new IKweUnit() {
					@Override
					public String getName() {
						return iUnitName;
					}

					public String getNLSName(Object iUserData) {
						return null;
					}

					@Override
					public String getSymbol() {
						return null;
					}

					@Override
					public IKweMagnitude getMagnitude() {
						return null;
					}

					public double convert(double d) {
						return 0.0;
					}

					@Override
					public double value(double d) {
						return 0.0;
					}

					@Override
					public Object[] decodeReal(String s) {
						return null;
					}
				}, new Comparator<IKweUnit>() {
					@Override
					public int compare(IKweUnit u1, IKweUnit u2) {
						return u1.getName().toLowerCase().compareTo(u2.getName().toLowerCase());
					}
				});
				// A negative index from binarySearch means no match, and the method then returns
				// null.
				if (idx >= 0) {
					unit = _units[idx];
				}
			} finally {
				_rwLock.readLock().unlock();
			}
			return unit;
		}

		/**
		 * Linear scan with an exact, case-sensitive symbol match; the first unit found wins, and
		 * null or empty symbols return null at once.
		 */
		@Override
		public IKweUnit findUnitBySymbol(Object iUserData, String iSymbolName) {
			checkInit(iUserData);
			_rwLock.readLock().lock();
			try {
				if (iSymbolName != null && !iSymbolName.equals("")) {
					for (IKweUnit unit : _units) {
						if (unit != null && unit.getSymbol() != null && unit.getSymbol().equals(iSymbolName)) {
							return unit;
						}
					}
				}
			} finally {
				_rwLock.readLock().unlock();
			}
			return null;
		}

		@Override
		public IKweMagnitude findMagnitude(Object iUserData, String iMagnitudeName) {
			checkInit(iUserData);
			return findMagnitude(iMagnitudeName);
		}

		/**
		 * Same throwaway-key binary search as findUnit, over the magnitude array sorted by
		 * lower-cased name during init.
		 */
		IKweMagnitude findMagnitude(String iMagnitudeName) {
			IKweMagnitude magnitude = null;
			_rwLock.readLock().lock();
			try {
				// cle de recherche : seul le nom est utilise par le comparateur
				int idx = Arrays.binarySearch(_magnitudes, new IKweMagnitude() {
					public IKweUnit[] getUnits() {
						return null;
					}

					public IKweUnit getStorageUnit() {
						return null;
					}

					@Override
					public String getName() {
						return iMagnitudeName;
					}

					public IKweUnit getMKSUnit() {
						return null;
					}

					public int[] getMKS() {
						return null;
					}

					@Override
					public double getEpsilon() {
						return 0.0;
					}
				}, new Comparator<IKweMagnitude>() {
					@Override
					public int compare(IKweMagnitude m1, IKweMagnitude m2) {
						return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
					}
				});
				if (idx >= 0) {
					magnitude = _magnitudes[idx];
				}
			} finally {
				_rwLock.readLock().unlock();
			}
			return magnitude;
		}

		@Override
		public Collection<IKweSignature> getSignatures(Object iUserData) {
			checkInit(iUserData);
			List<IKweSignature> signs = new ArrayList<>();
			_rwLock.readLock().lock();
			try {
				for (List<IKweSignature> l : _functions.values()) {
					signs.addAll(l);
				}
			} finally {
				_rwLock.readLock().unlock();
			}
			return signs;
		}

		@Override
		public Collection<IKweType> getTypes(Object iUserData) {
			checkInit(iUserData);
			_rwLock.readLock().lock();
			try {
				return Collections.unmodifiableCollection(_types.values());
			} finally {
				_rwLock.readLock().unlock();
			}
		}

		/**
		 * Builds a fresh map keyed by lower-cased name; when two names differ only by case, the
		 * later one in the array wins.
		 */
		public Map<String, IKweMagnitude> getMagnitudes(Object iUserData) {
			checkInit(iUserData);
			_rwLock.readLock().lock();
			try {
				Map<String, IKweMagnitude> m = new HashMap<>();
				for (IKweMagnitude magnitude : _magnitudes) {
					m.put(magnitude.getName().toLowerCase(), magnitude);
				}
				return m;
			} finally {
				_rwLock.readLock().unlock();
			}
		}

		public Map<String, IKweUnit> getUnits(Object iUserData) {
			checkInit(iUserData);
			_rwLock.readLock().lock();
			try {
				Map<String, IKweUnit> m = new HashMap<>();
				for (IKweUnit unit : _units) {
					m.put(unit.getName().toLowerCase(), unit);
				}
				return m;
			} finally {
				_rwLock.readLock().unlock();
			}
		}

		@Override
		public Map<String, IKweValue> getConstants(Object iUserData) {
			checkInit(iUserData);
			_rwLock.readLock().lock();
			try {
				return Collections.unmodifiableMap(_constants);
			} finally {
				_rwLock.readLock().unlock();
			}
		}

		/**
		 * Prints types by name, with their attributes, methods and enumeration values, then
		 * functions and constants, to standard output. Default values are printed only when a
		 * Context is given.
		 */
		public void dump(Object iUserData) {
			List<Map.Entry<String, IKweType>> typeEntries = new ArrayList<>(_types.entrySet());
			Collections.sort(typeEntries, new Comparator<Map.Entry<String, IKweType>>() {
				@Override
				public int compare(Map.Entry<String, IKweType> e1, Map.Entry<String, IKweType> e2) {
					return e1.getValue().getName().compareTo(e2.getValue().getName());
				}
			});
			for (Map.Entry<String, IKweType> typeEntry : typeEntries) {
				IKweType type = typeEntry.getValue();
				IKweType fatherType = type.getFatherType();
				System.out.print("kwedictionary : Type = " + type.getName());
				if (fatherType != null) {
					System.out.print(" (father = " + fatherType.getName() + ")");
				}
				System.out.println();
				Map<String, IKweAttribute> attributes = type.getAttributes(false);
				List<Map.Entry<String, IKweAttribute>> attrEntries = new ArrayList<>(attributes.entrySet());
				Collections.sort(attrEntries, new Comparator<Map.Entry<String, IKweAttribute>>() {
					@Override
					public int compare(Map.Entry<String, IKweAttribute> e1, Map.Entry<String, IKweAttribute> e2) {
						return e1.getKey().compareTo(e2.getKey());
					}
				});
				for (Map.Entry<String, IKweAttribute> attrEntry : attrEntries) {
					System.out.print("kwedictionary :   Attribute = " + attrEntry.getKey());
					IKweAttribute attr = attrEntry.getValue();
					if (iUserData instanceof Context) {
						IKweValue defaultValue = attr.getDefaultValue(iUserData);
						if (defaultValue == null) {
							System.out.println(" (" + attr.getType().getName() + ") [null]");
						} else {
							System.out.println(" (" + attr.getType().getName() + ") [" + defaultValue.asString() + "]");
						}
					} else {
						System.out.println(" (" + attr.getType().getName() + ")");
					}
				}
				Map<String, Set<IKweSignature>> methods = type.getMethods(false);
				if (methods != null) {
					List<Map.Entry<String, Set<IKweSignature>>> methodEntries = new ArrayList<>(methods.entrySet());
					Collections.sort(methodEntries, new Comparator<Map.Entry<String, Set<IKweSignature>>>() {
						@Override
						public int compare(Map.Entry<String, Set<IKweSignature>> e1,
								Map.Entry<String, Set<IKweSignature>> e2) {
							return e1.getKey().compareTo(e2.getKey());
						}
					});
					for (Map.Entry<String, Set<IKweSignature>> methodEntry : methodEntries) {
						for (IKweSignature sign : methodEntry.getValue()) {
							System.out.print("kwedictionary :   Method as a fonction = ");
							System.out.println(sign.toString());
						}
					}
				}
				if (type instanceof KweTypeBase base) {
					Class<?> javaClass = base.getJavaClass();
					String[] possibleValues = null;
					try {
						// Enumeration values come from a public static possible_values field for
						// enumeration Java classes, or from the derived enumeration type; any
						// reflection error just skips the values line.
						if (javaClass != null && KweEnumereType.class.isAssignableFrom(javaClass)) {
							possibleValues = (String[]) javaClass.getField("possible_values").get(null);
						} else if (base instanceof KweDerivedEnumereType) {
							possibleValues = ((KweDerivedEnumereType) base).getPossibleValues();
						}
					} catch (Exception e) {
						possibleValues = null;
					}
					if (possibleValues != null) {
						System.out.print("kwedictionary :   Values = [");
						for (int i = 0; i < possibleValues.length; i++) {
							if (i > 0) {
								System.out.print(", ");
							}
							System.out.print(possibleValues[i]);
						}
						System.out.println("]");
					}
				}
			}
			List<String> functionNames = new ArrayList<>(_functions.keySet());
			Collections.sort(functionNames);
			for (String functionName : functionNames) {
				for (IKweSignature sign : _functions.get(functionName)) {
					System.out.println("kwedictionary : Function " + sign.toString());
				}
			}
			List<String> constantNames = new ArrayList<>(_constants.keySet());
			Collections.sort(constantNames);
			for (String constantName : constantNames) {
				IKweValue val = _constants.get(constantName);
				System.out.println("kwedictionary : Constante " + constantName + " = " + val.asString());
			}
		}
	}

	/**
	 * For each updated tenant id, the tenant is dropped from the dictionary, so its next access
	 * builds a new store and runs init again. The main-tenant key is mapped to the default tenant
	 * name used for Contexts without a tenant.
	 */
	private class KweTenantupdateListener implements PLMDictionaryTenantUpdateListener {
		public void tenantUpdateDone(PLMDictionaryTenantUpdateEvent iEvent) {
			printDicoTrace(null, "PLM Cache Update");
			Map<?, ?> updatedTenants = iEvent.getUpdatedTenants();
			printDicoTrace(null, "Updated tenants : {}", updatedTenants);
			printDicoTrace(null, "Dictionary tenants : {}", _tenants.keySet());
			synchronized (_tenants) {
				for (Map.Entry<?, ?> entry : updatedTenants.entrySet()) {
					String tuid = (String) entry.getKey();
					if ("PLMDictionaryMainTenant".equals(tuid)) {
						tuid = _KweDefaultTenantName;
					}
					removeTenant(tuid);
				}
			}
		}
	}

	/**
	 * Holds the type name and parent type name as constants; init passes this class in its second
	 * type batch.
	 */
	public static class KwePositioned3DObject {
		public final static String EKL_TYPENAME = "Positioned3DObject";
		public final static String EKL_FATHER_TYPENAME = "Feature";
	};
	/**
	 * Library class whose add runs the dictionary init for the tenant of the calling thread; when
	 * called inside a tenant's loadLibrary, that same tenant is reused through the thread-local.
	 */
	public static class KweStandardPackage extends KweAddLibraryAbstract {
		protected void addInternal(Object iUserData) {
			//Le checkInit initialise/complete le dico car les libs sont en retard
			if (_dico != null) {
				_dico.init(iUserData);
			}
		}
	};
	
   // -------------------- Debut partie Multi-Tenant -------------------------------------

	private static String _KweDefaultTenantName= "DefaultKweTenant_";
	/**
	 * Flags computed once from ODT_LOG_NAME; _is_odt enables the tenant override property read in
	 * getContextTenant.
	 */
	static final boolean _is_odt = System.getenv("ODT_LOG_NAME")!=null && (System.getenv("ODT_LOG_NAME").startsWith("CkeDumpTypes") || System.getenv("ODT_LOG_NAME").startsWith("CkeSrvTestDicoMulti") || System.getenv("ODT_LOG_NAME").startsWith("CkeSrvTestTenant") || System.getenv("ODT_LOG_NAME").startsWith("CkeSrvTestPublicTypenames2"));
	static final boolean _is_odt2 = System.getenv("ODT_LOG_NAME")!=null && System.getenv("ODT_LOG_NAME").startsWith("CkeSrvTestDicoTimeStamp");
	/**
	 * Constant true, so getOrCreateKweTenant always takes its tenant path.
	 */
	static final boolean _isMultiTenantActive = true;
	public static final String ckeEklTrace = "CKE_EKL_TRACE"; // EKL
	static int _keyInd = 0;

	/**
	 * Runs the tenant-level init on the tenant chosen by the user data.
	 */
	private void init(Object iUserData) {
		getOrCreateKweTenant(iUserData, new IKweTenantAction<Void>("init") {
			@Override
			public Void execute(Object iUserData, KweTenant aTenant) {
				aTenant.init(iUserData);
				return null;
			}
		});
	}

	//interface technique
	static abstract class IKweTenantAction<T> {
		public IKweTenantAction(String aAction) {
			action = aAction;
		}
		public abstract T execute(Object iUserData, KweTenant aTenant);
		public KweTenantTypeBuilder localOverrideTenant(String anUid) {
			return null;
		};
		public final String action;
	}

	/**
	 * Diagnostic only: traces when a tenant is still pinned on the calling thread.
	 */
	public void checkThreadLocal(Object iUserData) {
		KweTenant t = threadTenant.get();
		if (t != null) {
			printDicoTrace(iUserData, "ThreadLocal tenant non nul : idx={}",t._tenant_id);
		}
	}
	
	<T> T getOrCreateKweTenant(Object iUserData, IKweTenantAction<T> action) {
	    T result = null;
	    if (_isMultiTenantActive) {
			String tuid = null;
			if (iUserData instanceof Context) {
				tuid = getContextTenant( iUserData);
			}	            
			
			if (tuid != null) {
				// un depilage ne traite pas des contextes imbriques
				KweTenant previousTenant = threadTenant.get();
				if (previousTenant != null && previousTenant.getId().equals(tuid)) {
					result = action.execute(iUserData, previousTenant);
				} else {
					if (previousTenant != null) {
						printDicoTrace(iUserData,"ThreadLocal tenant incorrect : on empile");
					}
					KweTenant activeTenant;
					// A local override creates a fresh tenant that is never stored in _tenants and
					// is dropped after the action; its content is built from scratch by its own
					// init.
					KweTenantTypeBuilder tb = action.localOverrideTenant(tuid);
					if (tb != null) {
						activeTenant = new KweTenant(tuid, _tenant0, tb);
						printDicoTrace(iUserData,"ThreadLocal LOCAL tenant positionne idx={} action={}", activeTenant._tenant_index, action.action);
					} else {
						KweTenant tenant = new KweTenant(tuid, _tenant0);
						// When two threads race for a new id, putIfAbsent keeps the first
						// instance. The losing thread uses it, and its own instance is discarded
						// before any index is assigned.
						KweTenant exTenant = _tenants.putIfAbsent(tuid, tenant);
						if (exTenant != null) {
							activeTenant = exTenant;
						} else {
							tenant._tenant_index = _tenant_seed.getAndIncrement();
							printDicoTrace(iUserData,"Rajout tenant idx={} nom={}", tenant._tenant_index, tuid);
							activeTenant = tenant;
						}
						printDicoTrace(iUserData,"ThreadLocal tenant positionne idx={} action={}", activeTenant._tenant_index, action.action);
					}
					// The finally block below restores or clears the thread-local even when the
					// action throws, so a failed call never leaves a stale tenant pinned.
					threadTenant.set(activeTenant);
					try {
						result = action.execute(iUserData, activeTenant);
					} finally {
						printDicoTrace(iUserData,"ThreadLocal tenant nettoye    idx={} action={}", activeTenant._tenant_index, action.action);
						if (previousTenant != null) {
							printDicoTrace(iUserData,"ThreadLocal tenant incorrect : on depile");
							threadTenant.set(previousTenant);
						} else {
							threadTenant.remove();
						}
					}
				}
			} else {
				//impossible en runtime... a priori
				printDicoTrace(null, "Recuperation tenant par defaut");
				result = action.execute(iUserData, _tenant0);
			}
		}
		return result;
	}

	/**
	 * Accepts a Context or a tenant id string; any other argument does nothing. remove(key, value)
	 * deletes only the exact instance just read, and success clears the calling thread's pinned
	 * tenant and fires tenantUpdate.
	 */
	public void removeTenant(Object iUserData) {
		printDicoTrace(iUserData,">>>> Demande de nettoyage : {}", iUserData);
		KweTenant activeTenant =null;	    
		String tuid = null;
		if (iUserData instanceof Context) {
			tuid = getContextTenant( iUserData);
		} else if (iUserData instanceof String) {
	    	tuid = (String)iUserData;
	    }	            
		if (tuid != null) {
			activeTenant = _tenants.get(tuid);
			if (activeTenant != null) {
				if (_tenants.remove(tuid, activeTenant)) {
					printDicoTrace(iUserData,">>>> Nettoye (idx={})", activeTenant._tenant_index);
					threadTenant.remove();
	    			_observableListener.tenantUpdate(tuid);
				} else {
					printDicoTrace(iUserData,">>>> Rien a nettoyer");
				}
			} else {
				printDicoTrace(iUserData,">>>> Rien a nettoyer");
			}
		}		
	}
	
	/**
	 * Package-level access hands out the singleton directly; the public overload below demands a
	 * non-null token first.
	 */
	static IKweDictionary getKweDictionary() {
		//ce point d'entree est le principal... pour le reste... inspecter... Trouver les points oublies...
		return _dico ;
	}
	public static IKweDictionary getKweDictionary(KweInterfacesServices.Token iToken) {
		if (iToken == null) {
			throw new RuntimeException("Unauthorized use"); 
		}
		return getKweDictionary() ;
	}

	/**
	 * Does nothing unless debug logging is on for KWE_DICO; walks a copy of the tenant ids.
	 */
	@Override
	public void dumpTenants() {
		Logger logger = LoggerFactory.getLogger(kweDicoTrace);
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Dump Knowledge dico tenants");
			Set<String> cpy = new HashSet<>(_tenants.keySet());
		    for (String sk : cpy) {
		    	dumpTenant(sk);
		    }
		}
	}

	@Override
	public void dumpTenant(String tenantid) {
		Logger logger = LoggerFactory.getLogger(kweDicoTrace);
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Dump tenant {} = not implemented", tenantid);
		}
	}

	/**
	 * Only runs when KWE_DICO debug is on; iterating a copy lets cleanTenant remove entries
	 * without touching the set being walked.
	 */
	@Override
	public void cleanTenants() {
		Logger logger = LoggerFactory.getLogger(kweDicoTrace);
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Clean tenants");
			Set<String> cpy = new HashSet<>(_tenants.keySet());
		    for (String sk : cpy) {
		    	cleanTenant(sk);
		    }
		}
	}

	/**
	 * The removal happens whatever the log level; only the trace line depends on it.
	 */
	@Override
	public void cleanTenant(String tenantid) {
		Logger logger = LoggerFactory.getLogger(kweDicoTrace);
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Clean tenant = {}", tenantid);
		}
		removeTenant(tenantid);		
	}

	/**
	 * Reads only the tenant's cache by upper-cased name; it never builds or loads a type.
	 */
	@Override
	public void printType(String tenantid, String eklname) {
		Logger logger = LoggerFactory.getLogger(kweDicoTrace);
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Dump Knowledge dico type/tenant = {}/{}", eklname, tenantid);
			KweTenant tenant = _tenants.get(tenantid);
			if (tenant != null) {
				IKweType t= tenant._types.get(eklname.toUpperCase());

				if (t != null) {
					IKweType father = t.getFatherType();
					logger.debug("  Father = {}", father != null ? father.getName() : null);
				} else {					
					logger.debug("  --> Type non present en memoire");
				}
			} else {				
				logger.debug("  --> Tenant invalide");
			}
		}
	}

	static boolean isTraceActive(String tracename) {
		Logger logger = LoggerFactory.getLogger(tracename);
		return (logger!=null && logger.isDebugEnabled());
	}
	
	static void printTrace(String tracename, String msg) {
		Logger logger = LoggerFactory.getLogger(tracename);
		if (logger!=null && logger.isDebugEnabled()) {
			logger.debug(msg);
		}
	}

	/**
	 * A null or empty Context tenant maps to the default tenant name. When _is_odt is set, a
	 * CKE_ODT_TENANT property on the Context overrides the id.
	 */
	private static String getContextTenant(Object ctx) {
		String tuid = null;
		if (ctx instanceof Context) {
			tuid = ((Context)ctx).getTenant();
			if (tuid == null || tuid.isEmpty()) {
				tuid = _KweDefaultTenantName;
			}
			if (_is_odt) {
				Properties props = ((Context)ctx).getProperties();				
				if (props != null && props.containsKey("CKE_ODT_TENANT")) {
					tuid = props.getProperty("CKE_ODT_TENANT");
				}
			}
		}
		return tuid;
	}
	

	/**
	 * For a Context, the tenant id is inserted as the first argument and the format is prefixed.
	 * With format "Type '{}' added", argument "Foo" and tenant T1, the log reads "[Tenant 'T1']
	 * Type 'Foo' added".
	 */
	static void printTrace(String tracename, Object ctx, String format, Object... args) {
		Logger logger = LoggerFactory.getLogger(tracename);
		if (logger!=null && logger.isDebugEnabled()) {
			if (ctx instanceof Context) {
				Object[] nargs = null;
				if (args != null && args.length > 0) {
					nargs = new Object[args.length+1];
				    System.arraycopy(args, 0, nargs, 1, args.length);					
				} else {
					nargs = new Object[1];					
				}
				nargs[0] = getContextTenant( ctx);
				logger.debug("[Tenant '{}'] " + format, nargs);
			} else {
				logger.debug(format, args);
			}
		}
	}

	/**
	 * Renders the stack trace into a string and logs it as one debug message; nothing is built
	 * when debug is off.
	 */
	static void printStackTrace(String tracename, Throwable e) {
		if (e != null && isTraceActive(tracename)) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			printTrace(tracename , sw.toString());
		}
	}

	final static String kweDicoTrace = "KWE_DICO";
	static boolean isDicoTraceActive() {
		return isTraceActive(kweDicoTrace);
	}
	
	static void printDicoTrace(Object ctx, String format, Object... args) {
		printTrace(kweDicoTrace, ctx, format, args);
	}

	static void printDicoStackTrace(Throwable e) {
		printStackTrace(kweDicoTrace, e);
	}

	/**
	 * Loads the class and calls its no-argument constructor; any failure returns null, traced when
	 * dictionary tracing is on.
	 */
	private static IKweSignatureMethod getSignatureMethodFromName(String iJavaImplName) {
		IKweSignatureMethod sim = null;		
		try {
			Class<?> clazz = Class.forName(iJavaImplName);
			sim = (IKweSignatureMethod) clazz.getDeclaredConstructor( ).newInstance( );
		} catch (Exception e) {
			if (isDicoTraceActive()) {
				printDicoTrace(null, "Fonction {} non rajoutee", iJavaImplName);
			}	
		}
		return sim;
	}
	
	public static class KweSignatureMethod_ODTAssert extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * The second argument is the condition and the first the message; a false condition prints
		 * "KO" and throws KweODTAssertError.
		 */
		protected  IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			boolean condition = iArguments[1].booleanValue();
			if (!condition) {
				System.out.println("ODTAssert KO : "+iArguments[0].asString());
				throw new KweODTAssertError(iArguments[0].asString());
			} else
				System.out.println("ODTAssert OK : "+iArguments[0].asString());
			return null;
		}
	}
	public static class KweSignatureMethod_ODT_incr extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			// argument InOut : valeur modifiee en place
			int i = iArguments[0].intValue();
			// The first argument is declared InOut, so the caller sees the incremented value;
			// nothing is returned.
			iArguments[0].setIntValue(i+1);
			return null;
		}
	}
	public static class KweODTAssertError extends KweEvaluationError {
		private static final long serialVersionUID = 1L;
		public KweODTAssertError(String message) {
			super(message);
		}
	}
	// Trace(level,format,...)
	public static class KweTraceLevelError extends KweEvaluationError {
		private static final long	serialVersionUID	= 1L;
		public final int            level;
		public KweTraceLevelError(int level) {
			super("TraceIncorrectLevel");
			this.level = level;
		}
		@Override
		public String getMessage() {
			// The message appends the rejected level, which is outside 1 to 9.
			return getKweMessage() + " (level = " + level + ")";
		}
	}
	/**
	 * Prefixes nbTabs tab characters. The format is taken from iArguments[skip], with each "|"
	 * turned into a newline. Each "#" followed by more text takes the next argument; arguments
	 * left over are appended at the end without separators. "a#b" with 1 and 2 gives "a1b2", and
	 * "a#b" with no arguments gives "ab".
	 */
	public static String fromFormatAndArgs2String(int nbTabs, int skip, IKweValue[] iArguments) {
		StringBuffer sb = new StringBuffer();
		for (; nbTabs >= 1; nbTabs--)
			sb.append('\t');
		StringBuffer sb2 = new StringBuffer();
		String fmt = iArguments[skip+0].asString();
		StringTokenizer t1 = new StringTokenizer(fmt,"|",true);
		while (t1.hasMoreTokens()) {
			String s1 = t1.nextToken();
			if ("|".equals(s1))
				sb2.append('\n');
			else
				sb2.append(s1);
		}
		fmt = sb2.toString();
		int idx = skip+1;
		StringTokenizer t = new StringTokenizer(fmt,"#",true);
		//En java... la classe Formatter est plus riche...
		while (t.hasMoreTokens()) {
			String s = t.nextToken();
			if ("#".equals(s)) {
				// A trailing "#" has no following token, so it is skipped here, and the tail loop
				// below appends its argument. "x=#, y=#" with 1 and 2 still gives "x=1, y=2".
				if (t.hasMoreTokens() && idx < iArguments.length) {
					sb.append(iArguments[idx++].asString());
				}
			} else {
				sb.append(s);
			}
		}
		for (;idx < iArguments.length;idx++) {
			sb.append(iArguments[idx].asString());
		}
		return sb.toString();
	}
	
	public static class KweSignatureMethod_Trace extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 *  propre a la librairie
		 */
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			// Levels 1 to 9 become that many leading tabs; any other level throws
			// KweTraceLevelError. The text goes to standard output, the CKE_EKL_TRACE logger and
			// the EKL logger.
			int i = iArguments[0].intValue();
			if (i > 0 && i < 10) {
				String s3 = fromFormatAndArgs2String(i, 1, iArguments);
				System.out.println(s3);
				printTrace(ckeEklTrace, s3); //permet separation - grâce au fichier logback de zEKL en particulier.
				KweLogger.traceEKL(ctx, s3);
			} else {
				throw new KweTraceLevelError(i);
			}
			return null;
		}
	}
	public static class KweSignatureMethod_TextFormat extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			// The format is the first argument, with no leading tabs.
			return KweInterfacesServices.getKweValueFactory().createString(ctx, fromFormatAndArgs2String(0, 0, iArguments));
		}		
	}
	
	public static class KweSignatureMethod_BuildMessageNLS extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Catalog and key come first, and every later argument is passed as a string. The resource
		 * bundle and message classes are loaded reflectively; any reflection failure prints the
		 * stack and leaves an empty message.
		 */
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) {
			String catalog = iArguments[0].asString();
			String key = iArguments[1].asString();	
			int sz = iArguments.length;
			// With only catalog and key, the argument array is empty.
			Object[] args = new Object[iArguments.length-2];
			for (int i=2;i<sz;i++) {
				args[i-2] = iArguments[i].asString();
			}	
			String msg = "";
			try {
				ClassLoader cl = KweDictionary.class.getClassLoader();
	            Class<?> erbClass = cl.loadClass("com.matrixone.apps.domain.util.EnoviaResourceBundle");
				String property = (String)erbClass.getMethod("getProperty", Context.class, String.class, Locale.class, String.class).invoke(null,
						(Context) ctx,
						catalog,
						((Context) ctx).getLocale(),
						key);
								
				// la cle est renvoyee telle quelle si elle n'existe pas dans le catalogue
				if (property != key) {
		            Class<?> messageUtilClass = cl.loadClass("com.matrixone.apps.domain.util.MessageUtil");
					msg = (String)messageUtilClass.getMethod("getMessage", Context.class, String.class, String.class, Object[].class, String.class, Locale.class, String.class)
								    .invoke(null,
											(Context) ctx, 
											null,
											key,
											args,
											null,
											((Context) ctx).getLocale(), 
											catalog);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return new KweStringType(ctx, msg);
		}
	}
	
	public static class KweSignatureMethod_BuildDeferredMessageNLS extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object ctx,	IKweValue[] iArguments) throws KweValueException {
			// The message is stored unresolved: catalog, key and each further argument as a
			// string. With catalog, key, a and b, the list gets "a" at position 1 and "b" at
			// position 2.
			KweNLSMessage msg = new KweNLSMessage(ctx);
			KweNLSMessage.KweNLSMessage_Instance inst = (KweNLSMessage.KweNLSMessage_Instance)msg.instanceValue();
			// Set arguments of this message
			inst.Catalog.valuate(iArguments[0]);
			inst.Key.valuate(iArguments[1]);
			try {
				IKweList klist = (IKweList) (inst.Arguments.instanceValue());
				klist.RemoveAll();
				for (int i=2;i<iArguments.length;i++)
					klist.InsertItem(i-1,new KweStringType(ctx,iArguments[i].asString()));
			} catch (Exception e) {
				// arguments ignores en cas d'erreur
			}
			return msg;
		}
	}
	public static class KweSignatureMethod_ToString extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Integer values print as whole numbers. Other values go through Double.toString, so a
		 * real 3 becomes "3.0". A Java null or a NULL value gives an empty string.
		 */
		protected IKweValue executeInternal(Object iUserData, IKweValue[] iArguments) throws KweEvaluationException {
			KweStringType ret = null ;
			if (iArguments[0] != null && !iArguments[0].isNull()) {
				if (iArguments[0].getType().isaKindOf("Integer")) {
					ret = new KweStringType(iUserData,Integer.toString(iArguments[0].intValue()));
				} else {
					ret = new KweStringType(iUserData,Double.toString(iArguments[0].realValue()));
				}
			} else {
				ret = new KweStringType(iUserData,"");
			}
			return ret;
		}		
	}
	public static class KweIntegerOverflowError extends KweEvaluationError {
		private static final long	serialVersionUID	= 1L;
		public KweIntegerOverflowError() {
			super("IntegerOverflowError");
		}
	}
	public static class KweSignatureMethod_real2int extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object iUserData, IKweValue[] iArguments) throws KweEvaluationException {
			IKweValue ret = null ;			
			// Integer input is copied without range checks.
			if (iArguments[0].getType().isaKindOf("Integer")) {
				ret = new KweIntegerType(iUserData, iArguments[0].intValue());
			} else {
				// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values above
				// Integer.MAX_VALUE or below Integer.MIN_VALUE raise KweIntegerOverflowError.
				double d = iArguments[0].realValue();
				// The check runs on the double before truncation, so 2147483647.5 already raises,
				// even though it would truncate to Integer.MAX_VALUE.
				if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
					throw  new KweIntegerOverflowError();
				} else {
					ret = new KweIntegerType(iUserData, (int)d);
				}
			}
			return ret;
		}		
 	}
	// DateFormat(), DateFormat(format), DateFormat(format,date)
	public static class KweDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;
		
		public KweDateFormat(String x) throws IllegalArgumentException {
			this(x, Locale.getDefault());
		} 

		/**
		 * Transformation des patterns de DateFormat (%X) vers SimpleDateFormat
		 */
		public KweDateFormat(String oracleformat, Locale loc) throws IllegalArgumentException {
			// "EE" only satisfies the superclass constructor; applyPattern at the end replaces it.
			super("EE", loc );
			// on  map DateFormat to SimpleDateFormat
			StringBuffer sb = new StringBuffer();
			boolean inquote = false;
			int n = oracleformat ==null ? 0 : oracleformat.length();
			for (int i=0;i<n;i++) {
				char c = oracleformat.charAt(i);
				if (c == '%') {
					if (i == (n-1)) {
						throw new IllegalArgumentException(oracleformat);
					}
					c = oracleformat.charAt(++i);
					String s = null;
					switch (c) {
					// "%%" yields a literal percent sign and leaves s null, so an open quote is
					// not closed.
					case '%': sb.append(inquote ? "%" : "'%'"); break;
					//
					case 'A': s = "EEEE";               break;
					case 'a': s = "EE";                 break;
					//
					case 'B': s = "MMMM";               break;
					case 'b': s = "MMM";                break;
					case 'm': s = "MM";                 break;
					case 'd': s = "dd";                 break;
					case 'y': s = "yy";                 break;

					case 'Y': s = "yyyy";               break;

					case 'j': s = "DDD";                break;
					//
					case 'H': s = "HH"; /*0-23*/        break;
					case 'I': s = "h";  /*1-12*/        break;
					case 'M': s = "mm";                 break;
					case 'S': s = "ss";                 break;
					case 'p': s = "a";                  break;
					//
					case 'Z': s = "z";                  break;
					//
					default:  throw new IllegalArgumentException(oracleformat);
					}
					if (s != null) {
						if (inquote) {
							sb.append('\'');
							inquote = false;
						}
						sb.append(s);
					}
				} else if (c == '\'') {
					// A single quote in the input is doubled, which SimpleDateFormat reads as a
					// literal quote inside or outside quoted text.
					sb.append("''");
				} else if (((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) && !inquote) {
					sb.append('\'');
					inquote = true;
					sb.append(c);
				} else {
					sb.append(c);
				}
			}
			if (inquote) {
				sb.append('\'');
			}
			applyPattern(sb.toString());
		}
	}
	
	public static class KweSignatureMethod_DateFormat extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * An invalid format falls back to the pattern built from "(invalid format)", whose letters
		 * are all quoted, so that text is printed as is. With only one argument, the current time
		 * is formatted.
		 */
		protected IKweValue executeInternal(Object iUserData, IKweValue[] iArguments) {
			String fmt = iArguments[0].asString();
			KweDateFormat df = null;
			try {
				df = new KweDateFormat(fmt);
			} catch (Exception e) {
				df = new KweDateFormat("(invalid format)");
			}
			Date d = null;
			if (iArguments.length > 1 && iArguments[1].getType().isaKindOf("Date")) {
				try {
					d = iArguments[1].dateValue();
				} catch (Exception e) {
					d = null;
				}
			} else {
				d = new Date();
			}
			return new KweStringType(iUserData,df.format(d));
		}
	}
	public static class KweDateValueError extends KweEvaluationError {
		private static final long serialVersionUID = 1L;
		public final String field;
		public KweDateValueError(String field) {
			super("DateValueError");
			this.field = field;
		} 
		@Override 
		public String getMessage() {
			return getKweMessage() + " (field = " + field + ")";
		}
		
	}
	
	public static class KweSignatureMethod_BuildDate extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		protected IKweValue executeInternal(Object iUserData, IKweValue[] iArguments) throws KweValueException {
			// The calendar starts at the current instant. set with three fields changes only the
			// date and keeps the current time of day. Years outside 1970 to 2038 leave the
			// calendar unchanged, which gives the current time.
			Calendar c = Calendar.getInstance();	//Tout reinitialiser ?
			// Non-lenient mode makes an out-of-range field, such as month 13, throw from getTime;
			// that exception becomes KweDateValueError.
			c.setLenient(false);
			if (iArguments !=null) {
				if (iArguments.length == 3 && iArguments[0].intValue() >= 1970 && iArguments[0].intValue() <= 2038) {
					// Months are given 1-based and converted to Calendar's 0-based months.
					c.set(iArguments[0].intValue(),iArguments[1].intValue()-1,iArguments[2].intValue());
				} else if (iArguments.length == 6 && iArguments[0].intValue() >= 1970 && iArguments[0].intValue() <= 2038) {
					c.set(iArguments[0].intValue(),iArguments[1].intValue()-1,iArguments[2].intValue(),iArguments[3].intValue(),iArguments[4].intValue(),iArguments[5].intValue());
				}				
			}
			Date d = null;
			try {
				d = c.getTime();
			} catch (IllegalArgumentException e) {
				throw new KweDateValueError(e.getMessage());
			}
			return new KweDateType(iUserData,d);
		}
	}
	static public class KweSignatureMethod_BuildDateWithTimeZone extends KweSignatureMethodAdapter implements IKweSignatureMethod {

		protected IKweValue executeInternal(Object iUserData, IKweValue[] iArguments) throws KweValueException {	
			// The timezone must look like "GMT+5" or "GMT-10:30"; names such as "UTC" fail the
			// pattern. The other fields follow the timezone, one position later than in BuildDate.
			if(iArguments ==null || iArguments.length == 0) {
				throw new KweDateValueError("No timezone");
			}
			
			String timezoneString = iArguments[0].asString();
			if (!Pattern.matches("GMT[+-]\\d{1,2}(:\\d{1,2})?", timezoneString)) {
				throw new KweDateValueError("Invalid timezone");
			}
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezoneString)); //Tout reinitialiser ?
			c.setLenient(false);
			if (iArguments !=null) {
				if (iArguments.length == 4 && iArguments[1].intValue() >= 1970 && iArguments[1].intValue() <= 2038) {
					c.set(iArguments[1].intValue(),iArguments[2].intValue()-1,iArguments[3].intValue());
				} else if (iArguments.length == 7 && iArguments[1].intValue() >= 1970 && iArguments[1].intValue() <= 2038) {
					c.set(iArguments[1].intValue(),iArguments[2].intValue()-1,iArguments[3].intValue(),iArguments[4].intValue(),iArguments[5].intValue(),iArguments[6].intValue());
				}				
			}
			Date d = null;
			try {
				d = c.getTime();
			} catch (IllegalArgumentException e) {
				throw new KweDateValueError(e.getMessage());
			}

			return new KweDateType(iUserData,d);		
		}
		
	}
	/**
	 * Hands the raw arguments of new to the created type by position; retrieveArgument ignores the
	 * name, and index 0 is the type name.
	 */
	private static class KweNewContext extends KweInstanciationContext {
		private IKweInstance _proxy;
		private final List<IKweValue> _args = new ArrayList<>();

		private void setProxy(IKweInstance aInst) {
			_proxy = aInst; 
		}				

		public IKweInstance retrieveProxy() {
			return _proxy;
		}		
		
        private void addArgument(IKweValue aValue) {
        	_args.add(aValue);
        }

		public IKweValue retrieveArgument(int iIdx, String iArgName) {
			return _args.get(iIdx);			
		}		
	}
	
	public static class KweSignatureMethod_new extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Resolves the type by name through the dictionary for the current tenant. A NULL father
		 * becomes no father. Every argument is forwarded to createNewObject, and a missing value
		 * throws KweEvaluationError.
		 */
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			String typname = iArguments[0].asString();
			String iname = iArguments[1].asString();
			IKweInstance father = iArguments[2] == null || iArguments[2].isNull() ? null : iArguments[2].instanceValue();
			// iArguments[3] (fantom) n'a pas de sens
			IKweValue newVal = null;
		    IKweType t = KweInterfacesServices.getKweDictionary().findType(ctx,typname);
			if (t != null) {
				KweNewContext context = new KweNewContext();
				for (int i = 0; i < iArguments.length; i++) {
					context.addArgument(iArguments[i]);
				}
				IKweInstance ikinst = t.createNewObject(ctx, father, iname, context);
				if (ikinst != null) {
					newVal = KweInterfacesServices.getKweValueFactory().createValueFromInstance(ctx, ikinst);				
				}
				if (newVal == null) {
					throw new KweEvaluationError("Creation failed for '"+typname+"'");
				}
			} else {
				throw new KweFeatureType.KweSubExpressionWrongTypeError1("new", typname);
			}
			return newVal;
		}
	}
	public static class KweReportFunctionError extends KweEvaluationError {
		private static final long serialVersionUID = 1L;
		public final String summary;
		public final String message;
	
		public KweReportFunctionError(KweError.ESeverity aSeverity, String summary2, String message2) {
			// Information maps to "ReportInformation" and Warning to "ReportWarning"; any other
			// severity gives "ReportError".
			super(aSeverity, 
			aSeverity == KweError.ESeverity.Information ? "ReportInformation" :
			( aSeverity == KweError.ESeverity.Warning ? "ReportWarning" : "ReportError")
			);
			this.summary = summary2; 
			this.message = message2;
		}
		@Override 
		public String getMessage() {
			return getKweMessage() + " (field = " + message + ")";
		}	
	}
	public static class KweSignatureMethod_Report extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * propre a la librairie
		 */
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			// Severity text is compared without case: "warning" or "error" pick those levels, and
			// any other text gives Information.
			String s1 = iArguments[0].asString();
			String s2 = iArguments[1].asString();
			String s3 = iArguments[2].asString();
	
			KweError.ESeverity severity = KweError.ESeverity.Information; 
			if (s1.equalsIgnoreCase("warning")) {
				severity = KweError.ESeverity.Warning;
			} else if (s1.equalsIgnoreCase("error")) {
				severity = KweError.ESeverity.Error;
			}
	
			// nombre d'arguments consommes par le resume
			int summaryArgCount = 0;
			for (int i=0;i< s2.length(); i++) {
				if (s2.charAt(i) == '#') {
					summaryArgCount++;
				}
			}
			if (summaryArgCount+3 >= iArguments.length) { // can happen when error message is compiled with one usage, and run with another usage (error message reuse)
				summaryArgCount = iArguments.length - 3; // A degenerated case for # = nb args (reuse for err) is not trapped
			}
			if (summaryArgCount < 0)
				summaryArgCount = 0;
			// Example: summary "# of #", message "got #", extras a, b, c (length 6).
			// summaryArgCount is 2, so the summary uses a and b, and messageArgCount = 6-3-2 = 1
			// leaves c for the message.
			IKweValue[] args1 = new IKweValue[summaryArgCount+1];
			args1[0] = iArguments[1];
			System.arraycopy(iArguments, 3, args1, 1, summaryArgCount);
			String summary = fromFormatAndArgs2String(0, 0, args1);
	
			// After clamping, messageArgCount is never negative, because summaryArgCount is at most
			// length-3.
			int messageArgCount = iArguments.length - 3 - summaryArgCount;
			IKweValue[] args2 = new IKweValue[messageArgCount+1];
			args2[0] = iArguments[2];
			System.arraycopy(iArguments, 3+summaryArgCount, args2, 1, messageArgCount);
			String message = fromFormatAndArgs2String(0, 0, args2);
	
			KweReportFunctionError err = new KweReportFunctionError(severity,summary, message);
			// Only errors are thrown. Information and warnings go to the error manager, and
			// evaluation continues with a null result.
			if (KweError.ESeverity.Error == severity ) {	// keep Report error as exceptions							
				throw err;
			}
			// transform others into warnings and add them to the manager
			KweErrorManager.getManager().kweThrow(err);
			return null;
		}
	}
	
	public static class KweSignatureMethod_DimToString extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * propre a la librairie 
		 * en fin de verif on teste le nom... facile de faire plus beau...
		 */
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException {
			// The unit must belong to the value's magnitude by identity. The value converted by
			// that unit is followed directly by the unit name, so if the "mm" unit's value returns
			// 2.5, the result is "2.5mm".
			IKweValue val = iArguments[0];
			String sunit = iArguments[1].asString();
	
			IKweType vt = val.getType();
			IKweMagnitude mag = null;
			if (vt.isaKindOf("Magnitude")) {
				if (vt instanceof IKweMagnitude) {
					mag = (IKweMagnitude)vt;
				}
			}
			String ret = null;
			// An empty unit name throws before any lookup; an unknown name and a unit of another
			// magnitude throw with their own messages.
			if (sunit.equals("")) {
				throw new KweEvaluationError("No current unit");
			}
			IKweUnit skunit = KweInterfacesServices.getKweDictionary().findUnit(ctx,sunit);
			if (skunit != null) {
				if (skunit.getMagnitude() == mag) {
					double dd = skunit.value(val.realValue());
					ret = String.valueOf(dd)+sunit;
				} else {
					throw new KweEvaluationError("Wrong unit '"+sunit+"' for magnitude '"+ (mag != null ? mag.getName() : vt.getName()) +"'");
				}
			} else {
				throw new KweEvaluationError("Unknown unit '"+sunit+"'");
			}
			KweStringType sv = new KweStringType(ctx, ret);
			return sv ;
		}
	}
	public static String getCurrentVaultNameForEKL(Object ctx) {
		// Runs a database command for the current user's vault, trims the output and maps
		// ADMINISTRATION to an empty name. Without a Context, or when the command fails, the
		// result is an empty string.
		String vname = "";
		if (ctx instanceof Context) {
			Context _context = (Context)ctx;
			try {
				vname = MQLCommand.exec(_context,"list person $1 select $2 dump $3",new String[] { _context.getUser(), "vault", "|"});		
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (vname != null) {
				vname = vname.trim();
			} else {
				vname = "";
			}
			if ("ADMINISTRATION".equals(vname)) {
				vname = "";
			}
		}
		return vname;
	}
	//Dependant du MQL Context
	public static class KweSignatureMethod_getCurrentVaultNameFromContext extends KweSignatureMethodAdapter implements IKweSignatureMethod {	
		protected IKweValue executeInternal(Object ctx, IKweValue[] iArguments) throws KweEvaluationException { 

			String ret = KweDictionary.getCurrentVaultNameForEKL(ctx);

			KweStringType sv = new KweStringType(ctx, ret);
			return sv ;
		}
	}
	// ------------------------------- 
	/**
	 * Add a listener to a dictionary mutation
	 * @param iListener
	 */
	public void addListener(IKweDictionaryListener iListener) {
		if (iListener == null) {
			return;
		}
		if (_listeners == null) {
			_listeners = new ArrayList<>();
		}
		if (!_listeners.contains(iListener)) {
			_listeners.add(iListener);
		}		
	}
	
	/**
	 * Remove a listener from dictionary mutation
	 * @param iListener
	 */
	public void removeListener(IKweDictionaryListener iListener) {
		if (iListener == null) {
			return;
		}
		if (_listeners == null || _listeners.indexOf(iListener) == -1) {
			return;
		}
		_listeners.remove(iListener);
		if (_listeners.size() == 0) {
			_listeners = null;
		}
	}

	// Dictionaries public API
	/**
	 * Add a type
	 * @param iType
	 * @return true is add is succesfull
	 */
	public boolean addType(Object iUserData, IKweType iType) {
		Boolean b = getOrCreateKweTenant(iUserData, new IKweTenantAction<Boolean>("addType") {
			@Override
			public Boolean execute(Object iUserData, KweTenant t) {
				return t.addTypeWithCheckInit(iUserData, iType);
			} 
		});				
		return b != null && b.booleanValue();
	}



	/**
	 * Tries a class, then an interface, then a relation class with that name; returns null when
	 * none exists.
	 */
	static IPLMDictionaryPublicEntityItf getPublicEntityFromKweTypename(Context iContext, String kwetypename) throws Exception {
		IPLMDictionaryPublicFactory dicoFactory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dicoPublic = dicoFactory.getDictionary();
		Object entityForDico = dicoPublic.getClass(iContext, kwetypename);
		if (entityForDico == null) {
			entityForDico = dicoPublic.getInterface(iContext, kwetypename);
		}
		if (entityForDico == null) {
			entityForDico = dicoPublic.getRelationClass(iContext, kwetypename);
		}
		return ((IPLMDictionaryPublicEntityItf) entityForDico);
	}

	/**
	 * Get a type given its name
	 * @param iTypeName the type name
	 * @return the type (null if not found)
	 */
	public IKweType findType(Object iUserData, final String iTypeName) {
		// Without a Context the lookup runs on tenant0; showNonTenantCompliancy only prints when
		// CKE_NULLCTX is set.
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findType()");	// Debug, Warning, ...
		}
		final String action = "findType:" + iTypeName;
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweType>(action) {
			@Override
			public IKweType execute(Object iUserData, KweTenant t) {
				return t.findType(iUserData,iTypeName);
			}
		});
	}
	
	/**
	 * Get a type given its name
	 * @param iTypeName the type name
	 * @return the type (null if not found)
	 */
	public IKweType findTypeWithBuilder(Object iUserData, final String iTypeName, Function<Object,IKweType> builder) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findTypeWithBuilder()");	// Debug, Warning, ...
		}
		final String action = "findTypeWithBuilder:" + iTypeName;
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweType>(action) {
			@Override
			public IKweType execute(Object iUserData, KweTenant t) {
				return t.findTypeWithBuilder(iUserData,iTypeName, builder);
			}
		});
	}
	
	
	/**
	 * Get all types
	 * @return a read only collection of all types
	 */
	public Collection<IKweType> getTypes(Object iUserData) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("getTypes()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<Collection<IKweType>>("getTypes") {
			@Override
			public Collection<IKweType> execute(Object iUserData, KweTenant t) {
				return t.getTypes(iUserData);
			};
		});
	}
	
	/**
	 * Dump type info
	 */

	public void dump() {
		dump(null);
	}
	public void dump(Object iUserData) {
		Iterator<Map.Entry<String, KweTenant>> it = null;
		if (_isMultiTenantActive) {
			it = _tenants.entrySet().iterator();
		} else {
			Map<String, KweTenant> m = Collections.singletonMap("bidon", _tenant0);
			it = m.entrySet().iterator();
		}
		while (it.hasNext()) {
			KweTenant t = it.next().getValue();
			System.out.println("kwedictionary : ==============================");
			System.out.println("kwedictionary : = Tenant = " + t.getId());
			System.out.println("kwedictionary : ==============================");
			
			t.dump(iUserData);
		}
	}
   
	//temporaire le temps de "regler" les pb de non compliance !
	private void showNonTenantCompliancy(String reason) {
		if (nullctx_trace) {
			System.out.println("***************************************");
			System.out.println("* Appel non valide en multi tenant !! *");
			System.out.println("* " + reason + " *");
			System.out.println("***************************************");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	boolean addFunction(Object iUserData, final IKweSignature iSign) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("addFunction()");	// Debug, Warning, ...
		}
		Boolean b = getOrCreateKweTenant(iUserData, new IKweTenantAction<Boolean>("addFunction") {
			@Override
			public Boolean execute(Object iUserData, KweTenant t) {
				return t.addFunction(iUserData, iSign);
			}			
		});		
		return b != null && b.booleanValue();
	}

	/**
	 * Find a matching function
	 * @param iSignName the function name
	 * @param iArgsTypeNames the argument types
	 * @return the signature if it exists
	 */
	public IKweSignature findFunction(Object iUserData, final String iSignName, final IKweType[] iArgsTypeNames) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findFunction()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweSignature>("findFunction") {
			@Override
			public IKweSignature execute(Object iUserData, KweTenant t) {
				return t.findFunction(iUserData, iSignName, iArgsTypeNames);
			}						
		});
	}

	/**
	 * Get all signatures
	 * @return a collection of all signatures
	 */
	public Collection<IKweSignature> getSignatures(Object iUserData) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("getSignatures()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<Collection<IKweSignature>>("getSignatures") {
			@Override
			public Collection<IKweSignature> execute(Object iUserData, KweTenant t) {
				return t.getSignatures(iUserData);
			}			
		});
	}
	
	/**
	 * Add a constant
	 * @param iCteName the name
	 * @param iVal the value
	 * @return true if the constant was added
	 */
	public boolean addConstant(Object iUserData, final String iCteName, final IKweValue iVal) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("addConstant()");	// Debug, Warning, ...
		}
		Boolean b = getOrCreateKweTenant(iUserData, new IKweTenantAction<Boolean>("addConstant") {

			@Override
			public Boolean execute(Object iUserData, KweTenant t) {
				return t.addConstantWithCheckInit(iUserData, iCteName, iVal);
			}			
		});		
		return b != null && b.booleanValue();
	}

	/**
	 * Get a constant value
	 * @param iCteName
	 * @return the value
	 */
	public IKweValue findConstant(Object iUserData, final String iCteName) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findConstant()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweValue>("findConstant") {
			@Override
			public IKweValue execute(Object iUserData, KweTenant t) {
				return t.findConstant(iUserData, iCteName);
			}			
		});
	}

	/**
	 * Get all constants
	 * @return a read only collection of all constants
	 */
	public Map<String, IKweValue> getConstants(Object iUserData) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("getConstants()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<Map<String, IKweValue>>("getConstants") {
			@Override
			public Map<String, IKweValue> execute(Object iUserData, KweTenant t) {
				return t.getConstants(iUserData);
			}			
		});
	}

	/**
	 * Get unit object from name
	 * @param iUnitName a unit name
	 * @return the unit object, if found
	 */
	public IKweUnit findUnit(Object iUserData, final String iUnitName) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findUnit()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweUnit>("findUnit") {
			@Override
			public IKweUnit execute(Object iUserData, KweTenant t) {
				return t.findUnit(iUserData, iUnitName);
			}			
		});
	}

	/**
	 * Get unit object from symbol
	 * @param iSymbolName a unit symbol
	 * @return the unit object, if found
	 */
	public IKweUnit findUnitBySymbol(Object iUserData,final String iSymbolName) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findUnitBySymbol()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweUnit>("findUnitBySymbol") {
			@Override
			public IKweUnit execute(Object iUserData, KweTenant t) {
				return t.findUnitBySymbol(iUserData, iSymbolName);
			}			
		});
	}

	/**
	 * Get recognized units
	 * @return a map of units with key equals to lower case unit name
	 */
	public Map<String, IKweUnit> getUnits(Object iUserData) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("getUnits()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<Map<String, IKweUnit>>("getUnits") {
			@Override
			public Map<String, IKweUnit> execute(Object iUserData, KweTenant t) {
				return t.getUnits(iUserData);
			}			
		});
	}

	/**
	 * Method findMagnitude
	 * @param iMagnitudeName a magnitude name
	 * @return an IKweMagnitude
	 */
	public IKweMagnitude findMagnitude(String iMagnitudeName) {
		// A null user data routes this lookup to tenant0.
		return findMagnitude(null, iMagnitudeName);
	}
	
	public IKweMagnitude findMagnitude(Object iUserData, final String iMagnitudeName) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("findMagnitude()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<IKweMagnitude>("findMagnitude") {
			@Override
			public IKweMagnitude execute(Object iUserData, KweTenant t) {
				return t.findMagnitude(iUserData, iMagnitudeName);
			}			
		});
	}

	/**
	 * Get recognized magnitudes
	 * @return a map of magnitudes with key equals to lower case magnitude name
	 */
	public Map<String, IKweMagnitude> getMagnitudes(Object iUserData) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("getMagnitudes()");	// Debug, Warning, ...
		}
		return getOrCreateKweTenant(iUserData, new IKweTenantAction<Map<String, IKweMagnitude>>("getMagnitudes") {
			@Override
			public Map<String, IKweMagnitude> execute(Object iUserData, KweTenant t) {
				return t.getMagnitudes(iUserData);
			}			
		});
	}

	/**
	 * Add a library
	 * @param iKweAddLibraryAbstractName name of the library to load
	 */
	public void loadLibrary(Object iUserData, final String iKweAddLibraryAbstractName) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("loadLibrary()");	// Debug, Warning, ...
		}
		getOrCreateKweTenant(iUserData, new IKweTenantAction<Void>("loadLibrary") {
			@Override
			public Void execute(Object iUserData, KweTenant t) {
				t.loadLibrary(iUserData, iKweAddLibraryAbstractName);
				return null;
			}			
		});
	}
	
	/**
	 * Add types to dictionary
	 * @param iTypes java classes associated (or not) to new types
	 */
	public void addTypesToBuild(Object iUserData, final Class<?>[] iTypes) {
		if (iUserData == null) {
			//operation qui ne respecte le multi tenant... on va au mieux... en particulier les test consideres...
			showNonTenantCompliancy("addTypesToBuild()");	// Debug, Warning, ...
		}
		getOrCreateKweTenant(iUserData, new IKweTenantAction<Void>("addTypesToBuild") {
			@Override
			public Void execute(Object iUserData, KweTenant t) {
				t.addTypesToBuild(iUserData, iTypes);
				return null;
			}			
		});
	} 

	// Volatile EKL parsing
	public static KweExpression createVolatileExpression(Context iCtx, String iEKLFunctionMacroString) {
		KweExpressionFactory factory =  KweConfiguration.get(KweExpressionFactory.class); 
		if (factory instanceof KweExpressionVolatileILFactory) {
			return factory.create(new KweBodyVolatile("aa",iEKLFunctionMacroString));
		}
		return factory.create(new KweBodyVolatile("",iEKLFunctionMacroString));
	}
	/**
	 * Runs iRun on a temporary tenant whose types come from the named type builder class.
	 */
	public static void runWithPrivateTypes(Context iCtx, Runnable iRun) {		
		_dico.runWithTypeBuilder("com.lanvebex.iPLMBusinessLogicsOnTypes.KweTenantTypeBuilderCore",iCtx,iRun);
	}
	/**
	 * In the default mode, collects the current tenant's type names plus every class, interface
	 * and relation name from the standard, specialized and deployment packages, with the storage
	 * prefixes stripped. The INFRAStoreSelection mode returns only Document and its children from
	 * those packages. A set removes duplicates, so the list order is unspecified.
	 */
	private static List<String> _getPublicTypenames(Object iUserData, String iMode) {
		Set<String> typeNames = new HashSet<>();
		boolean INFRAStoreSelection = iMode != null && iMode.equals("INFRAStoreSelection");
		if (!INFRAStoreSelection) {
			Collection<IKweType> types = KweInterfacesServices.getKweDictionary().getTypes(iUserData);
			if (types != null) {
				for (IKweType t : types) {
					typeNames.add(t.getName());
				}		
			}
		}
		if (iUserData instanceof Context){
			try {
				Context iContext = (Context) iUserData;
				IPLMDictionaryPublicFactory dicoFactory = new IPLMDictionaryPublicFactory();
				IPLMDictionaryPublicItf dicoPublic = dicoFactory.getDictionary();
				String olderVersions = "";
				MQLCommand mql = new MQLCommand();
				try {
					// The property listing is scanned below to spot relations declared with an
					// optional prefix; a command failure leaves it empty, so no relation gets
					// renamed.
					if (mql.executeCommand(iContext,"list property name $1",new String[] { "OptionalRelationPrefix"})) {
						olderVersions = mql.getResult();
					} else {
						System.out.println(mql.getError());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
				printDicoTrace(iUserData,"Before packs");	
				List<IPLMDictionaryPublicEntityItf> classes = null;				
				List<List<String>> packages = Arrays.asList(dicoPublic.getPackageNames(iContext), dicoPublic.getSpecializedPackageNames(iContext),
						dicoPublic.getDeploymentPackageNames(iContext));
				printDicoTrace(iUserData,"After packs");
				if (INFRAStoreSelection) {
					// On se limite aux sous-types de Document des packages connus
					Set<String> packagesAny = new HashSet<>(packages.get(0));
					packagesAny.addAll(packages.get(1));
					packagesAny.addAll(packages.get(2));
					IPLMDictionaryPublicClassItf pldDocClazz = dicoPublic.getClass(iContext, "Document");
					if (pldDocClazz != null) {
						// On ajoute l'objet racine...
						typeNames.add("Document");
						classes = (List<IPLMDictionaryPublicEntityItf>) (List) pldDocClazz.getChildren(iContext);
						for (IPLMDictionaryPublicEntityItf cls : classes) {
							String a = cls.getPackageName(iContext);
							if (!packagesAny.contains(a)) {
								continue;
							}
							typeNames.add(cls.getName().replaceFirst("VPLMtyp/", ""));
						}
						
					}
				} else {
					for (List<String> cstlist : packages) {
						if (null == cstlist) {
							continue;
						}
						for (String cst : cstlist) {
							IPLMDictionaryPublicPackageItf pkgpub = dicoPublic.getPackage(iContext, cst);
							List<String> lb = pkgpub.getClassNames(iContext);
							if (lb!=null)
							for (String a : lb) {	
								a = a.replaceFirst("VPLMtyp/", "");
								typeNames.add(a);
							}
							lb = pkgpub.getInterfaceNames(iContext);
							if (lb!=null)
							for (String a : lb) {
								a = a.replaceFirst("VPLMitf/", "");
								typeNames.add(a);									
							}
							lb = pkgpub.getRelationClassNames(iContext);
							if (lb!=null)
							for (String a : lb) {
								// Les relations declarees avec prefixe optionnel sont exposees en Relation.Abc
								if (olderVersions.contains("on relationship "+a+" value ")) {
									a = "Relation."+a;
								}
								a = a.replaceFirst("VPLMrel/", "");
								typeNames.add(a);
							}
						}
					}
				}
				printDicoTrace(iUserData,"After packs extraction");
			} catch (Exception e) {
				printDicoStackTrace(e);
			}          
		}
		return new ArrayList<>(typeNames);
	}

	// Spécifique à la précédente
	public static List<String> getPublicTypenamesForExpert(KweInterfacesServices.Token iToken, Object iUserData) {
		if (iToken == null) {
			throw new RuntimeException("Unauthorized use"); 
		}
		return _getPublicTypenames(iUserData, null);
	}

	public static List<String> getPublicTypenamesForManageBusinessRules(KweInterfacesServices.Token iToken, Object iUserData, String iMode) {
		if (iToken == null) {
			throw new RuntimeException("Unauthorized use"); 
		}
		return _getPublicTypenames(iUserData, iMode);
	}
	//Language Splitter (intermediaire)
	public static class SplitElement {
		public String chaine =null;
		public List<SplitElement> liste=null;
		public boolean isSet() {
			return (chaine != null || liste!=null);
		}
		public void setString(String s) {
			if (liste==null) {
				chaine = s;
			}
		}
		public void setSubElement(SplitElement se) {
			if (liste==null) {
				liste = new ArrayList<>();
			}
			liste.add(se);
		}
		/**
		 * Transform SplitElement into a String
		 * This is mostly for debug
		 * @return if chaine exist return chaine else return composite
		 */
		@Override
		public String toString() {
			if (chaine != null) {
				return chaine;
			} else if (liste !=null) {
				return liste.toString();
			} else {
				return (new ArrayList<>()).toString();
			}
		}
		/**
		 * Parses brace groups: each "{" opens a child of the current node, and each "}" closes it.
		 * Text is kept only for innermost groups, and a backslash takes the next character
		 * literally. "{{a} {b}}" gives one element whose two children hold "a" and "b". Braces
		 * must balance, or Stack.pop throws.
		 */
		public static List<SplitElement> split(String returnFromMQLGettingTypes) {
			if (returnFromMQLGettingTypes != null && returnFromMQLGettingTypes.length() != 0) {
				char ca ;
				Stack<Integer> bd = new Stack<>();
				Stack<SplitElement> pa = new Stack<>();
				SplitElement root = new SplitElement();
				pa.push(root);
				int n = returnFromMQLGettingTypes.length();
				StringBuffer sb = null;
				for (int i=0;i < n; i++) {
					ca = returnFromMQLGettingTypes.charAt(i);
					switch(ca) {
					case '{':
						bd.push(i+1);
						SplitElement nse = new SplitElement();
						SplitElement o = pa.peek();
						o.setSubElement(nse);
						pa.push(nse);
						sb = new StringBuffer();
						break;
					case '}':
						bd.pop();
						SplitElement lastValidSE = pa.pop();
						if (!lastValidSE.isSet()) {
							lastValidSE.setString(sb.toString());
						}
						// Clearing the buffer means text between a closing brace and the next
						// opening brace is dropped.
						sb = null;
						break;
					case '\\':
						// caractere echappe : pris tel quel
						if (++i < n) {
							if (sb != null)
							sb.append(returnFromMQLGettingTypes.charAt(i));
						}
						break;
					default :
						if (sb != null) {
							sb.append(ca);
						}
					}
				}
				// Returns the root's children: null when the input held no brace at all, and null
				// for null or empty input.
				return pa.pop().liste;
			}
			return null;
		}
	}
	/**
	 * Node of the type tree. children is the shared empty list until the first child is added; a
	 * parent seen only as someone's father is built with isPublic true.
	 */
	private static class SortElement {
		public final String typeName;
		public List<SortElement> children = Collections.emptyList();
		public String fatherTypeName;
		public boolean isPublic;
		// 0 : non calcule, -1 : tous prives, 1 : au moins un public
		private int areAllSubtypesPrivate = 0;

		private SortElement(String typeName) {
			this(typeName, null, true);
		}
		private SortElement(String typeName, String father, boolean pub) {
			this.typeName = typeName;
			this.fatherTypeName = father;
			this.isPublic = pub;
		}
		/**
		 * @return true if all subtypes are private (result is memorized)
		 */
		public boolean areAllSubtypesPrivate() {
			if (areAllSubtypesPrivate == 0) {
				areAllSubtypesPrivate = -1; // all private ok
				for(SortElement child : children) {
					if (!child.isPublic && child.areAllSubtypesPrivate()) {
						continue;
					} else {
						areAllSubtypesPrivate = 1;
						break;
					}
				}
			}
			return areAllSubtypesPrivate == -1;
		}
	}

	/**
	 * Lists every type with its parent, package and exposition property, and builds a tree from
	 * types that have a package. A type is private when the property is empty or "None". The
	 * result pairs each private type whose whole subtree is private with its nearest qualifying
	 * ancestor, sorted by type name.
	 */
	public static List<String[]> getPrivateTypesAndDerivedForExpert(Context iContext) {
		KweDictionary.printDicoTrace(iContext, ">> getPrivateTypesAndDerivedForExpert");
		List<String[]> l = new ArrayList<>();
		String COMMAND_TO_LIST_TYPES = "list type * select name derived package property[CustomerExposition].value dump tcl;";
		String string = "";
		Map<String, SortElement> typeMap = new HashMap<>();
		try {
			MQLCommand mql = new MQLCommand();
			string =  MQLCommand.executeCommand(mql, iContext, COMMAND_TO_LIST_TYPES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (string != null && !"".equals(string)) {
			// let's split the result, format should be {{name} {derived} {package} {property value}} for each type
			List<SplitElement> privateTypes = SplitElement.split(string);
			KweDictionary.printDicoTrace(iContext, "  {} elements to filter", privateTypes.size());
			for (SplitElement private_type: privateTypes) {
				String ptype = private_type.liste.get(0).liste.get(0).chaine;
				String pfather = private_type.liste.get(1).liste.get(0).chaine;
				if ("".equals(pfather)) {
					pfather = null;
				}
				String ppackage = private_type.liste.get(2).liste.get(0).chaine;
				if ("".equals(ppackage)) {
					ppackage = null;
				}
				boolean isPublic = true;
				String cePropertyValue = private_type.liste.get(3).liste.get(0).chaine;
				if ("".equals(cePropertyValue)) {
					cePropertyValue = "None";
				}
				if (ppackage == null) {
					// types sans package ignores
				} else {
					SortElement elt = typeMap.get(ptype);
					if (elt == null) {
						isPublic = !"None".equals(cePropertyValue);
						elt = new SortElement(ptype, pfather, isPublic);
						typeMap.put(ptype, elt);
					} else {
						// An entry first created as a placeholder father is overwritten with the
						// real parent and visibility.
						elt.fatherTypeName = pfather;
						elt.isPublic =  !"None".equals(cePropertyValue);
					}
					if (pfather != null) {
						SortElement elfth = typeMap.get(pfather);
						if (elfth == null) {
							elfth = new SortElement(pfather);
							typeMap.put(pfather, elfth);
						}
						// The first child replaces the shared immutable empty list with a list of
						// this node's own.
						if (elfth.children.isEmpty()) {
							elfth.children = new ArrayList<>();
						}
						elfth.children.add(elt);
					}
				}
			}
			// on genere la sortie : type prive et son premier ancetre public
			List<String[]> reworked2 = typeMap.entrySet().stream()
					.filter(e2 -> e2.getValue().isPublic == false && e2.getValue().areAllSubtypesPrivate())
					.map(e2-> {
						// With public A over private B over private leaf C: C maps to B because
						// B's subtree is all private, and B maps to public A. A private father
						// that also has a public child is skipped, and the walk goes up to the
						// first public ancestor, or to DatabaseObjectType when there is none.
						SortElement father = typeMap.get(e2.getValue().fatherTypeName);
						if (father == null) { 
							return new String[] { e2.getValue().typeName, "DatabaseObjectType" };
						}
						if (father.areAllSubtypesPrivate() || father.isPublic ) {
							return new String[] { e2.getValue().typeName, father.typeName };
						}
						SortElement lastVPrivate = typeMap.get(father.fatherTypeName);
						while (true) {
							if (lastVPrivate != null && !lastVPrivate.isPublic) {
								lastVPrivate = typeMap.get(lastVPrivate.fatherTypeName);
								// wrong candidate...
							} else {
								if (lastVPrivate == null) {
									return new String[] { e2.getValue().typeName, "DatabaseObjectType" };
								} else {
									return new String[] { e2.getValue().typeName, lastVPrivate.typeName };
								}
							}
						}
					}).collect(Collectors.toList());
			// TRI 1 FOIS POUR TOUTES asc sur NAME 
			reworked2.sort((a,b) -> a[0].compareTo(b[0]));
			l = reworked2;
			KweDictionary.printDicoTrace(iContext, "<< getPrivateTypesAndDerivedForExpert");
		}
		return l;
	}

	public static List<String> getPrivateTypenamesForExpert(Context iContext) {
		// Keeps only the private type names from the pairs, in the same sorted order.
		return getPrivateTypesAndDerivedForExpert(iContext).stream().map(a -> a[0]).collect(Collectors.toList());
	}
	
	public static String getStore(Object ctx, String iConceptName) {
		// Asks the policy chooser for the concept's store. Any failure, including a non-Context
		// argument, or an empty answer gives "plmx".
		String storename = "plmx";
		try { 
			DefaultConditionedObject co = new DefaultConditionedObject(iConceptName);
			Context context = (Context) ctx;
			co.setAttributes(context);
			storename = PLMPolicyChooser.getStore(context, co);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == storename || storename.length() == 0) {
			storename = "plmx";
		}
		return storename;
	}
	
	public static String getVault(Object ctx, String iConceptName) {
		// Same fallback pattern as getStore, with "vplm" as the default vault.
		String vaultname = "vplm"; 
		try { 
			DefaultConditionedObject co = new DefaultConditionedObject(iConceptName);
			Context context = (Context) ctx;
			co.setAttributes(context);
			vaultname = PLMPolicyChooser.getVault(context, co);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == vaultname || vaultname.length() == 0) {
			vaultname = "vplm";
		}
		return vaultname;
	}

	/**
	 * The first action runs a lookup on the regular tenant, which initialises it and fills the
	 * shared unit and magnitude caches that the temporary tenant then reuses. The second action
	 * pins a temporary tenant built with the named builder while iRun runs. If the class cannot be
	 * loaded, iRun runs on the regular tenant.
	 */
	public void runWithTypeBuilder(String className, Object iUserData, Runnable iRun) {
		getOrCreateKweTenant(iUserData, new IKweTenantAction<Void>("runWithTypeBuilder") {
			@Override
			public Void execute(Object iUserData, KweTenant t) {
				t.findMagnitude(iUserData, "LENGTH");
				return null;
			}			
		});
		getOrCreateKweTenant(iUserData, new IKweTenantAction<Void>("runWithTypeBuilder") {
			@Override
			public Void execute(Object iUserData, KweTenant t) {
				iRun.run();
				return null;
			}			
			@Override
			public KweTenantTypeBuilder localOverrideTenant(String iTuid) {
				try {
					Class<?> clazz = Class.forName(className);
					return (KweTenantTypeBuilder) clazz.getDeclaredConstructor( ).newInstance( );
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return null;
			};
		});			
	}

	public static KweUtils.Try<KweUtils.Tuple.Quadruple<String,String,String,String>> getSecurityContext(Context iContext) {
		// Any exception from building the token is captured in the returned Try rather than
		// thrown; on success the tuple holds user, role, organization and project ids, in that
		// order.
		return KweUtils.Try.m.of(() -> {
			PLMSecurityToken pst = new PLMSecurityToken(iContext);
			return KweUtils.Tuple.make(pst.getUserId(), pst.getRoleId(), pst.getOrganizationId(), pst.getProjectId());
		});
	}
}
