/*
 * Keeps a process-wide registry of named KweBasicSLRUCache instances, with static factory, lookup,
 * cleanup and dump methods, plus a JMX bean exposing the same operations. getOrCreate keeps the
 * first cache registered under a name, so later calls with other limits, statistics or handlers
 * get that first cache unchanged. The bean instance is created only by the static initializer and
 * holds no state; its methods all work on the shared static map.
 */
package com.lanvebex.knowledge_impls;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KweBasicSLRUCacheManager implements KweBasicSLRUCacheManagerMBean {

	static {
		try {
		    // Registration happens when the KweCache environment variable exists, the MBean.txt
		    // resource is on the classpath, or debug logging is enabled for this class's logger. A
		    // failed registration is printed, and class loading continues.
		    boolean traceActive = System.getenv("KweCache")!=null;
		    if (!traceActive) traceActive = KweBRServices.class.getResource("/resources/knowledge/MBean.txt")!=null;
	    	if (!traceActive) traceActive = LoggerFactory.getLogger(KweBasicSLRUCacheManager.TraceName).isDebugEnabled();
		    if (traceActive) {
		    	MBeanServer mbs = java.lang.management.ManagementFactory.getPlatformMBeanServer();
		    	ObjectName objectName = new ObjectName("com.lanvebex.knowledge_impls:type=KweBasicSLRUCacheManagerMBean,name=KweCacheManager");
		    	mbs.registerMBean(new KweBasicSLRUCacheManager(), objectName);
		    }
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException
				| NotCompliantMBeanException | MalformedObjectNameException e) {
			e.printStackTrace();
		}

	}
	final static int MaxElements     = 12;
	final static String TraceName   = "KweBasicSLRUCacheManager";
    /**
     * Maps cache names to caches and is shared by all static methods and the bean.
     */
    private static ConcurrentHashMap<String, KweBasicSLRUCache<?,?>> _caches = new ConcurrentHashMap<String, KweBasicSLRUCache<?,?>>();

    /**
     * Keys of the attribute map read by the KweBasicSLRUCache constructor: the probation and
     * protected sizes must be Integers, the statistics flag a Boolean, and the value handler a
     * ValueHandler or null.
     */
    public final static String S_PROBATION    = "PROBATION";
    public final static String S_PROTECTED = "PROTECTED";
	public final static String S_WITHSTAT = "WITHSTAT";
    public final static String S_VALUEHANDLER = "VALUEHANDLER";
    
	private KweBasicSLRUCacheManager(){}

	@Override
	public void dumpAllCaches() {
		KweBasicSLRUCacheManager.dump();
	}

	@Override
	public void dumpOneCache(String i) {
		KweBasicSLRUCacheManager.dump(i);
	}

	@Override
	public void dumpAllCachesToFile(String iFilename) {
		// A file that cannot be opened is reported as a RuntimeException naming it.
		try (PrintWriter writer = new PrintWriter(iFilename)) {
			KweBasicSLRUCacheManager.dumpToWriter(writer);
			writer.flush();
		} catch (Exception e) {
			throw new RuntimeException("Cannot dump caches to " + iFilename, e);
		}
	}

	@Override
	public void dumpOneCacheToFile(String iCacheName, String iFilename) {
		try (PrintWriter writer = new PrintWriter(iFilename)) {
			KweBasicSLRUCacheManager.dumpToWriter(writer,iCacheName);
			writer.flush();
		} catch (Exception e) {
			throw new RuntimeException("Cannot dump cache " + iCacheName + " to " + iFilename, e);
		}
	}

	@Override
	public void cleanAllCaches() {
		Logger log = LoggerFactory.getLogger(TraceName);
		// Each cache's handler is disposed before the whole map is emptied.
		for (Map.Entry<String, KweBasicSLRUCache<?, ?>> entry : _caches.entrySet()) {
			log.debug("All Cleaning cache name = {}",entry.getKey());
			entry.getValue().dispose();
		}
		_caches.clear();
	}

	@Override
	public void cleanOneCache(String iCacheName) {
		_cleanOneCache (iCacheName);
	}
	public static void cleanOneCache4ODT(String iCacheName) {
		_cleanOneCache(iCacheName);
	}
	private static void _cleanOneCache(String iCacheName) {
		Logger log = LoggerFactory.getLogger(TraceName);
		log.debug("Cleaning cache name = {}",iCacheName);
		// An unknown name only produces the log line.
		KweBasicSLRUCache<?, ?> cache = _caches.get(iCacheName);
		if (cache!=null)
			cache.dispose();
		_caches.remove(iCacheName);
	}

	/**
	 * Age policy for cache slots: getCurrentDate stamps slots and is passed back to isUptodate
	 * with a slot's stamp. resetAgeOnAccess is read once per cache, and disposeHandler runs when
	 * the cache is cleaned.
	 */
	public static abstract class ValueHandler {
		public abstract boolean resetAgeOnAccess();
		public abstract Object getCurrentDate();
		public abstract boolean isUptodate(Object iObjectCurrentDate,Object iObjectOlddate);
		public abstract void disposeHandler();
	}
	public static class TimeValueUpdate extends ValueHandler {
		final long maxAge;
		public TimeValueUpdate(long iMaxAge) {
			this.maxAge=iMaxAge;
		}

		public boolean resetAgeOnAccess() {
			return false;
		}
		public Object getCurrentDate() {
			return System.currentTimeMillis();
		}
		public boolean isUptodate(Object iObjectCurrentDate,Object iObjectOlddate) {
			// Example with maxAge 60000: a slot stamped at 1000 is still current at 61000, since
			// 61000-60000 <= 1000, and stale from 61001 on.
			return ((Long)iObjectCurrentDate-maxAge) <= (Long)iObjectOlddate;
		}

		@Override
		public void disposeHandler() {
		}
	}
	
	/**
	 * Default limits are 3 probation and 9 protected slots, with no statistics and no handler.
	 */
	public static <Key,Value> KweBasicSLRUCache<Key,Value> getOrCreate(String iKey) {
		return getOrCreate(iKey,3,9);
	}

	public static <Key,Value> KweBasicSLRUCache<Key,Value> getOrCreate(String iKey, int nProbationMax, int nProtectedMax) {
		return getOrCreate(iKey,nProbationMax,nProtectedMax,(ValueHandler)null);
	}
	public static <Key,Value> KweBasicSLRUCache<Key,Value> getOrCreate(String iKey, int nProbationMax, int nProtectedMax, ValueHandler iValueHandler) {
		Map<String,Object> m = new HashMap<>();
		m.put(S_PROBATION, nProbationMax);
		m.put(S_PROTECTED, nProtectedMax);
		m.put(S_WITHSTAT,false);
		m.put(S_VALUEHANDLER, iValueHandler);
		
		return getOrCreate(iKey,m);
	}
	public static <Key,Value> KweBasicSLRUCache<Key,Value> getOrCreate(String iKey, boolean withStat) {
		return getOrCreate(iKey,3,9,withStat);
	}
	public static <Key,Value> KweBasicSLRUCache<Key,Value> getOrCreate(String iKey, int nProbationMax, int nProtectedMax, boolean withStat){
		Map<String,Object> m = new HashMap<>();
		m.put(S_PROBATION, nProbationMax);
		m.put(S_PROTECTED, nProtectedMax);
		m.put(S_WITHSTAT, withStat);
		m.put(S_VALUEHANDLER, null);
		
		return getOrCreate(iKey,m);		
	}
	public static <Key,Value> KweBasicSLRUCache<Key,Value> getOrCreate(String iKey, Map<String,Object> iAttrs){

		// A cache is built on every call, but putIfAbsent keeps only the first one registered
		// under the name, even when two threads race.
		KweBasicSLRUCache<Key,Value> cache = new KweBasicSLRUCache<Key,Value>(iKey,iAttrs);
		@SuppressWarnings("unchecked")
		KweBasicSLRUCache<Key, Value> prev = (KweBasicSLRUCache<Key, Value>)_caches.putIfAbsent(iKey, cache);
		if (prev==null)
			return cache;
		else
			return prev;
	}
	/**
	 * Returns null when no cache has that name.
	 */
	public static <Key,Value> KweBasicSLRUCache<Key,Value> get(String key)
	{
		@SuppressWarnings("unchecked")
		KweBasicSLRUCache<Key,Value> cache = (KweBasicSLRUCache<Key,Value>)_caches.get(key);
		return cache;
	}

	public static void dump() {
		// Caches are logged in name order, while dumpToWriter below follows the map's own
		// iteration order.
		List<String> keys = new ArrayList<String>(_caches.keySet());
		Collections.sort(keys,new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {return o1.compareTo(o2);}
		});
		for (String key : keys) {
			dump(key);
		}
	}
	public static void dump(String name) {
		Logger log = LoggerFactory.getLogger(TraceName);
		log.debug("Cache name = {}",name);

		@SuppressWarnings("unchecked")
		KweBasicSLRUCache<?, ?> cache = (KweBasicSLRUCache<?, ?>)_caches.get(name);
		if (cache!=null)
			cache.dump();
	}

	public static void dumpToWriter(PrintWriter writer) throws IOException {
		Set<String> keys = _caches.keySet();
		for (String key : keys) {
			dumpToWriter(writer,key);
		}
	}

	public static void dumpToWriter(PrintWriter writer, String name) throws IOException
	{
		writer.print("Cache name = ");
		writer.println(name);

		@SuppressWarnings("unchecked")
		KweBasicSLRUCache<?, ?> cache = (KweBasicSLRUCache<?, ?>)(KweBasicSLRUCache<Object, Object>)_caches.get(name);
		if (cache!=null)
			cache.dumpToWriter(writer);
	}


}
