/*
 * Implements a segmented LRU cache made of a probation list and a protected list, each ordered
 * from oldest at index 0 to most recent at the end. getCachedValue finds or creates a slot under
 * one lock, promotes a probation hit to protected, and demotes the oldest protected slot when that
 * list is full, so a key must be hit twice to reach protection. The value is then computed by the
 * caller's CacheFiller under the slot's own monitor. An optional ValueHandler expires slots by age
 * and can refresh their age on access.
 */
package com.lanvebex.knowledge_impls;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanvebex.knowledge_impls.KweBasicSLRUCacheManager.ValueHandler;

public class KweBasicSLRUCache<Key,Value>
{
	final static int MaxElements     = 10;
	final static String TraceName  = "KweBasicSLRUCache";

	/**
	 * Supplies the value for a key when its slot has none yet; it runs outside the cache lock.
	 */
	public static abstract class CacheFiller<Key,Value> {
		public abstract Value compute(Key iKey);
	}
	/**
	 * One cache slot: val is valid only once isComputed is true. nAge holds the call count at last
	 * use and nUsed the use count, and both are updated only with statistics on. This base kind
	 * never expires and is never replaced on access.
	 */
	private static class Paire<Key,Value> {
		final Key key;
		Value val;
		volatile boolean isComputed=false;
		int nAge=0;
		int nUsed=0;
		public Paire(Key key) {
			this.key = key;
		}
		public boolean isTooOld(ValueHandler iValueHandler,Object iCurDate) {
			return false;
		}
		public Paire<Key,Value> cloneIfNeeded(Object iCurDate) {
			return this;
		}
	}
	/**
	 * Slot used when a ValueHandler is present; it keeps the handler's date from creation and asks
	 * the handler whether that date is still current.
	 */
	private static class PaireVieillissante<Key,Value> extends Paire<Key,Value> {
		final Object creationAge;
		public PaireVieillissante(Key key,Object iAge) {
			super(key);
			this.creationAge = iAge;
		}
		@Override
		public boolean isTooOld(ValueHandler iValueHandler,Object iCurDate) {
			boolean b = !iValueHandler.isUptodate(iCurDate,creationAge);
			if (b)
				LoggerFactory.getLogger(TraceName).debug("Cache element too old for key={}, cur={}, old={}",key,iCurDate,creationAge);
			return b;
		}
		
		@Override
		public Paire<Key,Value> cloneIfNeeded(Object iCurDate) {
			LoggerFactory.getLogger(TraceName).debug("Cache element reset age for key={} (cur={}, old={})",key,iCurDate,creationAge);
			// The fresh slot, stamped with the current date, carries over value and counters; the
			// caller must put it into the list in place of the old one.
			PaireVieillissante<Key,Value> r = new PaireVieillissante<Key,Value>(this.key,iCurDate);
			r.isComputed=this.isComputed;
			r.val=this.val;
			r.nAge=this.nAge;
			r.nUsed=this.nUsed;
			return r;
		}

	}
	private final boolean withStat;
	private final ValueHandler handler;
	private final boolean ageReset;
	private final String cacheName;
	/**
	 * Reaching nProbationMax drops the oldest probation slot on a miss; reaching nProtectedMax
	 * demotes the oldest protected slot on a promotion.
	 */
	private final int nProbationMax;
	private final int nProtectedMax;

	/**
	 * Guards both lists and the counters, but not the value computation.
	 */
	private Object _lock    = new Object();
	private List<Paire<Key,Value>> tKeyValuesProbation;
	private List<Paire<Key,Value>> tKeyValuesProtege;
	private int nCalls = 0;
	private int nMisses = 0;

	public KweBasicSLRUCache(String iKey, Map<String, Object> iAttr) {
		this.tKeyValuesProbation = new ArrayList<Paire<Key,Value>>();
		this.tKeyValuesProtege = new ArrayList<Paire<Key,Value>>();
		this.cacheName=iKey;
		// Both sizes must be present as Integers; a missing one fails unboxing with
		// NullPointerException.
		this.nProbationMax=(Integer)iAttr.get(KweBasicSLRUCacheManager.S_PROBATION);
		this.nProtectedMax=(Integer)iAttr.get(KweBasicSLRUCacheManager.S_PROTECTED);
		if (iAttr.containsKey(KweBasicSLRUCacheManager.S_WITHSTAT))
			this.withStat=(Boolean)iAttr.get(KweBasicSLRUCacheManager.S_WITHSTAT);
		else
			this.withStat=false;
		handler=(ValueHandler)iAttr.get(KweBasicSLRUCacheManager.S_VALUEHANDLER);
		// Read once here, so the handler cannot change this behaviour afterwards.
		this.ageReset = handler==null ? false : handler.resetAgeOnAccess();

	}

	public void dispose() {
		if (handler!=null) {
			try {
				handler.disposeHandler();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public void reset() {
		synchronized(_lock) {
			this.tKeyValuesProbation.clear();
			this.tKeyValuesProtege.clear();
			this.nCalls = 0;
			this.nMisses = 0;
		}
	}

	public void dump() {
		synchronized(_lock) {
			Logger log = LoggerFactory.getLogger(TraceName);
			if (withStat)
				log.debug("[{}] Miss ratio = {}/{}",cacheName,nMisses,nCalls);
			log.debug("[{}] Probation segment",cacheName);
			for (int i=0 ; i<tKeyValuesProbation.size() ; i++) {
				Paire<Key,Value> p = tKeyValuesProbation.get(i);
				if (p.val instanceof KweBasicSLRUCacheDumpable) 
					log.debug("[{}]  {} : {} / {}",cacheName,i,p.key,((KweBasicSLRUCacheDumpable)p.val).toStringDump());
				else
					log.debug("[{}]  {} : {} / {}",cacheName,i,p.key,p.val);
			}
			log.debug("[{}] Protected segment",cacheName);
			for (int i=0 ; i<tKeyValuesProtege.size() ; i++) {
				Paire<Key,Value> p = tKeyValuesProtege.get(i);
				if (p.val instanceof KweBasicSLRUCacheDumpable) 
					log.debug("[{}]  {} : {} / {}",cacheName,i,p.key,((KweBasicSLRUCacheDumpable)p.val).toStringDump());
				else
					log.debug("[{}]  {} : {} / {}",cacheName,i,p.key,p.val);
			}
		}
	}

	public void dumpToWriter(PrintWriter writer) {
		synchronized(_lock) {
			if (withStat)
				writer.println("Miss ratio = "+nMisses+"/"+nCalls);
			writer.println(" Probation segment");
			for (int i=0 ; i<tKeyValuesProbation.size() ; i++) {
				Paire<Key,Value> p = tKeyValuesProbation.get(i);
				if (p.val instanceof KweBasicSLRUCacheDumpable) 
					writer.println("  "+i+" : "+p.key+" / "+((KweBasicSLRUCacheDumpable)p.val).toStringDump());
				else
					writer.println("  "+i+" : "+p.key+" / "+p.val);
			}
			writer.println(" Protected segment");
			for (int i=0 ; i<tKeyValuesProtege.size() ; i++) {
				Paire<Key,Value> p = tKeyValuesProtege.get(i);
				if (p.val instanceof KweBasicSLRUCacheDumpable) 
					writer.println("  "+i+" : "+p.key+" / "+((KweBasicSLRUCacheDumpable)p.val).toStringDump());
				else
					writer.println("  "+i+" : "+p.key+" / "+p.val);
			}
		}
	}

	/**
	 * Returns the value for iKey, computing it with context when the slot was never filled.
	 * Example with limits 3 and 9: a first call for key A appends A to probation; a second call
	 * moves A to the end of protected; each later hit moves A one place toward the end.
	 */
	@SuppressWarnings("unchecked")

	public Value getCachedValue(Key iKey, CacheFiller<Key,Value> context)
	{
		Logger log = LoggerFactory.getLogger(TraceName);
		Paire<Key,Value> stored = null;
		int valuePos=0;
		int valueType=0;
		Value result = null;

		synchronized(_lock) {
			if (withStat)
				nCalls++;
			valuePos = -1;
			valueType = 0;
			Object curDate = handler==null?null:handler.getCurrentDate();

			// Scanning backwards lets expired slots be removed without shifting indexes still to
			// visit; expiry is checked only on slots passed before the hit.
			for (int i = tKeyValuesProtege.size()-1; i >= 0 ; i--)
			{

				Paire<Key,Value> p = tKeyValuesProtege.get(i);

				if (handler!=null && p.isTooOld(handler,curDate)) {
					log.debug("[{}] Cache element too old for key {}",cacheName,p.key);
					tKeyValuesProtege.remove(i);
				} else if (tKeyValuesProtege.get(i).key.equals(iKey))
				{
					valuePos = i;
					stored = p;
					break;
				}
			}
			// valueType 1 marks a hit found in probation.
			if (valuePos == -1)
			{
				valueType = 1;

				for (int i = tKeyValuesProbation.size()-1; i >= 0 ; i--)
				{
					Paire<Key,Value> p = tKeyValuesProbation.get(i);
					if (handler!=null && p.isTooOld(handler,curDate)) {
						log.debug("[{}] Cache element too old for key {}",cacheName,p.key);

						tKeyValuesProbation.remove(i);
					} else if (tKeyValuesProbation.get(i).key.equals(iKey))
					{
						valuePos = i;
						stored = p;
						break;
					}
				}
			}
			if (valuePos == -1)
			{
				if (withStat)
					nMisses++;
				log.debug("[{}] Cache element creation for key {}",cacheName,iKey);

				if (tKeyValuesProbation.size() >= nProbationMax)
				{
					Paire<Key,Value> p= tKeyValuesProbation.remove(0);
					log.debug("[{}] Cache element destruction for key {}",cacheName,p.key);

				}

				if (handler!=null)
					stored = new PaireVieillissante<Key, Value>(iKey, curDate);
				else
					stored = new Paire<Key, Value>(iKey);
				if (withStat) {
					stored.nAge=nCalls;
					stored.nUsed=1;
				}

				tKeyValuesProbation.add(stored);
			}
			else
			{log.debug("[{}] Cache element reuse for key {}",cacheName,iKey);
				if (ageReset) {
					stored = stored.cloneIfNeeded(curDate);
				}
				if (withStat) {
					stored.nAge=nCalls;
					stored.nUsed++;
				}
					

				if (valueType == 1)
				{
					tKeyValuesProbation.remove(valuePos);
					if (tKeyValuesProtege.size() >= nProtectedMax)
					{
						// The demoted slot goes to the end of probation, which keeps the total
						// count unchanged because the promoted slot has just left probation.
						tKeyValuesProbation.add(tKeyValuesProtege.remove(0));
					}
					tKeyValuesProtege.add(stored);
				}
				else
				{
					// A protected hit swaps with its successor instead of jumping to the end; the
					// last slot stays put but is rewritten when its age was refreshed.
					if (valuePos != tKeyValuesProtege.size()-1)
					{
						tKeyValuesProtege.set(valuePos, tKeyValuesProtege.get(valuePos+1));
						tKeyValuesProtege.set(valuePos+1, stored);
					} else if (ageReset) {
						tKeyValuesProtege.set(valuePos, stored);
					}
				}
			}
		}

		// Concurrent callers for the same slot wait here for a single computation; a slot evicted
		// in the meantime still returns its value to this caller.
		synchronized (stored) {
			if (!stored.isComputed) {
				stored.val = context.compute(iKey);
				stored.isComputed=true;
			}
			result = stored.val;
		}

		// Each pair is calls since last use and use count: with nCalls 10, nAge 7 and nUsed 3, it
		// prints " 3/3".
		if (log.isDebugEnabled())
			synchronized(_lock) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < tKeyValuesProbation.size(); i++)
					buf.append(' ').append(nCalls-tKeyValuesProbation.get(i).nAge).append('/').append(tKeyValuesProbation.get(i).nUsed);
				buf.append(':'); 
				for (int i = 0; i < tKeyValuesProtege.size(); i++)
					buf.append(' ').append(nCalls-tKeyValuesProtege.get(i).nAge).append('/').append(tKeyValuesProtege.get(i).nUsed);
				log.debug("[{}] Kwe Cache content = {}",cacheName, buf.toString());
			}
		return result;
	}

	public void assertForODT(int nExpectNodes) {
		synchronized(_lock) {
			int iCurrentNodes=tKeyValuesProbation.size()+tKeyValuesProtege.size();
			if (iCurrentNodes!=nExpectNodes) {
				throw new RuntimeException("Nombre attendu ("+nExpectNodes+") different de nombre reel ("+iCurrentNodes+")");
			}
		}
	}
}
