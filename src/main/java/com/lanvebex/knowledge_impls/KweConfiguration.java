/*
 * Keeps a process-wide registry that maps an interface class either to a shared instance or to an
 * implementation class, and serves lookups through get. The static initializer fills it with
 * default bindings via configure, choosing some from system properties, environment variables and
 * test classes found by the class loader. Later configure calls can replace any binding. get
 * prefers a bound singleton and otherwise creates a new instance of the bound class on every call.
 */
package com.lanvebex.knowledge_impls;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KweConfiguration {

	private KweConfiguration() {
		;
	}
	
	static final private Logger _log = LoggerFactory.getLogger("KweConfiguration");
	
	static public class KweConfigurationInternal {
		
		private ConcurrentMap<Class<?>,Object> _poolSingletons = new ConcurrentHashMap<Class<?>,Object>();
		private ConcurrentMap<Class<?>,Class<?>> _poolClasses = new ConcurrentHashMap<Class<?>,Class<?>>();
		
		/**
		 * Replaces any earlier binding for the key and returns the previous value, or null.
		 */
		public final Object bindSingleton(Class<?> tk, Object to) {
			_log.debug(" Singleton {} -> {}",tk,to);
			return (_poolSingletons.put(tk, to));
		}
		

		public final Class<?> bindClass(Class<?> tk, Class<?> to) {
			_log.debug(" Class {} -> {}",tk,to);
			return (_poolClasses.put(tk, to));
		}
	}
	
	static public interface Configurator {
		public void configure(KweConfigurationInternal config);
	}
	
	/**
	 * _log and _conf are declared above the static block because static initializers run in text
	 * order and configure needs both.
	 */
	static private KweConfigurationInternal _conf = new KweConfigurationInternal();
	
	static {
		configure(new Configurator() {
			@Override
			public void configure(KweConfigurationInternal config) {
				KweExpressionFactory exprFactory = new KweExpressionVolatileFactory();
				// The system property wins over the environment variable of the same name; only
				// the value "IL" selects the IL expression factory.
				String origCkeClassLoader = System.getProperty("CkeClassLoader");
				if (origCkeClassLoader == null) {
					origCkeClassLoader = System.getenv("CkeClassLoader");
				}
				if(origCkeClassLoader != null && origCkeClassLoader.equals("IL"))
				     exprFactory = new KweExpressionVolatileILFactory();
				config.bindSingleton(KweExpressionFactory.class, exprFactory);
				config.bindSingleton(KweTypeForPLMNewInstanciationFinder.class, new BasicPLMNewInstanciationFinder());
				config.bindSingleton(KweScriptMappers.Blob.class, new KweExportImport.JPODeployPersistencyForPrecommit.KweBlobScriptMapper());
				try {
					// Test mappers are loaded by name and bound only when present; when absent the
					// exception is expected and a warning is logged only if ADL_ODT_UUID is set.
					Class<?> memory = this.getClass().getClassLoader().loadClass("com.lanvebex.JKnowledgeDictionaryTst.KweScriptMappersImplForTests$KweVolatileScriptMapper");
					config.bindSingleton(KweScriptMappers.Memory.class, memory.getDeclaredConstructor().newInstance());
					Class<?> file = this.getClass().getClassLoader().loadClass("com.lanvebex.JKnowledgeDictionaryTst.KweScriptMappersImplForTests$KweFileScriptMapper");
					config.bindSingleton(KweScriptMappers.File.class, file.getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					// normal case
					if (System.getenv("ADL_ODT_UUID") != null)
						_log.warn("No test script mappers");
				}
				
				config.bindSingleton(KweType.KwePLMTypePersistency.class, new KweDictionary.KweTypePersistencyPLMPublicDico());
				// When the test class loads, this second binding under the same key replaces the
				// default persistency bound just above.
				if (System.getenv("CKE_JSONDICO_TEST") != null) {
					try {
						Class<?> persis = Class.forName("com.lanvebex.JKnowledgeDictionaryTst.KweJSONDicoPersistency");
						System.out.println("**********************************************");
						System.out.println("*                                            *");
						System.out.println("* CKE_JSONDICO_TEST = " + System.getenv("CKE_JSONDICO_TEST"));
						System.out.println("*                                            *");
						System.out.println("**********************************************");
						config.bindSingleton(KweType.KwePLMTypePersistency.class, persis.getDeclaredConstructor().newInstance());
					} catch (Exception e) {
						// normal case
					}
				}
			}
		});
	}
	
	static public void configure(Configurator configurator) {
		_log.debug("Configuration");
		configurator.configure(_conf);
	}
	
	/**
	 * get or create a KweConf instance
	 * @param <T> Interface to query
	 * @param type T.class
	 * @return the implementation instance
	 */
	@SuppressWarnings("unchecked")
	static public <T> T get(Class<? extends T> type) {
		
		try {
			// Singletons win over class bindings, and a class binding yields a fresh instance
			// through its no-argument constructor each time. Unbound types return null, and
			// creation failures are printed and rethrown as IllegalStateException.
			Object oo = _conf._poolSingletons.get(type);
			if (oo != null) {
				return ((T)oo);
			}
			Class<?> to = _conf._poolClasses.get(type);
			if (to == null)
				return (null);
			return ((T) to.getDeclaredConstructor().newInstance());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException("Cannot create an instance for " + type, ex);
		}
	}
}
