/*
 * Management operations that dump every cache or one cache named by the caller, to output or to a
 * named file, and that clean caches.
 */
package com.lanvebex.knowledge_impls;

public interface KweBasicSLRUCacheManagerMBean {
  public void dumpAllCaches();

  public void dumpOneCache(final String cacheName);

  public void dumpAllCachesToFile(final String fileName);

  public void dumpOneCacheToFile(final String cacheName, final String fileName);

  public void cleanAllCaches();

  public void cleanOneCache(final String cacheName);
}
