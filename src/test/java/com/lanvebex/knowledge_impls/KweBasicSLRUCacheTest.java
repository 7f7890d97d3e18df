/*
 * Tests the segmented LRU cache through its manager, which hands out one cache per name. On a miss
 * the cache calls a filler and stores the result; on a hit it returns the stored value. The
 * CountingFiller puts a running count into each value, so every returned string shows which
 * computation produced it and whether it was a hit. The tests cover the order of evictions between
 * the probation and protected segments, the refreshing of aged values, the manager's JMX dump and
 * clean operations, and a filler that uses the cache again while another thread waits on the same
 * key.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class KweBasicSLRUCacheTest
{
	/** Filler that counts its computations, keyed by the requested key. */
	private static final class CountingFiller extends KweBasicSLRUCache.CacheFiller<String, String>
	{
		/**
		 * Each miss appends its key, so the list is the exact sequence of computations across
		 * every key this filler served.
		 */
		final List<String> computed = new ArrayList<>();
		@Override
		public String compute(String iKey)
		{
			computed.add(iKey);
			// The value carries the running count: after four computations, recomputing b gives
			// "b#5", which tells a recomputation from a hit.
			return iKey + "#" + computed.size();
		}
	}

	@Test
	void cacheKeepsProbationAndProtectedAndEvictsInSLRUOrder()
	{
		// The probation segment holds two entries and the protected segment holds one, as the
		// later steps show: b and c fill probation while a sits alone in protected.
		KweBasicSLRUCache<String, String> cache = KweBasicSLRUCacheManager.getOrCreate("cacheTest.slru", 2, 1);
		// For an existing name, getOrCreate returns the cache it already made and ignores the new
		// sizes 5 and 5.
		assertSame(cache, KweBasicSLRUCacheManager.getOrCreate("cacheTest.slru", 5, 5));
		CountingFiller f = new CountingFiller();

		assertEquals("a#1", cache.getCachedValue("a", f));
		assertEquals("b#2", cache.getCachedValue("b", f));
		assertEquals("a#1", cache.getCachedValue("a", f));	// hit: a goes to protected
		assertEquals("c#3", cache.getCachedValue("c", f));	// probation: b, c
		assertEquals("d#4", cache.getCachedValue("d", f));	// probation full: b evicted
		// Probation now holds c and d and protected holds a, three entries in all.
		cache.assertForODT(3);
		assertEquals("c#3", cache.getCachedValue("c", f));	// protected full: a demoted to probation
		assertEquals("a#1", cache.getCachedValue("a", f));	// a still cached
		assertEquals("b#5", cache.getCachedValue("b", f));	// b was evicted: computed again
		// Hits never call the filler, so the second a and the second c are missing from this list.
		assertEquals(List.of("a", "b", "c", "d", "b"), f.computed);
		cache.assertForODT(3);
	}

	@Test
	void staleValuesRefreshAndManagerBeanDumpsAndCleans(@TempDir Path dir) throws Exception
	{
		String name = "cacheTest.stale";
		// The handler gets 100, and the 150 ms sleep below outlasts it, so k counts as too old on
		// its third request.
		KweBasicSLRUCache<String, String> cache = KweBasicSLRUCacheManager.getOrCreate(name, 2, 2,
			new KweBasicSLRUCacheManager.TimeValueUpdate(100));
		CountingFiller f = new CountingFiller();
		assertEquals("k#1", cache.getCachedValue("k", f));
		assertEquals("k#1", cache.getCachedValue("k", f));
		Thread.sleep(150);
		assertEquals("k#2", cache.getCachedValue("k", f));	// too old: computed again
		// m is the third computation and takes the second probation slot, so the dumps below list
		// two entries.
		cache.getCachedValue("m", f);

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName bean = new ObjectName("com.lanvebex.knowledge_impls:type=KweBasicSLRUCacheManagerMBean,name=KweCacheManager");
		assertTrue(mbs.isRegistered(bean));
		// JMX matches an operation by its parameter type names, so a two-String operation needs
		// this signature array.
		String sig[] = { String.class.getName(), String.class.getName() };

		// The bean's dumpOneCacheToFile takes the cache name, then the file name.
		Path file = dir.resolve("one.txt");
		mbs.invoke(bean, "dumpOneCacheToFile", new Object[] { name, file.toString() }, sig);
		// The expected dump shows k and m in probation, each as "index : key / value", and an
		// empty protected segment.
		assertEquals(List.of("Cache name = " + name, " Probation segment", "  0 : k / k#2", "  1 : m / m#3", " Protected segment"),
			Files.readAllLines(file));
		Path all = dir.resolve("all.txt");
		mbs.invoke(bean, "dumpAllCachesToFile", new Object[] { all.toString() }, new String[] { String.class.getName() });
		// The file holds caches made by other tests as well, so the check only looks for this
		// cache's block inside it.
		assertTrue(Files.readString(all).contains("Cache name = " + name + System.lineSeparator() + " Probation segment"
			+ System.lineSeparator() + "  0 : k / k#2"));

		// Dumps to the log go to the loggers KweBasicSLRUCacheManager and KweBasicSLRUCache at DEBUG.
		Logger mgrLog = (Logger) LoggerFactory.getLogger(KweBasicSLRUCacheManager.TraceName);
		Logger cacheLog = (Logger) LoggerFactory.getLogger(KweBasicSLRUCache.TraceName);
		ListAppender<ILoggingEvent> records = new ListAppender<>();
		records.start();
		mgrLog.addAppender(records);
		cacheLog.addAppender(records);
		mgrLog.setLevel(Level.DEBUG);
		cacheLog.setLevel(Level.DEBUG);
		// When additivity is off, the captured records do not also go to parent appenders.
		mgrLog.setAdditive(false);
		cacheLog.setAdditive(false);
		try {
			mbs.invoke(bean, "dumpOneCache", new Object[] { name }, new String[] { String.class.getName() });
			mbs.invoke(bean, "dumpAllCaches", null, null);
		} finally {
			// The loggers are restored even if an invocation throws. A null level makes each
			// logger inherit its level again, so other tests see the usual logging.
			mgrLog.detachAppender(records);
			cacheLog.detachAppender(records);
			mgrLog.setLevel(null);
			cacheLog.setLevel(null);
			mgrLog.setAdditive(true);
			cacheLog.setAdditive(true);
		}
		List<String> lines = records.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
		// Lines that come from the cache are prefixed with its name in brackets; the manager's
		// header line has no prefix.
		assertEquals(List.of("Cache name = " + name, "[" + name + "] Probation segment", "[" + name + "]  0 : k / k#2",
			"[" + name + "]  1 : m / m#3", "[" + name + "] Protected segment"), lines.subList(0, 5));
		// dumpAllCaches logs the same five lines again, mixed with the lines of other caches.
		assertTrue(lines.subList(5, lines.size()).containsAll(lines.subList(0, 5)));

		mbs.invoke(bean, "cleanOneCache", new Object[] { name }, new String[] { String.class.getName() });
		KweBasicSLRUCache<String, String> fresh = KweBasicSLRUCacheManager.getOrCreate(name, 2, 2);
		// cleanOneCache drops the cache from the manager, so getOrCreate builds a new instance.
		assertNotSame(cache, fresh);
		// The new cache is empty, so k is computed again; this is the filler's fourth computation,
		// hence "k#4".
		assertEquals("k#4", fresh.getCachedValue("k", f));
	}

	@Test
	void hitOnASlotStillComputingLeavesTheCacheFree() throws Exception
	{
		KweBasicSLRUCache<String, String> cache = KweBasicSLRUCacheManager.getOrCreate("cacheTest.busy", 2, 2,
			new KweBasicSLRUCacheManager.ValueHandler() {
				public boolean resetAgeOnAccess() { return true; }
				public Object getCurrentDate() { return 0L; }
				public boolean isUptodate(Object iCur, Object iOld) { return true; }
				public void disposeHandler() { }
			});
		Thread hit = new Thread(() -> cache.getCachedValue("k", new CountingFiller()));
		// Inside first's computation of k, hit asks for the same key and is waited on for up to
		// one second. Then the filler asks the cache for n. That nested call can only finish if
		// the pending k slot does not hold up the rest of the cache.
		Thread first = new Thread(() -> cache.getCachedValue("k", new KweBasicSLRUCache.CacheFiller<String, String>() {
			public String compute(String iKey) {
				hit.start();
				try { hit.join(1000); } catch (InterruptedException e) { }
				return cache.getCachedValue("n", new CountingFiller());	// compute uses the cache again
			}
		}));
		// The threads are daemons, so a thread that never ends cannot keep the JVM alive after the
		// test.
		hit.setDaemon(true);
		first.setDaemon(true);
		first.start();
		first.join(5000);
		// The cache is removed before the assertion, so a failed check still leaves no busy cache
		// behind.
		KweBasicSLRUCacheManager.cleanOneCache4ODT("cacheTest.busy");
		assertFalse(first.isAlive());
	}
}
