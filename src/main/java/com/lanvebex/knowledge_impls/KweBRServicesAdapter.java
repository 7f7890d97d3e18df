/*
 * Chooses and runs business-rule scripts (CATRule files) for a named opening on a fact instance,
 * and reports the outcome through per-thread errors and slf4j traces. A BusinessRulesRoot maps
 * each opening, exposed type and project/solution to condition-guarded scripts. It is filled once
 * by fillWithOpenings into the static _br_root, and parseFamilies deep-copies it into each
 * adapter's _br_root_local; every execute...Service method and hasOpening calls parseFamilies
 * before any lookup. existsOpening takes a direct script named after the opening, or walks the
 * type's ancestors to pick redirected scripts by priority cycle, exclusivity and condition
 * complexity, and records them in an ExecutionStructureAdapter. executeRuleServiceInternal then
 * compiles each chosen script into a KweExpression, evaluates it with the instance and parameters,
 * and maps the outcome to an integer code, while parse and evaluation errors collect in the
 * thread's KweBRErrorImpl.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_impls.KweUtils.Try;
import com.lanvebex.knowledge_impls.KweUtils.Tuple;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweBROpening;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweBRError;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses decide how openings are filled into a root, which rule-context type belongs to an
 * opening, what the current project solution is, which optional second adapter adds openings, and
 * which cache type applies. A getCacheType() of 1 turns off the per-adapter CATRule expression
 * cache.
 */
@SuppressWarnings("restriction")
public abstract class KweBRServicesAdapter {

	/**
	 * Labels passed as the what argument of printBusinessRulesTraceInit and
	 * printBusinessRulesTraceExit, so each trace names the kind of run.
	 */
	static final String _execution						= "Execution";
	static final String _computation					= "Computation";
	static final String _validation						= "Validation";
	static final String _consolidation					= "Consolidation";
	/**
	 * The script suffix is appended to a physical ID to find a rule file. The two directory names
	 * are the subdirectories of each knowledge path entry that are searched for ordinary and for
	 * exclusive scripts.
	 */
	static final String _catrule_end					= ".CATRule";
	static final String _catruleexit_end				= ".CATRuleExit";
	static final String _script_dir						= "scripts";
	static final String _exclusive_script_dir			= "exclusivescripts";

	/**
	 * Logger names for the trace levels, from least to most verbose. They appear in that order in
	 * _tracesNames, and isTraceActive relies on that order.
	 */
	public static final String CKE_CUSTO_TRACES					= "CKE_CUSTO_TRACES";
	public static final String CKE_CUSTO_TRACES_MildlyVerbose	= "CKE_CUSTO_TRACES_MildlyVerbose";
	public static final String CKE_CUSTO_TRACES_Verbose			= "CKE_CUSTO_TRACES_Verbose";
	public static final String CKE_CUSTO_TRACES_VeryVerbose		= "CKE_CUSTO_TRACES_VeryVerbose";
	public static final String CKE_CUSTO_TRACES_VeryVeryVerbose	= "CKE_CUSTO_TRACES_VeryVeryVerbose";
	public static final String CKE_PRMCACHE_TRACES				= "CKE_PRMCACHE_TRACES";

	/**
	 * Read once at class load. Unless CKE_TEST_PRIORITYRULE is set, isPriorityCache is false for
	 * every CATRule expression, so the priority cycle of existsOpening finds nothing.
	 */
	private static final boolean is_priorityrule_test	= (System.getenv("CKE_TEST_PRIORITYRULE") != null);
	
	/**
	 * Order matters here. isTraceActive falls back from a requested level to the entries after it,
	 * so turning on a more verbose logger also enables every less verbose level.
	 */
	static final String[] _tracesNames = {
		CKE_CUSTO_TRACES,
		CKE_CUSTO_TRACES_MildlyVerbose,
		CKE_CUSTO_TRACES_Verbose,
		CKE_CUSTO_TRACES_VeryVerbose,
		CKE_CUSTO_TRACES_VeryVeryVerbose
	};
	
	/**
	 * One error holder per thread, created on first use and then reused. getLastErrorMessage hands
	 * out this same object, so the next run on that thread replaces its content.
	 */
	private static final ThreadLocal<KweBRErrorImpl> _br_error = ThreadLocal.withInitial(KweBRErrorImpl::new);
	
	/**
	 * Root shared by all adapters, built once under lockForSharedCache in parseFamilies. It is
	 * volatile so that the double-checked read sees the root only after fillWithOpenings has
	 * filled it.
	 */
	private static volatile BusinessRulesRoot _br_root = null;
	
	/**
	 * This adapter's private copy of the shared root. It is made on the first parseFamilies call
	 * and then extended by the PRM and configured adapters. existsOpening is called on this copy.
	 */
	private BusinessRulesRoot _br_root_local = null;
	
	/**
	 * Compiled expressions for CATRule bodies, keyed by the body object and reused across runs of
	 * this adapter unless getCacheType() returns 1. The map is concurrent, so lookups and inserts
	 * from several threads need no lock.
	 */
	private Map<KweBodyCATRule, KweExpression> _catrules_expressions = new ConcurrentHashMap<KweBodyCATRule, KweExpression>();
	
	/**
	 * Set once in the static block. It is true only when this class registered the JMX bean, and
	 * _incrInternals does nothing while it is false.
	 */
	static final boolean has_bean;
	/**
	 * Guards the one-time build of _br_root in parseFamilies.
	 */
	private static final Object lockForSharedCache = new Object();
	/**
	 * addPolicyOnContext writes the first name on the parameters and reads the second on the
	 * instance; the two names differ only in the case of their first letter.
	 */
	private static final String _ContextPolicy = "Policy";
	private static final String _ThisObjectPolicy = "policy";
	
	/**
	 * JMX-visible table of named counters. An entry is created at zero the first time a name is
	 * touched, so reading an unknown name also adds it.
	 */
	private static class KweBRServicesAdapterInternals implements KweBRServicesAdapterInternalsMXBean {
		private ConcurrentMap<String, AtomicInteger> _map = new ConcurrentHashMap<String, AtomicInteger>();
		
		/**
		 * putIfAbsent keeps creation race-free: if another thread inserted first, its counter is
		 * returned and the fresh one is discarded.
		 */
		private AtomicInteger _getOrCreate(String name) {
			AtomicInteger ai = new AtomicInteger();
			final AtomicInteger cur = _map.putIfAbsent(name, ai);
			
			if (cur != null) {
				ai = cur;
			}
			return ai;
		}
		
		@Override
		public void incrInternal(String name) {
			_getOrCreate(name).incrementAndGet();
		}

		@Override
		public int getInternal(String name) {
			return _getOrCreate(name).get();
		}

		/**
		 * Removes only the exact key given, not keys that merely start with it.
		 */
		@Override
		public void cleanInternal(String keyPrefix) {
			_map.remove(keyPrefix);
		}

		/**
		 * Writes every counter at info level to the named logger, sorted by name, so that two
		 * dumps can be compared line by line.
		 */
		@Override
		public void dumpInternal(String slf4jLoggerName) {
			Logger logger = LoggerFactory.getLogger(slf4jLoggerName);
			List<Entry<String, AtomicInteger>> l = new ArrayList<Entry<String, AtomicInteger>>(_map.entrySet());
			Collections.sort(l, new Comparator<Entry<String, AtomicInteger>>() {

				@Override
				public int compare(final Entry<String, AtomicInteger> o1, final Entry<String, AtomicInteger> o2) {
					return o1.getKey().compareTo(o2.getKey());
				}
				
			});
			logger.info("Dump internals {");
			for (Entry<String, AtomicInteger> entry : l) {
				logger.info(" {} = {}", entry.getKey(), entry.getValue().get());
			}
			logger.info("}");
		}
	}

	/**
	 * Increments a named counter by invoking incrInternal on the registered bean through the
	 * platform MBean server, by object name. It does nothing when has_bean is false or the bean is
	 * no longer registered, and it prints any failure instead of throwing it.
	 */
	static void _incrInternals(final String name) {
		if (has_bean) {
			try {
				final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				if (server != null) {
					ObjectName knwBeanName = new ObjectName("com.lanvebex.knowledge_impls:type=KweBRServicesAdapterInternalsMXBean,name=KweBRServicesAdapterInternals");
					if (server.isRegistered(knwBeanName)) {
						Object o = server.invoke(knwBeanName, "incrInternal", new Object[] { name }, new String[] { String.class.getName() });
						AtomicInteger ai = new AtomicInteger(0);
						
						if (o != null) {
							ai = (AtomicInteger)o;
						}
						
						ai.incrementAndGet();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	static {
		// Registers the counters bean only when the KweCache environment variable is set or
		// /resources/knowledge/MBean.txt is on the class path. A registration failure, such as a
		// bean already registered under that name, is printed and leaves has_bean false, so
		// counting is skipped rather than class loading failing.
		boolean has_bean_local = false;
		try {
			final boolean use_bean = System.getenv("KweCache") != null || (KweDictionary.class.getResource("/resources/knowledge/MBean.txt") != null);
			if (use_bean) {
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				ObjectName knwBeanName = new ObjectName("com.lanvebex.knowledge_impls:type=KweBRServicesAdapterInternalsMXBean,name=KweBRServicesAdapterInternals");
				server.registerMBean(new KweBRServicesAdapterInternals(), knwBeanName);
				has_bean_local = true;
			}
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException
				| MalformedObjectNameException e) {
			e.printStackTrace();
		}
		has_bean = has_bean_local;
	}
	
	/**
	 * Prefix such as "[main] ", built from the current thread name for trace lines.
	 */
	static String getThreadId() {
		return "[" + Thread.currentThread().getName() + "] ";
	}

	/**
	 * Returns the slf4j Logger to debug with, or null when tracing is off for this level. The
	 * requested logger wins if its debug level is on. Otherwise, for a name from _tracesNames, the
	 * loop checks that entry and every more verbose one after it and returns the first enabled
	 * logger. Names are compared by reference, so callers pass the constants themselves. Example:
	 * asking for CKE_CUSTO_TRACES_Verbose when only VeryVerbose is at debug returns the
	 * VeryVerbose logger. A name outside the array, like CKE_PRMCACHE_TRACES, only checks its own
	 * logger.
	 */
	static Object isTraceActive(final String name) {
		Logger l = LoggerFactory.getLogger(name);
		
		if (l != null && l.isDebugEnabled()) {
			return l;
		} else {
			boolean must_look = false;
			for (int i = 0; i < _tracesNames.length; i++) {
				if (_tracesNames[i] == name) {
					must_look = true;
				}
				
				if (must_look) {
					Logger lcur = LoggerFactory.getLogger(_tracesNames[i]);
					if (lcur != null && lcur.isDebugEnabled()) {
						return lcur;
					}
				}
			}
			
			return null;
		}
	}

	/**
	 * printBusinessRulesTrace : accepte tous les parametres de slf4J 
	 * */
	public static void printBusinessRulesTrace(final String level, final String msg, final Object... params) {
		// Any failure while tracing, such as a bad cast or a formatting error, is printed and
		// swallowed, so a tracing problem does not reach the caller.
		try {
			final Logger logger = (Logger)isTraceActive(level);
			
			if (logger != null) {
				logger.debug(msg, params);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only for stacks deeper than eight frames. Keeps at most six method names from
	 * com.lanvebex callers outside the listed packages, e.g. "[stack=save/commit/..]".
	 */
	private static String _getLastStackElements() {
		String getname = "";
		final StackTraceElement[] elts = Thread.currentThread().getStackTrace();
		// Frames are filtered by class name before the limit is applied, so the names kept are the
		// first matching frames from the top of the stack, nearest caller first. A shallow stack
		// gives an empty string.
		if (elts != null && elts.length > 8) {
			getname = "[stack=" + Arrays.stream(elts)
			.filter(f -> f.getClassName().startsWith("com.lanvebex"))
			.filter(f -> !(
						 f.getClassName().startsWith("com.lanvebex.knowledge_impls") ||
						 f.getClassName().startsWith("com.lanvebex.Knowledge_Procs") ||
						 f.getClassName().startsWith("com.lanvebex.iPLMDictionary") ||
						 f.getClassName().startsWith("com.lanvebex.iPLMBusinessLogicsOnTypes"))
					)
			.limit(6)
			.map(m -> m.getMethodName())
			.collect(Collectors.joining("/")) + "/..]";
		}
		return getname;
	}

	/**
	 * printBusinessRulesTraceWithStack : accepte tous les parametres de slf4J 
	 * plus des elements de stack (au plus six elements, ceux contenant com.lanvebex)
	 * */
	public static void printBusinessRulesTraceWithStack(final String level, final String msg, final Object... params) {
		try {
			final Logger logger = (Logger)isTraceActive(level);
			
			if (logger != null) {
				String getname = "";
				try {
					getname = _getLastStackElements();
				} catch (Exception ex) {
					getname = "<stack error>";
				}
				// The stack text becomes one extra trailing argument, filled by the " {}" added to
				// the message. With params [a, b] the logger gets [a, b, stack]; a null params
				// array gives just [stack].
				Object[] nparams = new Object[params == null ? 1 : (params.length + 1)];
				if (params == null) {
					nparams[0] = getname;
				} else {
					System.arraycopy(params, 0, nparams, 0, params.length);
					nparams[params.length] = getname;
				}
				logger.debug(msg + " {}", nparams);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overload for a logger that isTraceActive has already resolved. A null or non-Logger value
	 * does nothing, which lets callers pass the isTraceActive result unchecked. Overload
	 * resolution picks this version whenever the first argument's static type is not String, for
	 * example a Logger variable.
	 */
	static void printBusinessRulesTrace(final Object logger0, final String msg, final Object... params) {
		try {
			if (logger0 instanceof Logger) {
				final Logger logger = (Logger)logger0;
				logger.debug(msg, params);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the context's transaction type code to a label for traces. Codes 0 to 3 give inactive,
	 * read, update and abort; any other code keeps "<inconnu>"; a failure to read the code gives
	 * "<erreur : message>".
	 */
	private static String getM1TransactionString(final Context ctx) {
		String s = "<inconnu>";
		try {
			switch(ctx.getTransactionType()) {
				case 0: s = "inactive";break;
				case 1: s = "read";break;
				case 2: s = "update";break;
				case 3: s = "abort";break;
			}
		} catch (final Exception ex) {
			s = "<erreur : " + ex.getMessage() + ">";
		}
		return s;
	}

	/**
	 * Logs the start of a run at the base level, with the opening, the instance's display name
	 * and, for a matrix Context, its user, role, vault and tenant. The name is the Name attribute,
	 * or PLM_ExternalID when Name is missing or empty, or "null" when there is no instance. At the
	 * mildly verbose level it also dumps the fact and the parameters. At the very verbose level it
	 * logs the transaction status before and after those dumps, which read attribute values
	 * through the context.
	 */
	static void printBusinessRulesTraceInit(final String what, final Object obctx, final String openingId, final IKweInstance instance, final IKweInstance parameters) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				String name = "null";
				
				if (instance != null) {
					IKweValue kv = instance.getValue(obctx, "Name");
					
					if (kv == null || kv.asString().equals("")) {
						kv = instance.getValue(obctx, "PLM_ExternalID");
					}
					
					if (kv != null) {
						name = kv.asString();
					}
				}
				
				String msgctx = "";
				Context mctx = null;
				if (obctx instanceof Context) {
					mctx = (Context)obctx;
					msgctx = " (M1 ctx : user=" + mctx.getUser() + "/role=" + mctx.getRole() + "/vault=" + mctx.getVault() + "/tenant=" + mctx.getTenant() + ")";
				}
				KweBRServicesAdapter.printBusinessRulesTrace(l, "Init{} : <{}> on object <{}>{}", what, openingId, name, msgctx);
				
				Logger lmv = (Logger)isTraceActive(CKE_CUSTO_TRACES_MildlyVerbose);
				
				if (lmv != null) {
					Logger lvv = (Logger)isTraceActive(CKE_CUSTO_TRACES_VeryVerbose);
					
					if (mctx != null && lvv != null) {
						KweBRServicesAdapter.printBusinessRulesTrace(lvv, " Transaction status before dump = {}", getM1TransactionString(mctx));
					}
					
					KweBRServicesAdapter.printBusinessRulesTrace(lmv, " FactInInput =");
					KweBRServicesAdapter.dumpInstance(lmv, obctx, instance);
					KweBRServicesAdapter.printBusinessRulesTrace(lmv, " ParametersInInput = ");
					KweBRServicesAdapter.dumpInstance(lmv, obctx, parameters);
					
					if (mctx != null && lvv != null) {
						KweBRServicesAdapter.printBusinessRulesTrace(lvv, " Transaction status after dump = {}", getM1TransactionString(mctx));
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of printBusinessRulesTraceInit, run after the rule. It logs nothing at the base
	 * level. From the mildly verbose level on, it dumps the fact and parameters as they stand
	 * after execution, with the same transaction bracketing at the very verbose level.
	 */
	static void printBusinessRulesTraceExit(final Object obctx, final String what, final String openingId, final IKweInstance instance, final IKweInstance parameters) {
		try {
			Logger lmv = (Logger)isTraceActive(CKE_CUSTO_TRACES_MildlyVerbose);
			
			if (lmv != null) {
				Context mctx = null;
				if (obctx instanceof Context) {
					mctx = (Context)obctx;
				}
				Logger lvv = (Logger)isTraceActive(CKE_CUSTO_TRACES_VeryVerbose);
				if (mctx != null && lvv != null) {
					KweBRServicesAdapter.printBusinessRulesTrace(lvv, " Transaction status before dump = {}", getM1TransactionString(mctx));
				}
				KweBRServicesAdapter.printBusinessRulesTrace(lmv, " FactInOutput = ");
				KweBRServicesAdapter.dumpInstance(lmv, obctx, instance);
				KweBRServicesAdapter.printBusinessRulesTrace(lmv, " ParametersInOutput = ");
				KweBRServicesAdapter.dumpInstance(lmv, obctx, parameters);
				if (mctx != null && lvv != null) {
					KweBRServicesAdapter.printBusinessRulesTrace(lvv, " Transaction status after dump = {}", getM1TransactionString(mctx));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Traces a script whose condition held. A physical ID made of exactly four dot-separated
	 * tokens, such as "a.b.c.d", is also opened as a BusinessObject to append its description.
	 * That lookup casts the context to a matrix Context, and any failure there just leaves the
	 * bare ID.
	 */
	public static void printBusinessRulesTraceRedirectionPossible(final IKweInstance instance, final OpeningTypeScripts ots, final String physicalID, final ConditionScript cs, final Object obctx) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				String add_info = physicalID;
				
				StringTokenizer st = new StringTokenizer(physicalID, ".");
				
				if (st.countTokens() == 4) {
					try {
						BusinessObject cxt_bo = new BusinessObject(physicalID);
						cxt_bo.open((Context)obctx);
						add_info += " (" + cxt_bo.toString() + ")";
						cxt_bo.close((Context)obctx);
					} catch (final Exception ignore) {
					}
				}

				KweBRServicesAdapter.printBusinessRulesTrace(l, "Redirection (2) possible <{},{}, {}/{}> -> {} : {}", ots.opening, ots.exposedType, ots.projectName, ots.solutionName, add_info, cs.toString(instance));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void printBusinessRulesTraceRedirectionRejetee(final IKweInstance instance, final OpeningTypeScripts ots, final String physicalID, final ConditionScript cs) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(l, "Redirection (2) rejetee <{},{}, {}/{}> -> {} : {}", ots.opening, ots.exposedType, ots.projectName, ots.solutionName, physicalID, cs.toString(instance));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * result is the complexity score that made this script the current best.
	 */
	public static void printBusinessRulesTraceRedirectionSelectionnee(final IKweInstance instance, final String openingId, final ConditionScript scr, final int result) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(l, "Redirection (2) selectionnee <{}> : {} (precision = {})", openingId, scr.toString(instance), result);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the script actually handed to the execution structure.
	 */
	public static void printBusinessRulesTraceRedirectionSelectionnee(final String openingId, final String physicalId) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(l, "Redirection (2) <{}> -> {}", openingId, physicalId);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Logged when several scripts tie at the best complexity, so none is chosen and existsOpening
	 * reports -1.
	 */
	public static void printBusinessRulesTraceRedirectionConflictuelle(final String openingId) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(l, "Redirection (2) conflictuelle <{}>", openingId);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * result is the code returned by existsOpening, for example 0 for a direct or matching script
	 * and -5 for none.
	 */
	public static void printBusinessRulesTraceHasOpening(final String openingId, final IKweType t, final int result) {
		try {
			Logger l = (Logger)isTraceActive(CKE_CUSTO_TRACES);
			
			if (l != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(l, "hasOpening('{},{}') : {}", openingId, t == null ? "<null>" : t.getName(), result);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}	
	}

	public static void printBusinessRulesTraceURLProblem(final URL u, final Exception e) {
		try {
			KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES_Verbose, "Unusable URL {} : {}", u, e.getMessage());
		} catch (final Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Converts a URL to a File through its URI. It returns null for a null URL, and also for a URL
	 * that is not a usable file URI, after a verbose trace.
	 */
	public static File fromURLtoFile(final URL u) {
		File f = null;
		
		try {
			if (u != null) {
				f = new File(u.toURI());
			}
		} catch (final Exception e) {
			KweBRServicesAdapter.printBusinessRulesTraceURLProblem(u, e);
		}
		
		return f;
	}

	/**
	 * Writes one line for the instance's name, main type and implementation class, one line for
	 * its other supported types, then every attribute of every supported type, sorted by name.
	 * Attributes that have an access object are shown as computed and are not read through
	 * getValue. A read that throws is shown in place of the value, with the exception message only
	 * at the very verbose level. A null instance prints nulls and no attributes.
	 */
	static void dumpInstance(final Logger l, final Object obctx, final IKweInstance instance) {
		String name = null;
		String typename = null;
		String cls = null;
		String implname = null;
        IKweType [] types = null;
        int jstart = 0;
        int tlen = 0;

		if (instance != null) {
			IKweValue kv = instance.getValue(obctx, "Name");
			
			if (kv == null || kv.asString().equals("")) {
				kv = instance.getValue(obctx, "PLM_ExternalID");
			}
			
			if (kv != null) {
				name = kv.asString();
			}
			
			IKweType t = instance.getType();
			
			if (t != null) {
				typename = t.getName();
			}
			
	        types = instance.listSupportedTypes();
	        tlen = types != null ? types.length : 0;

	        for (int j = 0; j < tlen; j++) {
	        	IKweType td = types[j];
	        	
	            if (td != null) {
	            	// The main type is left out of this list; cls stays null when there are no
	            	// other types.
	            	if (!td.getName().equals(typename)) {
	            		cls = (cls == null ? "" : (cls + ", ")) + td.getName();
	            	}
	            }
	        }
			
			implname = instance.getClass().getName();
		}
		
		KweBRServicesAdapter.printBusinessRulesTrace(l, " - Knowledge name <{}> Type <{}> Impl <{}>", name, typename, implname);
		KweBRServicesAdapter.printBusinessRulesTrace(l, "   - Additional supported types : {}", cls);
		
        // jstart is 0, so attributes of every supported type, the main type included, are listed.
        // An attribute present in several types' maps may therefore appear once per type.
        for (int j = jstart; j < tlen; j++) {
        	IKweType td = types[j];
            if (td != null) {
	            Map<String, IKweAttribute> attrs = td.getAttributes(true);
	            
	            if (attrs != null) {
	            	List<Entry<String, IKweAttribute>> la = new ArrayList<Entry<String, IKweAttribute>>(attrs.entrySet());
	            	
	            	Collections.sort(la, new Comparator<Entry<String, IKweAttribute>>() {
								@Override
								public int compare(final Entry<String, IKweAttribute> o1, final Entry<String, IKweAttribute> o2) {
									return o1.getKey().compareTo(o2.getKey());
								}
							});
	            	
	            	for (Entry<String, IKweAttribute> attr : la) {
			            IKweAttribute ia = attr.getValue();
	            		
			            if (ia != null) {
			            	String value = null;
			            	
							if (ia.getAttributeAccess() != null) {
							    value = "<computed attribute>";
	                        } else {
	                        	try {
	                                IKweValue iv = instance.getValue(obctx, ia.getName());
	                                
	                                if (iv != null) {
	                                    value = iv.asString();
	                                }
	                            } catch (final Exception e) {
	                            	Logger lvv = (Logger)isTraceActive(CKE_CUSTO_TRACES_VeryVerbose);
	                            	
	                            	if (lvv != null) {
	                            		value = "<exception raised while IKweInstance.getValue() : " + e.getMessage() + ">";	
	                            	} else {
	                            		value = "<exception raised while IKweInstance.getValue() !!>";
	                            	}
	                            }
	                        }
							KweBRServicesAdapter.printBusinessRulesTrace(l, "   - Attribute : {}<{}> = {}", ia.getName(), ia.getType().getName(), value);
			            }
	            	}
	            }
            }
        }
	}

	/**
	 * Maps the separate precedence flag back to the body-prefix form. "Yes" prepends the
	 * HASPRIORITY marker and "No" the NOPRIORITY marker; any other value, null included, returns
	 * the body unchanged.
	 */
	public static String fromNewBodyAndPrecedenceToOldBody(final String body, final String precedence) {
		String oldBody = body;
		
		if ("Yes".equals(precedence)) {
			oldBody = "/* -- HASPRIORITY -- */  " + body;
		} else if ("No".equals(precedence)) {
			oldBody = "/* -- NOPRIORITY -- */  " + body;
		}
		
		return oldBody;
	}

	/**
	 * Per-thread error record filled by executeExpressionInternal. It holds the opening being run
	 * and a list of KweBRSimpleError, one per parse or evaluation error.
	 * executeRuleServiceInternal resets both at the start of each run.
	 */
	@SuppressWarnings({ "unused", "serial" })
	public static class KweBRErrorImpl extends KweBRError {
		
		// Error entry built from a parse or evaluation failure. The original failure is kept as
		// its cause, together with the fact type, error code, rule name and position.
		public class KweBRSimpleError extends Throwable {
			private static final long serialVersionUID = -6624774289724251500L;
			private final String _typeName;
			private final int _errorType;
			private final String _ruleName;
			private final String _message;
			private final int _lineNumber;
			private final int _columnNumber;
	
			public KweBRSimpleError(final String typeName, final int errorType, final String ruleName, final Throwable cause, final int l, final int c) {
				super(cause);
				_typeName = typeName;
				_errorType = errorType;
				_ruleName = ruleName;
				
				// For a parse error, the message comes from the error's inner KWE cause rather
				// than from the wrapper.
				if (cause instanceof KweParseError) {
					KweParseError pr = (KweParseError)cause;
					_message = pr.getKweCause().getMessage();
				} else {
					_message = cause.getMessage();
				}
				
				_lineNumber = l;
				_columnNumber = c;
			}
	
			public int line() {
				return _lineNumber;
			}
			
			public int column() {
				return _columnNumber;
			}
	
			public String kweMessage() {
				return _message;
			}
	
			/**
			 * Builds a one-line summary whose fields depend on the error type. Codes 0 to 3 are
			 * named and other codes show '?'. Message and line appear only for types 1 and 2, and
			 * column only for type 1. Example for a parse error: [ Fact type = 'Part', err type =
			 * Parse error, rule name = 'R1', Message = 'm', Line = 3, Column = 7].
			 */
			@Override
			public String getMessage() {
				StringBuffer sb = new StringBuffer();
				sb.append("[ Fact type = '").append(_typeName).append('\'');
				sb.append(", err type = ");
				switch(_errorType) {
					case 0: sb.append("Persistency problem");break;
					case 1: sb.append("Parse error");break;
					case 2: sb.append("Evaluation error");break;
					case 3: sb.append("Unknown error");break;
					default: sb.append('?');
				}
				sb.append(", rule name = '").append(_ruleName).append('\'');
				
				if (_errorType == 1 || _errorType == 2) {
					sb.append(", Message = '").append(_message).append('\'');
					sb.append(", Line = ").append(_lineNumber);
				
					if (_errorType == 1) {
						sb.append(", Column = ").append(_columnNumber);
					}
				}
				sb.append(']');
				return sb.toString();
			}
		}
		private List<Throwable> _errors = new ArrayList<Throwable>();

		// Returns a read-only view over the live list, not a snapshot. A later clean on this
		// thread empties what the caller sees.
		public List<Throwable> getErrors() {
			return Collections.unmodifiableList(_errors);
		}
		
		private String _opening_id = null;
		
		public void clean() {
			_errors.clear();
			_opening_id = null;
		}
		
		public void setOpeningId(final String id) {
			_opening_id = id;
		}
		
		public String getOpeningId() {
			return _opening_id;
		}
		
		// executeExpressionInternal uses errorType 1 for parse errors, which carry a column, and 2
		// for evaluation errors, which carry column -1.
		public void addSimpleError(final String typeName, final int errorType, final String ruleName, final Throwable cause, final int l, final int c) {
			_errors.add(new KweBRSimpleError(typeName, errorType, ruleName, cause, l, c));
		}
	}

	/**
	 * Optional second adapter whose fillWithOpenings adds its openings to this adapter's local
	 * root in parseFamilies. Null means there is none.
	 */
	abstract public KweBRServicesAdapter getPRMImplementation();
	
	/**
	 *  classe de base d'une expression : avec le nom physique du cache et le type du scenario DS métier associe
	 * */
	public static abstract class CacheNameExpression {
		/**
		 * physicalID names the script and realType is the exposed type it was registered under.
		 * existsOpening and addANDCondition match scripts by physicalID alone.
		 */
		public final String realType;
		public final String physicalID;
		
		public CacheNameExpression(final String realType, final String physicalID) {
			this.realType = realType;
			this.physicalID = physicalID;
		}

		public abstract boolean expressionCanBeGenerated();

		public abstract boolean isExclusive();
		
		/**
		 * The CATRule subclass returns true. For a single execution, existsOpening's selection
		 * ranks a non-DS candidate above any DS one.
		 */
		public boolean isDSCache() { return false; };
		
		public boolean isPriorityCache(final Object obctx) { return false; };

		abstract public KweBodyPersistence getBodyPersistence(final Object ctx, final boolean isValidation, final String exposedType);
	}
	
	/**
	 *  via CATRule : l'URL donne la position du script
	 * */
	public static class CacheNameExpressionCATRule extends CacheNameExpression {
		/**
		 * readable starts true and becomes false once the URL is missing or cannot be opened;
		 * nothing in this class sets it back. deepCopy shares instances of this class between the
		 * shared root and every copy, so the readability check is synchronized.
		 */
		public final pairCATRuleTimestamp urlinfo;
		public boolean readable;
		private final boolean isExclusive;
		
		public CacheNameExpressionCATRule(final String realType, final String physicalID, final pairCATRuleTimestamp urlinfo0, boolean isExclusive) {
			super(realType, physicalID);
			
			pairCATRuleTimestamp _urlinfo = urlinfo0;
			
			// With no URL given, each directory of the knowledge path is searched in order for
			// <dir>/scripts/<physicalID>.CATRule, or under exclusivescripts for an exclusive
			// script, and the first regular file found is kept. Example, on a system whose path
			// separator is ':', with path "/k1:/k2" and ID "Check": /k1/scripts/Check.CATRule is
			// tried first, then /k2/scripts/Check.CATRule. A URL conversion failure stops the
			// search and leaves urlinfo null.
			if (urlinfo0 == null) {
				final String dir = KweBRServices.getKnowledgePath();
				
				if (dir != null) {
					for (final String a_dir : dir.split(File.pathSeparator)) {
						File f = new File(a_dir + File.separator + (isExclusive ? KweBRServicesAdapter._exclusive_script_dir : KweBRServicesAdapter._script_dir) + File.separator + physicalID + KweBRServicesAdapter._catrule_end);
						
						if (f.exists() && f.isFile()) {
							try {
								_urlinfo = new pairCATRuleTimestamp(f.toURI().toURL(), isExclusive, f.exists() ? f.lastModified() : -1l);
								break;
							} catch (final MalformedURLException e2) {
								break;
							}
						}
					}
				}
			}
			
			this.urlinfo = _urlinfo;
			this.readable = true;
			this.isExclusive = isExclusive;
		}
		
		public boolean isDSCache() { return true; };
		
		/**
		 * Priority is read from the script's URL. It is true only in priority-test mode and when
		 * the URL text contains "_prioritaire"; obctx is not used.
		 */
		public boolean isPriorityCache(final Object obctx) {
			if (!is_priorityrule_test) {
				return false;
			}
			return this.urlinfo != null && this.urlinfo.ruleURL.toString().contains("_prioritaire");
		};
		
		@Override
		public boolean isExclusive() {
			return isExclusive;
		}
		
		/**
		 * While the script is still readable, each call opens and closes the URL stream to check
		 * that the file is reachable. The first failure, or a missing URL, marks it unreadable,
		 * and later calls return false without touching the file.
		 */
		@Override
		public synchronized boolean expressionCanBeGenerated() {
			if (this.readable) {
				if (this.urlinfo != null) {
					if (this.urlinfo.ruleURL != null) {
						try {
							final InputStream is = this.urlinfo.ruleURL.openStream();
							if (is != null) {
								is.close();
							}
						} catch (final Exception e) {
							this.readable = false;
						}
					} else {
						this.readable = false;
					}
				} else {
					this.readable = false;
				}
			}
			
			return this.readable;
		}

		/**
		 * Returns null when no URL was found. Otherwise the body is named <physicalID>.CATRule and
		 * carries the URL's timestamp, the registration type, the exposed type of the current run
		 * and the validation flag.
		 */
		@Override
		public KweBodyPersistence getBodyPersistence(final Object ctx, final boolean isValidation, final String exposedType) {
			KweBodyCATRule b = null;
			if (this.urlinfo != null && this.urlinfo.ruleURL != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "RuleFound : Script file found <{}>", this.urlinfo.ruleURL);
				b = new KweBodyCATRule(this.physicalID + ".CATRule", this.urlinfo.ruleURL, urlinfo.ts, this.realType, exposedType, isValidation);
			}
			return b;
		}
	}
	
	/**
	 * Deferred factory keyed by physical ID. getCacheNameExpression compares IDs first and calls
	 * build only when no expression with that ID exists yet for the type, so one expression object
	 * serves every condition that names the same script.
	 */
	public abstract static class CacheNameExpressionBuilder {
		public abstract String getPhysicalID();
		
		public abstract CacheNameExpression build(String realType);
	}
	
	/**
	 * Script location together with its exclusive flag and the file's last-modified time, taken
	 * when the file was found.
	 */
	static class pairCATRuleTimestamp {
		final URL ruleURL;
		final boolean isExclusive;
		final long ts;
		
		pairCATRuleTimestamp(final URL url, boolean isExclusive, long ts) {
			this.ruleURL = url;
			this.isExclusive = isExclusive;
			this.ts = ts;
		}
	}
	
	public static class CacheNameExpressionBuilderCATRule extends CacheNameExpressionBuilder {
		
		private final String physicalID;
		private final pairCATRuleTimestamp urlinfo;
		private final boolean isExclusive;
	
		public CacheNameExpressionBuilderCATRule(final String physicalID, final pairCATRuleTimestamp urlinfo, final boolean isExclusive) {
			this.physicalID = physicalID;
			this.urlinfo = urlinfo;
			this.isExclusive = isExclusive;
		}
		
		@Override
		public String getPhysicalID() {
			return this.physicalID;
		}
		
		@Override
		public CacheNameExpression build(String realType) {
			return new CacheNameExpressionCATRule(realType, this.physicalID, this.urlinfo, isExclusive);
		}
	}
	
	/**
	 * Condition tree that guards a script. eval decides whether it holds. staticComplexity counts
	 * the leaves a match needs, and complexity uses the instance-dependent count when an instance
	 * is given, otherwise the static count. existsOpening ranks candidate scripts by this number,
	 * keeping the highest.
	 */
	public static abstract class ConditionRoot {
		
		public abstract boolean eval(IKweInstance instance);
		
		public abstract int staticComplexity();
		/**
		 * Default scoring: the full static weight when the condition holds for the instance,
		 * otherwise 0. For a leaf this gives 1 or 0.
		 */
		public int dynamicComplexity(IKweInstance instance) {
			int i = 0;
			if (eval(instance)) {
				i = staticComplexity();
			}
			return i;
		}
		public final int complexity(IKweInstance instance) {
			int i = 0;
			if (instance != null) {
				i = dynamicComplexity(instance);
			} else {
				i = staticComplexity();
			}
			return i;
		}
		
		public abstract String toString(IKweInstance instance);
		
		public abstract ConditionRoot deepCopy();
	}
	
	/**
	 * Leaf test attribute == value, made on the string form of the attribute, which is read with a
	 * null context. An absent attribute or a null string never matches. The leaf is immutable, so
	 * deepCopy returns this, and equality is by attribute name and value.
	 */
	public static final class ConditionSimple extends ConditionRoot {
		public final String attributeName;
		public final String attributeValue;
		
		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof ConditionSimple)) {
				return false;
			}
			
			if (this == o) {
				return true;
			}
			
			ConditionSimple cxo = (ConditionSimple)o;
			
			return cxo.attributeName.equals(attributeName) && cxo.attributeValue.equals(attributeValue);
		}
		
		@Override
		public int hashCode() {
			return attributeName.hashCode() + attributeValue.hashCode();
		}
		
		public ConditionSimple(final String attributeName, final String attributeValue) {
			this.attributeName = attributeName;
			this.attributeValue = attributeValue;
		}
		
		@Override
		public boolean eval(IKweInstance instance) {
			if (instance != null) {
				IKweValue i = instance.getValue(null, attributeName);
				if (i != null) {
					String val = i.asString();
					
					if (val != null) {
						return val.equals(attributeValue);
					}
				}
			}
			
			return false;
		}

		@Override
		public int staticComplexity() {
			return 1;
		}
		
		/**
		 * With an instance, the current value is shown in brackets, e.g. Kind[Assembly]==Part for
		 * a failing test; without one it shows just Kind==Part.
		 */
		@Override
		public String toString(IKweInstance instance) {
			StringBuffer sb = new StringBuffer(attributeName);

			if (instance != null) {
				IKweValue i = instance.getValue(null, attributeName);
				if (i != null) {
					sb.append('[').append(i.asString()).append(']');
				} else {
					sb.append("<null>");
				}
			}
			sb.append("==").append(attributeValue);
			return sb.toString();
		}
		
		@Override
		public ConditionRoot deepCopy() {
			return this;
		}

	}

	/**
	 * Children are held as an empty list, then a singleton list, then an ArrayList once a second
	 * child is added. setSubConditions keeps the caller's own list when it has two or more
	 * entries, and getSubConditions returns the stored list. Changes must go through
	 * addSubCondition, because the singleton forms reject add.
	 */
	public static abstract class ConditionComposite extends ConditionRoot {
		private List<ConditionRoot> _subConditions = Collections.emptyList();
		
		public abstract String toStringOperator();
		
		@Override
		public String toString(IKweInstance instance) {
			StringBuffer sb = new StringBuffer(toStringOperator());

			sb.append('(');
			for (Iterator<ConditionRoot> it = _subConditions.iterator(); it.hasNext();) {
				ConditionRoot cr = it.next();
				sb.append(cr.toString(instance));
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			
			sb.append(')');
			return sb.toString();
		}
		
		/**
		 * Copies each child with deepCopy into a new ArrayList, so the copy's AND and OR nodes are
		 * new objects while ConditionSimple leaves are shared.
		 */
		protected List<ConditionRoot> copySubConditions() {
			final List<ConditionRoot> l = new ArrayList<ConditionRoot>();
			
			for (ConditionRoot c : _subConditions) {
				l.add(c.deepCopy());
			}
			
			return l;
		}
		
		/**
		 * The conversion at size one is needed because the singleton list rejects add.
		 */
		public void addSubCondition(final ConditionRoot cs) {
			if (_subConditions.size() == 0) {
				_subConditions = Collections.singletonList(cs);
			} else {
				if (_subConditions.size() == 1) {
					_subConditions = new ArrayList<ConditionRoot>(_subConditions);
				}
				_subConditions.add(cs);
			}
		}
		
		public List<ConditionRoot> getSubConditions() {
			return _subConditions;
		}
		
		public void setSubConditions(final List<ConditionRoot> sc) {
			if (sc == null || sc.size() == 0) {
				_subConditions = Collections.emptyList();
			} else {
				if (sc.size() == 1) {
					_subConditions = Collections.singletonList(sc.iterator().next());
				} else {
					_subConditions = sc;
				}
			}
		}
	}

	public static class ConditionAND extends ConditionComposite {
		/**
		 * Stops at the first child that fails. With no children the result is true.
		 */
		@Override
		public boolean eval(IKweInstance instance) {
			boolean val = true;
			Iterator<ConditionRoot> it = getSubConditions().iterator();
			
			while (it.hasNext() && val) {
				ConditionRoot cur = it.next();
				val = cur.eval(instance);
			}
			
			return val;
		}
		
		/**
		 * The weight is the sum of the children's weights, e.g. and(a==1, b==2) weighs 2.
		 */
		@Override
		public int staticComplexity() {
			int i = 0;
			
			for (ConditionRoot cr : getSubConditions()) {
				i += cr.staticComplexity();
			}
			
			return i;
		}
		
		/**
		 * Sums each child's own instance score, so partial matches count. For and(a==1, b==2) on
		 * an instance where only a equals 1, the score is 1 even though the AND itself is false.
		 */
		@Override
		public int dynamicComplexity(IKweInstance instance) {
			int i = 0;
			
			for (ConditionRoot cr : getSubConditions()) {
				i += cr.dynamicComplexity(instance);
			}
			
			return i;
		}
		
		@Override
		public String toStringOperator() {
			return "and";
		}
		
		@Override
		public ConditionRoot deepCopy() {
			ConditionAND cx = new ConditionAND();
			cx.setSubConditions(copySubConditions());
			return cx;
		}

	}

	public static class ConditionOR extends ConditionComposite {
		/**
		 * True as soon as one child holds. With no children, val stays true, so an OR without
		 * conditions matches any instance.
		 */
		@Override
		public boolean eval(IKweInstance instance) {
			boolean val = true;

			for (ConditionRoot cr : getSubConditions()) {
				val = cr.eval(instance);
				if (val) {
					break;
				}
			}
			
			return val;
		}

		/**
		 * The weight of the heaviest child: or(and(a==1, b==2), c==3) weighs 2.
		 */
		@Override
		public int staticComplexity() {
			int i = 0;
			
			for (ConditionRoot cr : getSubConditions()) {
				final int c = cr.staticComplexity();
				if (c >= i) {
					i = c;
				}
			}
			
			return i;
		}
		
		/**
		 * The highest instance score among the children. For the same tree on an instance where
		 * only c equals 3, the score is 1.
		 */
		@Override
		public int dynamicComplexity(IKweInstance instance) {
			int i = 0;
			
			for (ConditionRoot cr : getSubConditions()) {
				final int c = cr.dynamicComplexity(instance);
				if (c >= i) {
					i = c;
				}
			}
			
			return i;
		}
		
		@Override
		public String toStringOperator() {
			return "or";
		}
		
		@Override
		public ConditionRoot deepCopy() {
			ConditionOR cs = new ConditionOR();
            cs.setSubConditions(copySubConditions());
            return cs;
		}

	}
	
	/**
	 * Disjunction of the AND groups registered for one script, tied to the expression it selects.
	 * A script registered without any condition has no children, so eval is true for every
	 * instance and its complexity is 0, which ranks it below conditioned matches.
	 */
	public static class ConditionScript extends ConditionOR {
		public final CacheNameExpression expression;
		
		public ConditionScript(final CacheNameExpression ce) {
			this.expression = ce;
		}
		
		@Override
		public int staticComplexity() {
			List <ConditionRoot> lc = getSubConditions();
			
			if (lc == null || lc.size() == 0) {
				return 0;
			} else {
				return super.staticComplexity();
			}
		}
		
		@Override
		public int dynamicComplexity(IKweInstance instance) {
			List <ConditionRoot> lc = getSubConditions();
			
			if (lc == null || lc.size() == 0) {
				return 0;
			} else {
				return super.dynamicComplexity(instance);
			}
		}
	}

	/**
	 * Scripts for one opening, exposed type, project and solution, each held as a ConditionScript.
	 * _hasPriorityRules caches whether any script is a priority one: 0 means unknown, 1 yes, 2 no.
	 * Adding a condition resets it to 0.
	 */
	public static class OpeningTypeScripts {
		public final String opening;
		public final String solutionName;
		public final String projectName;
		public final String exposedType;

		
		/**
		 * Created inside this file by BusinessRulesRoot, through getOpeningTypeScripts and when
		 * copying or exporting the table.
		 */
		private OpeningTypeScripts(final String o, final String sn, final String pn, final String et) {
			opening = o;
			solutionName = sn;
			projectName = pn;
			exposedType = et;
		}
		
		private List<ConditionScript> scripts = Collections.emptyList();
		private int _hasPriorityRules = 0;
		
		/**
		 * Each add replaces the list with a new one instead of mutating it, so a list object
		 * obtained earlier keeps its old content.
		 */
		private void addScript(final ConditionScript cs) {
			if (scripts.size() == 0) {
				scripts = Collections.singletonList(cs);
			} else {
				scripts = new ArrayList<ConditionScript>(scripts);
				scripts.add(cs);
			}
		}
		
		/**
		 * Registers one AND group for the script named by the builder. The script's existing
		 * ConditionScript is reused if there is one; otherwise the expression comes from br_root
		 * keyed by this exposed type, so it is shared with other entries. A null cand adds the
		 * script with no extra condition. Several AND groups on one script become alternatives
		 * under its OR.
		 */
		public void addANDCondition(final CacheNameExpressionBuilder cneb, final BusinessRulesRoot br_root, final ConditionAND cand) {
			_hasPriorityRules = 0;
			ConditionScript scr = null;
			final Iterator<ConditionScript> itsl = scripts.iterator();
			
			while (itsl.hasNext() && scr == null) {
				ConditionScript cs = itsl.next();
				if (cs.expression.physicalID.equals(cneb.getPhysicalID())) {
					scr = cs;
				}
			}
			
			if (scr == null) {
				final CacheNameExpression scrce = br_root.getCacheNameExpression(cneb, this.exposedType);
				scr = new ConditionScript(scrce);
				this.addScript(scr);
			}
			
			if (cand != null) {
				scr.addSubCondition(cand);
			}
		}
		
		/**
		 * Computed on the first call after a change and cached until the next addANDCondition;
		 * obctx matters only for that first computation.
		 */
		public boolean has_atleast_one_highpriority_rule(final Object obctx) {
			if (_hasPriorityRules == 0) {
				_hasPriorityRules = 2;
				
				for (final ConditionScript cs : scripts) {
					if (cs.expression.isPriorityCache(obctx)) {
						_hasPriorityRules = 1;
						break;
					}
				}
			}
			return _hasPriorityRules == 1;
		}
	}
	
	/**
	 * Redirection table. families maps an opening to exposed types, and each type to one
	 * OpeningTypeScripts per project/solution; expressions_realType maps a type name to the script
	 * expressions created for it. Inner maps and lists stay in singleton form until a second entry
	 * forces a mutable copy. The shared instance is filled before it is published in
	 * parseFamilies, and later fills go to each adapter's own copy.
	 */
	public static class BusinessRulesRoot {
		private Map<String, Map<String, List<OpeningTypeScripts> > > families = new HashMap<String, Map<String, List<OpeningTypeScripts> > >();
		private Map<String, List<CacheNameExpression> > expressions_realType = new HashMap<String, List<CacheNameExpression> >();
		
		/**
		 * Returns the expression for the builder's physical ID under realType, creating and
		 * storing it on first request. The per-type list grows from a singleton to an ArrayList,
		 * and the size check also covers the empty list that deepCopy may store. Example: a second
		 * ID Y for type Part turns [X] into a mutable [X, Y], which is put back into the map.
		 */
		public CacheNameExpression getCacheNameExpression(final CacheNameExpressionBuilder cneb, final String realType) {
			CacheNameExpression s = null;
			List<CacheNameExpression> layers = null;
			
			if (expressions_realType.containsKey(realType)) {
				layers = expressions_realType.get(realType);
				
				Iterator<CacheNameExpression> ite = layers.iterator();
				
				while (ite.hasNext() && s == null) {
					CacheNameExpression fce = ite.next();
					
					if (fce.physicalID.equals(cneb.getPhysicalID())) {
						s = fce;
					}
				}
				
			}
			
			if (s == null) {
				s = cneb.build(realType);
				
				if (layers == null) {
					List<CacheNameExpression> l = Collections.singletonList(s);
					expressions_realType.put(realType, l);
				} else {
					if (layers.size() <= 1) {
						layers = new ArrayList<CacheNameExpression>(layers);
						expressions_realType.put(realType, layers);
					}
					layers.add(s);
				}
			}
			
			return s;
		}
		
		/**
		 * Entries without a solution use the empty string, which existsOpening treats as matching
		 * any current solution.
		 */
		public OpeningTypeScripts getOpeningTypeScriptsWithoutSolution(final String opening, final String projectName, final String exposedType) {
			return this.getOpeningTypeScripts(opening, "", projectName, exposedType);
		}
		
		/**
		 * Finds the entry matching project and solution under the opening and exposed type, or
		 * creates it. A new opening gets a singleton map holding a singleton list. A second
		 * exposed type copies the singleton map into a HashMap. A second project/solution copies
		 * the singleton list into an ArrayList and writes it back, because neither singleton form
		 * accepts changes.
		 */
		public OpeningTypeScripts getOpeningTypeScripts(final String opening, final String solutionName, final String projectName, final String exposedType) {
			OpeningTypeScripts s = null;
			Map<String, List<OpeningTypeScripts> > layer0 = null;
			List<OpeningTypeScripts> layers = null;
			
			if (families.containsKey(opening)) {
				layer0 = families.get(opening);
				
				if (layer0.containsKey(exposedType)) {
					layers = layer0.get(exposedType);
					
					Iterator<OpeningTypeScripts> ite = layers.iterator();
					
					while (ite.hasNext() && s == null) {
						OpeningTypeScripts oxts = ite.next();
						
						if (oxts.projectName.equals(projectName) && oxts.solutionName.equals(solutionName)) {
							s = oxts;
						}
					}
				}
			}
			
			if (s == null) {
				s = new OpeningTypeScripts(opening, solutionName, projectName, exposedType);
				
				if (layer0 == null) {
					final List<OpeningTypeScripts> l = Collections.singletonList(s);
					final Map<String, List<OpeningTypeScripts> > l0 = Collections.singletonMap(exposedType, l);
					families.put(opening, l0);
				} else {
					if (layers == null) {
						List<OpeningTypeScripts> l = Collections.singletonList(s);
						
						if (layer0.size() == 1) {
							layer0 = new HashMap<String, List<OpeningTypeScripts> >(layer0);
							families.put(opening, layer0);
						}
					    layer0.put(exposedType, l);
					} else {
						if (layers.size() == 1) {
							layers = new ArrayList<OpeningTypeScripts>(layers);
							
							if (layer0.size() == 1) {
								Map<String, List<OpeningTypeScripts> > l0 = Collections.singletonMap(exposedType, layers);
								families.put(opening, l0);
							} else {
								layer0.put(exposedType, layers);
							}
						}
						layers.add(s);
					}
				}
			}
			
			return s;
		}
		
		/**
		 * Copies the table for one adapter, keeping only CATRule expressions and the scripts that
		 * use them. The expression objects are shared with the original, while OpeningTypeScripts,
		 * ConditionScripts and composite conditions are new. Adding conditions or scripts to the
		 * copy therefore leaves the shared root untouched. Lists and maps are stored back in their
		 * empty, singleton or mutable form according to size.
		 */
		public BusinessRulesRoot deepCopy() {
			BusinessRulesRoot copy = new BusinessRulesRoot();

			for (Entry<String, List<CacheNameExpression> > rt : this.expressions_realType.entrySet()) {
				String key = rt.getKey();
				List<CacheNameExpression> lv = rt.getValue();
				List<CacheNameExpression> slv = new ArrayList<CacheNameExpression>(lv.size());
				
				for (CacheNameExpression cne : lv) {
					if (cne instanceof CacheNameExpressionCATRule) {
						slv.add(cne);
					}
				}
				
				if (slv.isEmpty()) {
					slv = Collections.emptyList();
				} else if (slv.size() == 1) {
					slv = Collections.singletonList(slv.iterator().next());
				}
				
				copy.expressions_realType.put(key, slv);
			}

			for (Entry<String, Map<String, List<OpeningTypeScripts> > > open : this.families.entrySet()) {
				String openingKey = open.getKey();
				Map<String, List<OpeningTypeScripts> > openvl = open.getValue();
				
				final Map<String, List<OpeningTypeScripts> > sopenvl = new HashMap<String, List<OpeningTypeScripts> >();

				for (final Entry<String, List<OpeningTypeScripts> > types : openvl.entrySet()) {
					final String typeKey = types.getKey();
					final List<OpeningTypeScripts> tsv = types.getValue();
					List<OpeningTypeScripts> svts = new ArrayList<OpeningTypeScripts>();
					
					for (final OpeningTypeScripts ts : tsv) {
						final OpeningTypeScripts svt = new OpeningTypeScripts(ts.opening, ts.solutionName, ts.projectName, ts.exposedType);
						svts.add(svt);

						for (ConditionScript cs : ts.scripts) {
							if (cs.expression instanceof CacheNameExpressionCATRule) {
								final ConditionScript cs_c = new ConditionScript(cs.expression);
								final List<ConditionRoot> cs_crs = cs.copySubConditions();
								cs_c.setSubConditions(cs_crs);
								
								svt.addScript(cs_c);
							}
						}
					}
					
					if (svts.isEmpty()) {
						svts = Collections.emptyList();
					} else if (svts.size() == 1) {
						svts = Collections.singletonList(svts.iterator().next());
					}
					
					sopenvl.put(typeKey, svts);
				}
				
				if (sopenvl.isEmpty()) {
					openvl = Collections.emptyMap();
				} else if (sopenvl.size() == 1) {
					final Entry<String, List<OpeningTypeScripts> > direntry = sopenvl.entrySet().iterator().next();
					openvl = Collections.singletonMap(direntry.getKey(), direntry.getValue());
				} else {
					openvl = sopenvl;
				}

				copy.families.put(openingKey, openvl);
			}
			
			return copy;
		}

		/**
		 * Minimal in-memory triple graph that getAsGraph uses to export the redirection table.
		 * Resources are named nodes, literals wrap values, and each resource holds its outgoing
		 * predicate-to-objects edges.
		 */
		public static abstract class SimplisticNode implements Serializable {
		}

		@SuppressWarnings("unused")
		public static class SimplisticResource extends SimplisticNode {
			/**
			 * Counter shared by all resources that gives each new one a creation number in cpt. It
			 * plays no part in equality, which depends on the name only.
			 */
			private static int _cpt = 0;

			@Override
			public int hashCode() {
				return name.hashCode();
			}
			
			@Override
			public boolean equals(final Object o) {
				return o instanceof SimplisticResource && this.name.equals(((SimplisticResource) o).name);
			}
			
			@Override
			public String toString() {
				return name;
			}

			private final String name;
			public final int cpt;
			public final Map<SimplisticResource, Set<SimplisticNode> > properties = new HashMap<SimplisticResource, Set<SimplisticNode> >();

			private SimplisticResource(final String name) {
				this.name = name;
				this.cpt = _cpt++;
			}

			/**
			 * Adds an edge, creating the value set on first use, and returns this so that calls
			 * chain. A duplicate object is kept once, because the set uses node equality.
			 */
			public SimplisticResource addProperty(final SimplisticResource predicate, final SimplisticNode object) {
				Set<SimplisticNode> v = properties.get(predicate);
				if (v == null) {
					v = new HashSet<SimplisticNode>();
					properties.put(predicate, v);
				}
				v.add(object);
				return this;
			}

			/**
			 * Removes matching objects and drops the predicate once its set is empty, so filter
			 * never meets an empty set left by removals.
			 */
			public SimplisticResource removeProperty(final SimplisticResource predicate, final SimplisticNode object) {
				Set<SimplisticNode> v = properties.get(predicate);
				if (v != null) {
					final Iterator<SimplisticNode> it = v.iterator();
					while(it.hasNext()) {
						if (it.next().equals(object)) {
							it.remove();
						}
					}
					if (v.isEmpty()) {
						properties.remove(predicate);
					}
				}
				return this;
			}

			/**
			 * Null selectors match anything: filter(p, null) returns every triple of this subject
			 * with predicate p, and filter(null, null) returns all of them.
			 */
			public Set<SimplisticTriple> filter(final SimplisticResource selpred, final SimplisticNode selobj) {
				Set<SimplisticTriple> l = new HashSet<SimplisticTriple>();

				for (final Entry<SimplisticResource, Set<SimplisticNode> > curpred : properties.entrySet()) {
					if (selpred == null || curpred.getKey().equals(selpred)) {
						for (final SimplisticNode curobj : curpred.getValue()) {
							if (selobj == null || curobj.equals(selobj)) {
								l.add(new SimplisticTriple(this, curpred.getKey(), curobj));
							}
						}
					}
				}

				return l;
			}
		}
		
		public static class SimplisticLiteral extends SimplisticNode {
			@Override
			public int hashCode() {
				return value.hashCode();
			}
			
			@Override
			public boolean equals(final Object o) {
				return o instanceof SimplisticLiteral && this.value.equals(((SimplisticLiteral) o).value);
			}

			@Override
			public String toString() {
				return value.toString();
			}

			public final Object value;
			private SimplisticLiteral(final Object value) {
				this.value = value;
			}
		}
		
		@SuppressWarnings("unused")
		public static class SimplisticTriple {
			public final SimplisticResource subject;
			public final SimplisticResource predicate;
			public final SimplisticNode object;
			
			private SimplisticTriple(final SimplisticResource subject, final SimplisticResource predicate, final SimplisticNode object) {
				this.subject = subject;
				this.predicate = predicate;
				this.object = object;
			}
		}
		
		public static class SimplisticGraph implements Serializable {
			public final Map<SimplisticResource, SimplisticResource> resources = new HashMap<SimplisticResource, SimplisticResource>();
			public int cpt = 0;

			/**
			 * Interns resources by name. The first request stores a new node, and later requests
			 * return that same node, so edges added through any reference land on one object.
			 */
			public SimplisticResource getResource(final String name) {
				SimplisticResource fake = new SimplisticResource(name);

				if (resources.containsKey(fake)) {
					fake = resources.get(fake);
				} else {
					resources.put(fake, fake);
				}

				return fake;
			}

			/**
			 * Null selectors match anything; a non-null subject restricts the scan to that one
			 * resource.
			 */
			public Set<SimplisticTriple> filter(final SimplisticResource selsubject, final SimplisticResource selpredicate, final SimplisticNode selobject) {
				Set<SimplisticTriple> l = new HashSet<SimplisticTriple>();
				for (final Entry<SimplisticResource, SimplisticResource> curres : resources.entrySet()) {
					if (selsubject == null || curres.getValue().equals(selsubject)) {
						l.addAll(curres.getValue().filter(selpredicate, selobject));
					}
				}
				return l;
			}
		}

		/**
		 * Fixed predicate and class nodes used as edge labels. They are created outside any graph;
		 * because equality is by name, a graph resource with the same name compares equal to them.
		 */
		public static final SimplisticResource rdfType = new SimplisticResource("rdfType");
		public static final SimplisticResource openingSetType = new SimplisticResource("openingSetType");
		public static final SimplisticResource openingSetCriterionType = new SimplisticResource("openingSetCriterionType");
		public static final SimplisticResource openingSet2opening = new SimplisticResource("openingSet2opening");
		public static final SimplisticResource openingSet2criterion = new SimplisticResource("openingSet2criterion");
		public static final SimplisticResource openingType = new SimplisticResource("openingType");
		public static final SimplisticResource typeType = new SimplisticResource("typeType");
		public static final SimplisticResource type2modeler = new SimplisticResource("type2modeler");
		public static final SimplisticResource type2primary = new SimplisticResource("type2primary");
		public static final SimplisticResource pairOpeningType = new SimplisticResource("pairOpeningType");
		public static final SimplisticResource pairOpeningType2opening = new SimplisticResource("pairOpeningType2opening");
		public static final SimplisticResource pairOpeningType2type = new SimplisticResource("pairOpeningType2type");
		public static final SimplisticResource type2script = new SimplisticResource("type2script");
		public static final SimplisticResource pairOpeningType2pairConditionScript = new SimplisticResource("pairOpeningType2pairConditionScript");
		public static final SimplisticResource pairConditionScript = new SimplisticResource("pairConditionScript");
		public static final SimplisticResource pairConditionScript2script = new SimplisticResource("pairConditionScript2script");
		public static final SimplisticResource scriptType = new SimplisticResource("scriptType");
		public static final SimplisticResource script2URL = new SimplisticResource("script2URL");
		public static final SimplisticResource businessRuleType = new SimplisticResource("businessRuleType");
		public static final SimplisticResource pairConditionScript2cond = new SimplisticResource("pairConditionScript2cond");
		public static final SimplisticResource conditionOrType = new SimplisticResource("conditionOrType");
		public static final SimplisticResource conditionAndType = new SimplisticResource("conditionAndType");
		public static final SimplisticResource conditionComposee2conditionType = new SimplisticResource("conditionComposee2conditionType");
		public static final SimplisticResource conditionSimpleType = new SimplisticResource("conditionSimpleType");
		public static final SimplisticResource conditionSimple2attr = new SimplisticResource("condition2attr");
		public static final SimplisticResource conditionSimple2value = new SimplisticResource("condition2value");

		/**
		 * Turns a condition tree into nodes. A leaf becomes trConditionSimple_N with attribute and
		 * value literals; a composite becomes trConditionAND_N or trConditionOR_N, linked to each
		 * child's node. N comes from the graph counter, so every call creates fresh nodes, even
		 * for equal conditions. Any other kind yields null.
		 */
		private SimplisticResource getCondition(final SimplisticGraph graph, final ConditionRoot condition_cur) {
			if (condition_cur instanceof ConditionSimple) {
				final ConditionSimple cs = (ConditionSimple)condition_cur;
				final SimplisticResource cs_cur = graph.getResource("trConditionSimple_" + (graph.cpt++));
				cs_cur
					.addProperty(conditionSimple2attr, new SimplisticLiteral(cs.attributeName))
					.addProperty(conditionSimple2value, new SimplisticLiteral(cs.attributeValue));
				return cs_cur;
			} else if (condition_cur instanceof ConditionComposite) {
				final ConditionComposite cc = (ConditionComposite)condition_cur;
				final SimplisticResource cc_cur = graph.getResource(condition_cur instanceof ConditionAND ? ("trConditionAND_" + (graph.cpt++)) : ("trConditionOR_" + (graph.cpt++)));
				for (final ConditionRoot subcond : cc.getSubConditions()) {
					final SimplisticResource subres = getCondition(graph, subcond);
					cc_cur.addProperty(conditionComposee2conditionType, subres);
				}
				return cc_cur;
			} else {
				return null;
			}
		}
		
		/**
		 * Exports the table as a graph. Openings unknown to the BR services are skipped with a
		 * trace. Each exposed type gets a node named by its full ancestry, each opening/type pair
		 * gets a trOpeningType_N node, and each script entry gets a trConditionScript_N node
		 * linked both to the script and to its condition tree.
		 */
		public SimplisticGraph getAsGraph(final Object ctx) {
			final SimplisticGraph graph = new SimplisticGraph();
			final IKweSetupDataXMLParser brServs = (IKweSetupDataXMLParser)KweInterfacesServices.getBRServices();

			for (final Entry<String, Map<String, List<OpeningTypeScripts> > > openings : families.entrySet()) {
				final String opening = openings.getKey();
				final IKweBROpening opening2 = (IKweBROpening)brServs.getBusinessRuleOpening(ctx, opening).orElse(null);
				if (opening2 == null) {
					KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Unknown opening: {}", opening);
					continue;
				}
				final SimplisticResource opening_srv = graph.getResource("opening_" + opening);
				for (final Entry<String, List<OpeningTypeScripts> > types : openings.getValue().entrySet()) {
					String type = types.getKey();
					// Prefixes ancestor names up to the root. For a type Part whose father is
					// Product, itself under Root, the node is named type_Root/Product/Part.
					IKweType tpe = KweInterfacesServices.getKweDictionary().findType(ctx, type);
					if (tpe != null) {
						do {
							tpe = tpe.getFatherType();
							if (tpe != null) {
								type = tpe.getName() + "/" + type;
							}
						} while (tpe != null);
					}
					final SimplisticResource type_srv = graph.getResource("type_" + type);
					if (type_srv.filter(rdfType, typeType).isEmpty()) {
						type_srv.addProperty(rdfType, typeType);
					}
					final SimplisticResource cs_top = graph.getResource("trOpeningType_" + (graph.cpt++));
					cs_top.addProperty(pairOpeningType2opening, opening_srv);
					cs_top.addProperty(pairOpeningType2type, type_srv);
					for (final OpeningTypeScripts ServsOts : types.getValue()) {
						OpeningTypeScripts ots = new OpeningTypeScripts(ServsOts.opening, ServsOts.solutionName, ServsOts.projectName, ServsOts.exposedType);
						for (final ConditionScript script_cur : ServsOts.scripts) {
							final SimplisticResource cs_cur = graph.getResource("trConditionScript_" + (graph.cpt++));
							cs_top.addProperty(pairOpeningType2pairConditionScript, cs_cur);
							final SimplisticResource script_res;
							// CATRule scripts and other expressions get different name prefixes
							// and classes, so the same ID used by both kinds yields two nodes.
							if (script_cur.expression instanceof CacheNameExpressionCATRule) {
								script_res = graph.getResource("script_catrule_" + script_cur.expression.physicalID);
								script_res.addProperty(rdfType, scriptType);
								cs_cur.addProperty(pairConditionScript2script, script_res);
							} else {
								script_res = graph.getResource("script_br_" + script_cur.expression.physicalID);
								script_res.addProperty(rdfType, businessRuleType);
								cs_cur.addProperty(pairConditionScript2script, script_res);
							}
							// The body text is fetched once per script node; a node that already
							// carries script2URL is not read again. isValidation is passed as true
							// when the opening's execution type is 1. Failures are printed, and
							// the node is left without a body.
							if (script_res.filter(script2URL, null).isEmpty()) {
								try {
									final KweBodyPersistence body = script_cur.expression.getBodyPersistence(ctx, opening2.getExecutionType() == 1, ots.exposedType);
									if (body != null) {
										script_res.addProperty(script2URL, new SimplisticLiteral(body.getFullBody(ctx)));
									} else {
										KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Unknown script: {}", script_cur.expression.physicalID);
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							final SimplisticResource cs_cur_cond = getCondition(graph, script_cur);
							cs_cur.addProperty(pairConditionScript2cond, cs_cur_cond);
						}
					}
				}
			}

			return graph;
		}

		/**
		 * Plain tuple records for getBundle's export: an attribute test, a named script with a
		 * lazy body supplier, a script with its priority and conditions, all scripts of one
		 * exposed type, all types of one opening, and the whole bundle.
		 */
		public static class ConditionAttribute extends KweUtils.Tuple.Pair<String, String> {
			public ConditionAttribute(final String name, final String value) {
				super(name, value);
			}
			public String name() {
				return x1;
			}
			public String value() {
				return x2;
			}
		}
		
		public static class Script extends KweUtils.Tuple.Pair<String, Function<Object, KweUtils.Try<byte[]> > > {
			public Script(final String scriptname, final Function<Object, Try<byte[]> > bodySupplier) {
				super(scriptname, bodySupplier);
			}
			public String scriptname() {
				return x1;
			}
			public Function<Object, KweUtils.Try<byte[]> > bodySupplier() {
				return x2;
			}
		}

		/**
		 * conditions is a list of alternatives, each a list of tests that must all hold. For
		 * example, [[a=1, b=2], [c=3]] means (a==1 and b==2) or c==3.
		 */
		public static class ConditionedScript extends KweUtils.Tuple.Triple<Script, Boolean, List<List<ConditionAttribute> > > {
			public ConditionedScript(final Script script, final boolean hasPriority, final List<List<ConditionAttribute> > conditions) {
				super(script, hasPriority, conditions);
			}
			public Script script() {
				return x1;
			}
			public boolean hasPriority() {
				return x2;
			}
			public List<List<ConditionAttribute> > conditions() {
				return x3;
			}
		}

		public static class Redirection extends KweUtils.Tuple.Pair<String, List<ConditionedScript> > {
			public Redirection(final String typename, final List<ConditionedScript> conditionedScripts) {
				super(typename, conditionedScripts);
			}
			public String typename() {
				return x1;
			}
			public List<ConditionedScript> conditionedScripts() {
				return x2;
			}
		}

		public static class Opening extends KweUtils.Tuple.Pair<String, List<Redirection> > {
			public Opening(final String opening, final List<Redirection> redirections) {
				super(opening, redirections);
			}
			public String opening() {
				return x1;
			}
			public List<Redirection> redirections() {
				return x2;
			}
		}

		public static class Bundle extends KweUtils.Tuple.Pair<List<Opening>, List<Script> > {
			public Bundle(final List<Opening> openings, final List<Script> emptyScripts) {
				super(openings, emptyScripts);
			}
			public List<Opening> openings() {
				return x1;
			}
			public List<Script> scripts() {
				return x2;
			}
		}

		/**
		 * Flattens the table into the tuple records above, for openings known to the BR services.
		 * Each child of a ConditionScript is cast to ConditionAND and each of its children to
		 * ConditionSimple, so the table must hold that shape. Bodies are not read here: each
		 * Script carries a supplier that compiles only when applied. The bundle's script list is
		 * empty.
		 */
		public Bundle getBundle(final Object ctx) {
			final List<Opening> openingsList = new ArrayList<Opening>();
			final IKweSetupDataXMLParser brServs = (IKweSetupDataXMLParser)KweInterfacesServices.getBRServices();
			for (final Entry<String, Map<String, List<OpeningTypeScripts> > > openings : families.entrySet()) {
				final String opening = openings.getKey();
				final IKweBROpening brOpening = (IKweBROpening)brServs.getBusinessRuleOpening(ctx, opening).orElse(null);
				if (brOpening == null) {
					continue;
				}
				final List<Redirection> redirectionsList = new ArrayList<Redirection>();
				for (final Entry<String, List<OpeningTypeScripts> > types : openings.getValue().entrySet()) {
					final String exposedType = types.getKey();
					final List<ConditionedScript> csList = new ArrayList<ConditionedScript>();
					for (final OpeningTypeScripts ots : types.getValue()) {
						for (final ConditionScript cs : ots.scripts) {
							final List<List<ConditionAttribute> > conditionsList = new ArrayList<List<ConditionAttribute> >();
							for (final ConditionRoot cop : cs.getSubConditions()) {
								final List<ConditionAttribute> curConditionsList = new ArrayList<ConditionAttribute>();
								for (final ConditionRoot _leaf : ((ConditionAND)cop).getSubConditions()) {
									final ConditionSimple leaf = (ConditionSimple)_leaf;
									curConditionsList.add(new ConditionAttribute(leaf.attributeName, leaf.attributeValue));
								}
								conditionsList.add(curConditionsList);
							}
							// Each call reads and compiles the body again, with exposed type
							// "RuleContext" and the configured factory, and chains getBytecode on
							// the result. A missing body throws "Unknown script: <id>" inside
							// Try.m.of.
							final Function<Object, Try<byte[]> > bodySupplier = new Function<Object, Try<byte[]> >() {
								@Override
								public Try<byte[]> apply(final Object ctx) {
									return Try.m.of(() -> {
										final KweBodyPersistence body = cs.expression.getBodyPersistence(ctx, brOpening.getExecutionType() == 1, "RuleContext");
										if (body != null) {
											return (KweExpressionVolatileIL)KweConfiguration.get(KweExpressionFactory.class).create(body);
										} else {
											throw new Exception("Unknown script: " + cs.expression.physicalID);
										}
									}).flatMap(expr -> {
										return expr.getBytecode(ctx);
									});
								}
								@Override
								public String toString() {
									return "Supplier(" + cs.expression.physicalID + ")";
								}
							};
							// Priority is evaluated now, with the bundle's context, and not when
							// the supplier runs.
							final boolean hasPriority = cs.expression.isPriorityCache(ctx);
							final Script script = new Script(cs.expression.physicalID, bodySupplier);
							csList.add(new ConditionedScript(script, hasPriority, conditionsList));
						}
					}
					redirectionsList.add(new Redirection(exposedType, csList));
				}
				openingsList.add(new Opening(opening, redirectionsList));
			}
			return new Bundle(openingsList, Collections.emptyList());
		}

		/**
		 * Computes the current project solution at most once per existsOpening call, and only when
		 * some entry has a non-empty solution to compare. It opens a separate frame context,
		 * starts it and asks the adapter, then aborts and shuts it down in finally, so the lookup
		 * leaves no transaction open. The context must be a matrix Context. A MatrixException
		 * leaves the name null but still marks it computed, so the failure is not retried and
		 * non-empty solutions then match only through the GLOBAL rule.
		 */
		public static class DeferredCurrentProjectName {
			private final KweBRServicesAdapter _brServ;
			private final Object _ctx;
			private boolean _solutionName_calculated;
			private String _solutionName;
			
			public DeferredCurrentProjectName(final KweBRServicesAdapter brServ, final Object ctx) {
				_brServ = brServ;
				_ctx = ctx;
				_solutionName_calculated = false;
				_solutionName = null;
			}
			
			public String getSolutionName() {
				if (!_solutionName_calculated) {
					KweBRServicesAdapter._incrInternals("getSolutionName");
					Context new_ctx = null;
					
					try {
						new_ctx = ((Context)_ctx).getFrameContext("br_solution_name");
						new_ctx.start(true);
						_solutionName = _brServ.getCurrentProjectSolution(new_ctx);
					} catch (final MatrixException e1) {
						e1.printStackTrace();
					} finally {
						if (new_ctx != null) {
							try {
								new_ctx.abort();
								new_ctx.shutdown();
							} catch (final Exception e2) {
								e2.printStackTrace();
							}
						}
					}
					
					_solutionName_calculated = true;
				}
				
				return _solutionName;
			}
		}
		
		/**
		 * Tree node used only by test, to print the exposed types of an opening under their
		 * nearest registered ancestor.
		 */
		private static class OpeningTypeScriptsParent {
			String typename;
			List<OpeningTypeScripts> ots;
			OpeningTypeScriptsParent parent;
			List<OpeningTypeScriptsParent> children;
			
			public void dump() {
				_dump(0);
			}

			/**
			 * Indents two spaces per level and sorts the children by name in place before printing
			 * them.
			 */
			private void _dump(final int indent) {
				String shift = "";
				
				for (int i = 0; i < indent; i++) {
					shift += " ";
				}

				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "{}Type = {}{}", shift, typename, children != null ? (" (" + children.size() + ")") : "");

				if (children != null) {
					children.sort((c1, c2) -> c1.typename.compareTo(c2.typename));

					for (OpeningTypeScriptsParent c : children) {
						c._dump(indent + 2);
					}
				}
			}
		}
		
		/**
		 * Diagnostic only: it runs when ODT_LOG_NAME is CkeSrvTestBR and base traces are on, and
		 * it does not change the selection. It links each exposed type to its nearest ancestor
		 * that is also in the map, with ObjectType as a preset root. Passes repeat while any link
		 * is added. Unlinked entries with no children and an unknown type are then dropped, and
		 * each remaining root tree is printed.
		 */
		@SuppressWarnings("unused")
		private static void test(final Object ctx, final String openingId, final Map<String, List<OpeningTypeScripts> > openings) {
			if (isTraceActive(CKE_CUSTO_TRACES) == null) {
				return;
			}
			
			KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Hierarchisation : debut pour {}", openingId);
			final Map<String, OpeningTypeScriptsParent> otst0 = new HashMap<String, OpeningTypeScriptsParent>();
			
			final OpeningTypeScriptsParent root = new OpeningTypeScriptsParent();
			
			root.typename = "ObjectType";
			
			otst0.put(root.typename, root);
		
			for (final Entry<String, List<OpeningTypeScripts> > types : openings.entrySet()) {
				final String exposedType = types.getKey();
				final List<OpeningTypeScripts> tsv = types.getValue();
				final List<OpeningTypeScripts> svts = new ArrayList<OpeningTypeScripts>();
				
				if (!otst0.containsKey(exposedType)) {
					OpeningTypeScriptsParent otstp = new OpeningTypeScriptsParent();
					otstp.typename = exposedType;
					otstp.ots = svts;
					
					otst0.put(otstp.typename, otstp);
				}
				
				for (final OpeningTypeScripts ts : tsv) {
					final OpeningTypeScripts svt = new OpeningTypeScripts(ts.opening, ts.solutionName, ts.projectName, ts.exposedType);
					svts.add(svt);

					for (ConditionScript cs : ts.scripts) {
						if (cs.expression instanceof CacheNameExpressionCATRule) {
							final ConditionScript cs_c = new ConditionScript(cs.expression);
							final List<ConditionRoot> cs_crs = cs.copySubConditions();
							cs_c.setSubConditions(cs_crs);
							
							svt.addScript(cs_c);
						}
					}
				}
			}
			
			final IKweDictionary dico = KweInterfacesServices.getKweDictionary();
			boolean converged = true;
			
			// converged is true when a pass added a link, and the loop ends after a pass that adds
			// none. A linked node is not relinked, because only nodes without a parent are
			// examined.
			while (converged) {
				converged = false;
				
				for (final Entry<String, OpeningTypeScriptsParent> _candidate : otst0.entrySet()) {
					final OpeningTypeScriptsParent candidate = _candidate.getValue();
					
					if (candidate.parent == null) {
						final IKweType tpe = dico.findType(ctx, candidate.typename);
						
						if (tpe != null) {
							IKweType father_tpe = tpe;
							
							while ((father_tpe = father_tpe.getFatherType()) != null) {
								OpeningTypeScriptsParent otsp = otst0.get(father_tpe.getName());
								
								if (otsp != null) {
									converged = true;
									candidate.parent = otsp;
									
									if (otsp.children == null) {
										otsp.children = new ArrayList<OpeningTypeScriptsParent>();
									}
									otsp.children.add(candidate);
									break;
								}
							}
						}
					}
				}
			}

			KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Hierarchisation : fin pour {}", openingId);

			Iterator<Entry<String, OpeningTypeScriptsParent> > it = otst0.entrySet().iterator();
			
			while(it.hasNext()) {
				final Entry<String, OpeningTypeScriptsParent> val = it.next();
				final OpeningTypeScriptsParent otp = val.getValue();
				
				if (otp.parent == null) {
					if (otp.children == null && dico.findType(ctx, otp.typename) == null) {
						KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Entree supprimee : Type = {}", otp.typename);
						it.remove();
					} else {
						otp.dump();
					}
				}
			}
		}

		/**
		 * Decides whether a script exists for openingId on type t and, when exec_struct is given,
		 * records which scripts to run. Return codes: -4 for a null or empty opening; 0 when a
		 * direct script or a matching conditioned script was found; 3 when a script matched only
		 * because there was neither an instance nor a structure to test it; -1 when several best
		 * scripts tie; -5 when nothing applies. Conditions are evaluated on instance, and
		 * executeRuleServiceInternal passes its parameters there.
		 */
		public int existsOpening(final Object ctx, final KweBRServicesAdapter brServ, final String openingId, final IKweType t, final IKweInstance instance, final ExecutionStructureAdapter exec_struct) {
			KweBRServicesAdapter._incrInternals("existsOpening");
			// With the KWE logger on and a non-consolidation structure, this logs every candidate
			// script from the type's ancestry: priority scripts first, then nearest type, then
			// heaviest condition. The listing is only traced and does not feed the selection
			// below.
			if (KweLogger.isActive() && exec_struct != null && !exec_struct.isConsolidation()) {
				KweLogger.startBLSelect(ctx);
				try {
					final List<String> typeHierarchyList = new ArrayList<String>();
					IKweType ptype = t;
					while (ptype != null) {
						typeHierarchyList.add(ptype.getName());
						ptype = ptype.getFatherType();
					}
					final List<Tuple.Triple<String, Integer, ConditionScript> > scriptsList = families.getOrDefault(openingId, new HashMap<String, List<OpeningTypeScripts> >()).entrySet().stream()
						.reduce(new ArrayList<Tuple.Triple<String, Integer, List<OpeningTypeScripts> > >(), (tl, el) -> {
							final String tname = el.getKey();
							// distance is the position in t's ancestry, 0 for t itself. Types of
							// the opening outside that ancestry are dropped.
							final int distance = typeHierarchyList.indexOf(tname);
							if (distance >= 0) {
								tl.add(Tuple.make(tname, distance, el.getValue()));
							}
							return tl;
						}, (tl0, tl1) -> {
							tl0.addAll(tl1);
							return tl0;
						})
						.stream()
							.flatMap(tuple -> {
								return tuple.x3.stream()
									.flatMap(ots -> {
										return ots.scripts.stream()
											.map(cs -> Tuple.make(tuple.x1, tuple.x2, cs));
									})
								;
							})
							.collect(Collectors.toList());
					scriptsList.sort((a, b) -> {
						if (a.x3.expression.isPriorityCache(ctx) && !b.x3.expression.isPriorityCache(ctx)) {
							return -1;
						}
						if (!a.x3.expression.isPriorityCache(ctx) && b.x3.expression.isPriorityCache(ctx)) {
							return 1;
						}
						if (a.x2 < b.x2) {
							return -1;
						}
						if (a.x2 > b.x2) {
							return 1;
						}
						// Within the same priority and distance, higher static complexity comes
						// first.
						return b.x3.staticComplexity() - a.x3.staticComplexity();
					});
					scriptsList.stream().forEach(tuple -> {
						final StringBuffer tracestr = new StringBuffer();
						tracestr.append('[');
						tracestr.append("Priority=").append(tuple.x3.expression.isPriorityCache(ctx));
						tracestr.append(",Type=").append(tuple.x1);
						tracestr.append(",Distance=").append(tuple.x2);
						tracestr.append(",Condition=").append(tuple.x3.toString(null));
						tracestr.append(",Rule=").append(tuple.x3.expression.physicalID);
						tracestr.append(']');
						KweLogger.trace(ctx, tracestr.toString());
					});
				} finally {
					KweLogger.endBLSelect(ctx);
				}
			}
			
			final String odt_log_name = System.getenv("ODT_LOG_NAME");
			
			if (openingId != null && !openingId.equals("")) {
				int result = -5;
				final String name = t == null ? "" : t.getName();
				// Direct lookup: a non-exclusive CATRule named exactly like the opening,
				// registered under the type's name, or under "" when there is no type. The first
				// request searches the knowledge path; later calls reuse the stored expression and
				// its readable flag.
				final CacheNameExpression asDsService = getCacheNameExpression(new CacheNameExpressionBuilderCATRule(openingId, null, false), name);
				
				if (asDsService != null && asDsService.expressionCanBeGenerated()) {
					if (exec_struct != null) {
						exec_struct.addDirectScript(asDsService);
					}
					result = 0;
				}
				
				// A direct script ends the search unless the structure asks to continue or
				// everything it holds is exclusive. RuleExecutionStructure does neither for a
				// direct script, which is never exclusive, and hasOpening passes no structure, so
				// both stop here. ValidationExecutionStructure continues and also collects
				// redirections.
				if (result == 0 && (exec_struct == null || (!exec_struct.continueAfterDirectScriptFound() && !exec_struct.areAllExclusive()))) {
					return result;
				} else {
					final boolean allCandidates = exec_struct != null ? exec_struct.getAllRedirections() : false;

					// result is reset so that the cycles below run; directFound restores 0 at the
					// end if no redirection succeeded.
					final DeferredCurrentProjectName dcpn = new DeferredCurrentProjectName(brServ, ctx);
					final boolean directFound = result == 0;
					if (directFound) {
						result = -5;
					}

					// Cycle 0 considers only priority scripts and cycle 1 only the others, and
					// cycle 1 runs only when cycle 0 left result negative. Example: a matching,
					// readable priority script with a structure sets result to 0 in cycle 0, and
					// ordinary scripts are never examined.
					for (int cycle = 0; cycle < 2 && result < 0; cycle++) {
						// merite stays at 10_000, so any type level with a depth below it is
						// searched as an ordinary level.
						int merite = 10_000;
						List<ConditionScript> candidates = new ArrayList<ConditionScript>();
						// reste vrai tant qu'aucun script non exclusif n'a ete retenu dans ce cycle
						boolean firstPass = true;

						if (families.containsKey(openingId)) {
							final Map<String, List<OpeningTypeScripts> > whole = families.get(openingId);
							List<String> typesList = new ArrayList<String>();
							
							// The search order is t and then its ancestors, nearest first. The
							// walk stops after the first extension type whose father is not an
							// extension, so types above an extension chain are not searched; these
							// casts require KweTypeBase. In consolidation only t itself is listed,
							// and its registered subtypes are gathered below. With no type, the
							// single entry "" selects the type-less branch.
							if (t != null) {
								if (odt_log_name != null && ("CkeSrvTestBR".equals(odt_log_name))) {
									test(ctx, openingId, whole);
								}

								if (exec_struct == null || !exec_struct.isConsolidation()) {
									IKweType father = t;
									while (father != null) {
										typesList.add(father.getName());
										final IKweType grandFather = father.getFatherType();
										if (((KweTypeBase)father).isExtension() && grandFather != null && !((KweTypeBase)grandFather).isExtension()) {
											father = null;
											continue;
										}
										father = grandFather;
									}
								} else {
									typesList.add(t.getName());
								}
							} else {
								typesList.add("");
							}
							
							int depth = -1;
							for (final String tname : typesList) {
								depth++;
								// Outside consolidation, levels with no entry for this opening are
								// skipped, but depth still counts them.
								if (!whole.containsKey(tname) && (exec_struct == null || !exec_struct.isConsolidation())) {
									continue;
								}

								// specialCase 1 is the type-less level, which ends the walk once
								// it is collected; 2 is an ordinary type level; 0 skips the level.
								int specialCase = 0;

								if (tname.equals("")) {
									specialCase = 1;
								} else if (allCandidates || depth < merite) {
									specialCase = 2;
								} else {
									specialCase = 0;
								}

								if (specialCase == 0) {
									continue;
								}

								List<ConditionScript> aremetttre = new ArrayList<ConditionScript>();
								boolean exclusiveOnly = true;

								final List<OpeningTypeScripts> _todolist;
								// Consolidation gathers the entries of every registered type that
								// is a kind of tname, so scripts registered for subtypes are
								// collected too.
								if (exec_struct != null && exec_struct.isConsolidation()) {
									final List<OpeningTypeScripts> todolist = new ArrayList<OpeningTypeScripts>();
									for (final Entry<String, List<OpeningTypeScripts> > wclass : whole.entrySet()) {
										final String wtypename = wclass.getKey();
										final IKweType wtpe = KweInterfacesServices.getKweDictionary().findType(ctx, wtypename);
										if (wtpe != null && wtpe.isaKindOf(tname)) {
											todolist.addAll(wclass.getValue());
										}
									}
									_todolist = todolist;
								} else {
									_todolist = whole.get(tname);
								}

								for (final OpeningTypeScripts ots : _todolist) {

									// In cycle 0, entries without any priority script are skipped
									// whole, using the cached flag.
									if (cycle == 0 && !ots.has_atleast_one_highpriority_rule(ctx)) {
										continue;
									}

									boolean applies = false;

									// An entry applies when its opening matches and it has no
									// solution or the current one. A non-matching "Team" entry is
									// admitted again when NO_DATASETUP_IN_GLOBAL is unset or empty
									// and the role's last dot-separated part is GLOBAL, as in a
									// role "x.y.GLOBAL". Any error in that check leaves the entry
									// excluded.
									if (ots.opening.equals(openingId) && (ots.solutionName == null || ots.solutionName.equals("") || ots.solutionName.equals(dcpn.getSolutionName()))) {
										applies = true;
									} else if (ots.opening.equals(openingId) && (ots.solutionName != null && !ots.solutionName.equals("") && !ots.solutionName.equals(dcpn.getSolutionName()))) {
										KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Excluded because not matching solutions : <{}> != <{}>", ots.solutionName, dcpn.getSolutionName());

										if (ots.solutionName.equals("Team")) {
											try {
												final String noGlob = Environment.getValue((Context) ctx, "NO_DATASETUP_IN_GLOBAL");
												if (noGlob == null || noGlob.equals("")) {
													final String roleuid = ((Context) ctx).getRole();
													final String uid = roleuid.substring(roleuid.lastIndexOf('.') + 1);
													if (uid.equals("GLOBAL")) {
														applies = true;
														KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Re-included because GLOBAL project");
													}
												}
											} catch (final Throwable t10) {
											}
										}
									}

									if (applies) {
										for (final ConditionScript cs : ots.scripts) {
											// Each cycle takes only scripts of its own kind,
											// priority or ordinary.
											if ((cycle == 0 && !cs.expression.isPriorityCache(ctx)) || (cycle == 1 && cs.expression.isPriorityCache(ctx))) {
												continue;
											}
											CacheNameExpression fce = null;
											int cond_res = -1;

											// A failing condition still yields a candidate, with
											// code 3, when neither an instance nor a structure is
											// given, as in hasOpening without an instance.
											// Otherwise a failing condition is only traced.
											if (cs.eval(instance)) {
												fce = cs.expression;
												cond_res = 0;
												KweBRServicesAdapter.printBusinessRulesTraceRedirectionPossible(instance, ots, cs.expression.physicalID, cs, ctx);
											} else {
												if (instance == null && exec_struct == null) {
													fce = cs.expression;
													cond_res = 3;
												} else if (instance != null) {
													KweBRServicesAdapter.printBusinessRulesTraceRedirectionRejetee(instance, ots, cs.expression.physicalID, cs);
												}
											}

											// Only readable scripts count. The first readable hit
											// sets result; a later 0 overrides a 3, and a 0 is
											// never replaced. Only condition matches made with a
											// structure become candidates.
											if (fce != null && fce.expressionCanBeGenerated()) {
												if (result != 0) {
													result = cond_res;
												}
												if (cond_res == 0 && exec_struct != null) {
													// Within one level, exclusive matches are kept only
													// as long as no non-exclusive match appears. The
													// first non-exclusive match clears the list, and
													// from then on only non-exclusive matches are added.
													// Example: matches E1, N1, E2, N2 in that order
													// leave [N1, N2], while E1 and E2 alone leave [E1,
													// E2].
													if (exclusiveOnly) {
														if (!fce.isExclusive()) {
															aremetttre.clear();
															exclusiveOnly = false;
														}
														aremetttre.add(cs);
													} else {
														if (!fce.isExclusive()) {
															aremetttre.add(cs);
														}
													}
												}
											}
										}
									}
								}
								// Once a level has contributed non-exclusive scripts, later levels
								// that offer only exclusive ones are skipped entirely.
								// Exclusive-only levels met before that point have already been
								// added.
								if (!exclusiveOnly) {
									firstPass = false;
								} else if (!firstPass) {
									continue;
								}
								if (specialCase == 1) {
									candidates.addAll(aremetttre);
									break;
								} else if (specialCase == 2) {
									candidates.addAll(aremetttre);
								}
								// For a single execution, the nearest level with any candidate
								// wins and the walk stops there. Validation and consolidation keep
								// collecting from every level.
								if (!allCandidates && candidates.size() > 0) {
									break;
								}
							}
						}
						// Validation and consolidation hand every candidate to the structure in
						// collection order. A single execution keeps the highest complexity,
						// computed on the instance when there is one. A non-DS candidate displaces
						// a DS best by resetting max_cns, and a DS candidate that follows a non-DS
						// best is skipped. When the last candidate is processed, a unique best is
						// recorded; a tie sets -1 and records nothing.
						if (exec_struct != null && candidates.size() > 0) {
							ConditionScript best = null;
							List<ConditionScript> best_candidates = new ArrayList<ConditionScript>();
							int max_cns = -1;
							
							for (final Iterator<ConditionScript> itcs = candidates.iterator(); itcs.hasNext();) {
								final ConditionScript cs = itcs.next();
								final CacheNameExpression expr = cs.expression;

								if (!allCandidates) {
									if (best != null) {
										if (!expr.isDSCache() && best.expression.isDSCache()) {
											max_cns = -1;
										} else if (expr.isDSCache() && !best.expression.isDSCache()) {
											continue;
										}
									}

									// Example: candidate A with and(Kind==Part) and candidate B
									// with and(Kind==Part, Status==Draft), both matching, score 1
									// and 2, so B is chosen. Two scripts that both scored 2 would
									// conflict.
									final int ccs = cs.complexity(instance);

									if (ccs >= max_cns) {
										if (ccs > max_cns) {
											best_candidates.clear();
										}

										best_candidates.add(cs);
										best = cs;
										max_cns = ccs;
										KweBRServicesAdapter.printBusinessRulesTraceRedirectionSelectionnee(instance, openingId, best, max_cns);
									}
								}
								if (allCandidates && expr != null) {
									KweBRServicesAdapter.printBusinessRulesTraceRedirectionSelectionnee(openingId, expr.physicalID);
									exec_struct.addRedirectedScript(expr);
								} else if (!itcs.hasNext()) {
									if (best != null) {
										CacheNameExpression fce_on = null;

										if (allCandidates) {
											fce_on = expr;
										} else {
											if (best_candidates.size() > 1) {
												result = -1;
												KweBRServicesAdapter.printBusinessRulesTraceRedirectionConflictuelle(openingId);
												fce_on = null;
											} else {
												fce_on = best.expression;
											}
										}

										if (fce_on != null) {
											exec_struct.addRedirectedScript(fce_on);
											KweBRServicesAdapter.printBusinessRulesTraceRedirectionSelectionnee(openingId, fce_on.physicalID);
										}
									}
								}
							}
						}
						if (result >= 0 && cycle == 0) {
							KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "High priority rules found");
						}
					}
					// A direct script found earlier keeps the answer at 0, even when the
					// redirection search found nothing or ended in a conflict.
					if (directFound && result < 0) {
						result = 0;
					}
				}
				return result;
			} else {
				return -4;
			}
		}

		/**
		 * Text listing of the table, sorted by type, opening, exposed type and project/solution,
		 * with each expression's hash code. parseFamilies compares the dump of the shared root
		 * with that of its copy, and the expression objects shared by the copy print the same hash
		 * codes in both.
		 */
		String dump() {
			final StringWriter buf = new StringWriter();
			final PrintWriter out = new PrintWriter(buf);
			out.println("Expressions (# = " + expressions_realType.entrySet().size() + ")");
			final List<Entry<String, List<CacheNameExpression> > > lrt = new ArrayList<Entry<String, List<CacheNameExpression> > >(expressions_realType.entrySet());
			Collections.sort(lrt, new Comparator<Entry<String, List<CacheNameExpression> > >() {
				@Override
				public int compare(final Entry<String, List<CacheNameExpression> > o1, final Entry<String, List<CacheNameExpression> > o2) {
					return o1.getKey().compareTo(o2.getKey());
				}
				
			});
			for (Entry<String, List<CacheNameExpression> > rt : lrt) {
				out.println(" Type : " + rt.getKey());
				final List<CacheNameExpression> lv0 = rt.getValue();
				final List<CacheNameExpression> lv = new ArrayList<CacheNameExpression>(lv0);
				Collections.sort(lv, new Comparator<CacheNameExpression>() {

					@Override
					public int compare(final CacheNameExpression o1, final CacheNameExpression o2) {
						return o1.physicalID.compareTo(o2.physicalID);
					}
					
				});
				for (final CacheNameExpression cne : lv) {
					out.println("  " + cne.physicalID + " (" + cne.hashCode() + ")");
				}
			}
			out.println("Familles (# = " + families.entrySet().size() + ")");
			final List<Entry<String, Map<String, List<OpeningTypeScripts> > > > l0 = new ArrayList<Entry<String, Map<String, List<OpeningTypeScripts> > > >(families.entrySet());
			Collections.sort(l0, new Comparator<Entry<String, Map<String, List<OpeningTypeScripts> > > >() {
				@Override
				public int compare(
						final Entry<String, Map<String, List<OpeningTypeScripts> > > o1, final Entry<String, Map<String, List<OpeningTypeScripts> > > o2) {
					return o1.getKey().compareTo(o2.getKey());
				}
			});
			for (final Entry<String, Map<String, List<OpeningTypeScripts> > > fams : l0) {
				out.println(" Ouverture : " + fams.getKey());
				final Map<String, List<OpeningTypeScripts> > l1 = fams.getValue();
				final List<Entry<String, List<OpeningTypeScripts> > > l01 = new ArrayList<Entry<String, List<OpeningTypeScripts> > >(l1.entrySet());
				Collections.sort(l01, new Comparator<Entry<String, List<OpeningTypeScripts> > >() {
					@Override
					public int compare(final Entry<String, List<OpeningTypeScripts> > o1, final Entry<String, List<OpeningTypeScripts> > o2) {
						return o1.getKey().compareTo(o2.getKey());
					}
				});
				for (final Entry<String, List<OpeningTypeScripts> > types : l01) {
					out.println("  Type : " + types.getKey());
					final List<OpeningTypeScripts> l2 = types.getValue();
					final List<OpeningTypeScripts> l02 = new ArrayList<OpeningTypeScripts>(l2);
					Collections.sort(l02, new Comparator<OpeningTypeScripts>() {

						@Override
						public int compare(final OpeningTypeScripts o1, final OpeningTypeScripts o2) {
							String key1 = o1.projectName + "/" + o1.solutionName;
							String key2 = o2.projectName + "/" + o2.solutionName;
							return key1.compareTo(key2);
						}
						
					});
					for (final OpeningTypeScripts s1 : l02) {
						out.println("   Item : " + s1.projectName + "/" + s1.solutionName);
						for (final ConditionScript s2 : s1.scripts) {
							out.println("    CS : " + s2.toStringOperator());
							out.println("         " + s2.expression.physicalID + " (" + s2.expression.hashCode() + ")");
						}
					}
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Drops the shared root, so the next adapter that has no local copy rebuilds it. Adapters that
	 * already hold _br_root_local keep using their copy.
	 */
	public static void cleanRedirectionCache() {
		_br_root = null;
	}

	/**
	 * Returns the rule-context type for an opening, or null. executeRuleServiceInternal calls it
	 * before running and ignores the result; generateContext uses the returned type.
	 */
	abstract protected IKweType createRuleContextTypeForOpeningID(Object ctx, String current_opening);
	
	/**
	 * DeferredCurrentProjectName calls this with a freshly started frame context.
	 */
	abstract protected String getCurrentProjectSolution(final Object ctx);

	/**
	 * Adds this adapter's openings to br_root. It is called on the new shared root, and again on
	 * every parseFamilies call for the PRM and configured adapters, so repeated calls on the same
	 * root must be tolerated.
	 */
	abstract public void fillWithOpenings(final Object ctx, final BusinessRulesRoot br_root, final String openingId);
	
	/**
	 * A value of 1 turns off the CATRule expression cache in getExpressionFromBodyPersistence.
	 */
	abstract protected int getCacheType();
	
	/**
	 * Receives the scripts that existsOpening selects and steers the search. It says whether to go
	 * on after a direct script, whether every redirection is wanted, whether all collected scripts
	 * are exclusive, and whether the consolidation type walk is used.
	 */
	abstract public static class ExecutionStructureAdapter {
		public abstract void addDirectScript(CacheNameExpression cne);
		
		public abstract boolean continueAfterDirectScriptFound();
		
		public abstract boolean getAllRedirections();
		
		public abstract void addRedirectedScript(CacheNameExpression cne);
		
		public abstract boolean areAllExclusive();
		
		public abstract boolean isConsolidation();
	}
	
	/**
	 * Single-execution structure that keeps one script; a later direct or redirected script
	 * overwrites the earlier one.
	 */
	public static class RuleExecutionStructure extends ExecutionStructureAdapter {
		public CacheNameExpression cache;
		
		@Override
		public void addDirectScript(CacheNameExpression cne) {
			cache = cne;
		}
		
		@Override
		public boolean continueAfterDirectScriptFound() {
			return false;
		}
		
		@Override
		public boolean getAllRedirections() {
			return false;
		}
		
		@Override
		public void addRedirectedScript(CacheNameExpression cne) {
			cache = cne;
		}
		
		/**
		 * True only when the held script is exclusive. A direct script is not exclusive, so a
		 * found direct script stops the search.
		 */
		@Override
		public boolean areAllExclusive() {
			return cache != null && cache.isExclusive();
		}
		
		@Override
		public boolean isConsolidation() {
			return false;
		}
	}
	
	/**
	 * Collects the direct script and every redirection in order. An empty list counts as all
	 * exclusive.
	 */
	public static class ValidationExecutionStructure extends ExecutionStructureAdapter {
		public List<CacheNameExpression> caches = new ArrayList<CacheNameExpression>();
		
		@Override
		public void addDirectScript(CacheNameExpression cne) {
			caches.add(cne);
		}
		
		@Override
		public boolean continueAfterDirectScriptFound() {
			return true;
		}
		
		@Override
		public boolean getAllRedirections() {
			return true;
		}
		
		@Override
		public void addRedirectedScript(CacheNameExpression cne) {
			caches.add(cne);
		}
		
		@Override
		public boolean areAllExclusive() {
			boolean exclusive = true;
			for (CacheNameExpression e : caches) {
				if (e != null && !e.isExclusive()) {
					exclusive = false;
					break;
				}
			}
			return exclusive;
		}
		
		@Override
		public boolean isConsolidation() {
			return false;
		}
	}
	
	/**
	 * Collects scripts like validation does, but existsOpening walks only the fact's own type and
	 * gathers the scripts registered for its subtypes.
	 */
	public static class ConsolidationExecutionStructure extends ValidationExecutionStructure {
		@Override
		public boolean isConsolidation() {
			return true;
		}
	}
	
	/**
	 * Turns a script body into an expression. withDsCache selects KweExpressionVolatileFactory;
	 * otherwise the configured factory is used. For a CATRule body, unless getCacheType() is 1,
	 * the expression is looked up in and stored into _catrules_expressions, keyed by the body, so
	 * a second run of the same body reuses it without calling the factory.
	 */
	private KweExpression getExpressionFromBodyPersistence(final KweBodyPersistence body, final boolean withDsCache) {
		KweExpressionFactory kef = null;
		
		if (withDsCache) {
			kef = new KweExpressionVolatileFactory();
		} else {
			kef = KweConfiguration.get(KweExpressionFactory.class);
		}
		
		KweExpression kefr = null;
		boolean isCatRule = false;
		
		if (body instanceof KweBodyCATRule && this.getCacheType() != 1) {
			isCatRule = true;
			kefr = this._catrules_expressions.get(body);
			if (kefr != null) {
				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES_Verbose, "Cache pour CATRule utilise");
			}
		}
		
		if (kefr == null) {
			kefr = kef.create(body);
			
			if (isCatRule) {
				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES_Verbose, "Cache pour CATRule mis a jour");
				this._catrules_expressions.put((KweBodyCATRule)body, kefr);
			}
		}
		
		return kefr;
	}
	
	/**
	 * Shortcut with no special type and no accumulator, for plain execution or validation.
	 */
	protected int executeRuleServiceInternal(final Object ctx, final String openingId, final IKweInstance instance, final IKweInstance parameters, final boolean isValidation) {
		return executeRuleServiceInternal(ctx, openingId, instance, parameters, isValidation, null, null);
	}

	/**
	 * Runs the scripts selected for openingId inside the tenant of the fact type. Return codes: -1
	 * for missing parameters or a failed expression; -2 when no script applies; 0 for a run
	 * without a return value, which includes consolidation scripts; 1 or 2 for a validation that
	 * returns true or false.
	 */
	protected int executeRuleServiceInternal(final Object ctx0, final String openingId, final IKweInstance instanceO, final IKweInstance parameters, final boolean isValidation, final IKweType specialTypeO, final IKweBRServices.IAccumulator vlt) {

		KweInterfacesServices.getKweDictionary().loadLibrary(ctx0, "BehaviorServerCustomization");
		// _br_error is per thread and shared by every adapter instance, so each run replaces the
		// errors of the previous run on its thread.
		_br_error.get().clean();
		_br_error.get().setOpeningId(openingId);

		final KweBRServicesAdapter finalThis = this;
		final IKweType specialType = specialTypeO;
		// When a special type is given, it replaces the instance's type for both lookup and tenant
		// choice; without one, the instance must be non-null.
		final IKweType fFactType = specialType != null ? specialType : instanceO.getType();
		final KweDictionary kweDicoImpl = (KweDictionary) KweInterfacesServices.getKweDictionary();
		return kweDicoImpl.getOrCreateKweTenant(ctx0,
				new KweDictionary.IKweTenantAction<Integer>("executeRuleServiceInternal") {
					// Lets the fact type supply a tenant-specific type builder when it is a
					// KweTypeBase.
					@Override
					public KweTenantTypeBuilder localOverrideTenant(String tenantIdName) {
						return fFactType instanceof KweTypeBase
								? ((KweTypeBase) fFactType).getTypeBuilderIfAny(tenantIdName)
								: null;
					}

					@Override
					public Integer execute(Object ctx, KweDictionary.KweTenant tenant) {
						int rc = -1;
						  // Parameters and their type are required, because the type name becomes
						  // the exposed type of every body.
						  if (parameters == null || parameters.getType() == null) {
                              return rc;
                          }

                          createRuleContextTypeForOpeningID(ctx, openingId);
                          kweDicoImpl.loadLibrary(ctx, "BehaviorServerCustomization");
                          final IKweType[] asupported;

                          // Validation tries every type the instance supports; other runs use only
                          // the fact type.
                          if (isValidation) {
                              asupported = instanceO.listSupportedTypes();
                          } else {
                              asupported = new IKweType[] { fFactType };
                          }

                          // Shared by all type iterations, so a validation script selected for
                          // several supported types runs only once.
                          final Set<CacheNameExpression> alreadyExecuted = new HashSet<CacheNameExpression>();
                          int len = asupported == null ? 0 : asupported.length;
	
						for (int i = 0; i < len; i++) {
							int preRc = rc;
							IKweType a_type = asupported[i];
							ExecutionStructureAdapter es = null;
							ValidationExecutionStructure esValidation = null;
							RuleExecutionStructure esExecution = null;
							ConsolidationExecutionStructure esConsolidation = null;
	
							if (isValidation) {
								es = esValidation = new ValidationExecutionStructure();
							} else if (vlt != null) {
								es = esConsolidation = new ConsolidationExecutionStructure();
							} else {
								es = esExecution = new RuleExecutionStructure();
							}
	
							// Conditions are evaluated on the parameters instance, not on the
							// fact.
							if (finalThis._br_root_local.existsOpening(ctx, finalThis, openingId, a_type, parameters,
									es) >= 0) {
								// A DoNotCache attribute on the parameters switches body
								// compilation to the volatile expression factory.
								boolean no_cache_for_DS = parameters != null
										&& parameters.getValue(ctx, "DoNotCache") != null;
	
								if (no_cache_for_DS) {
									KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "BL de type, execution memoire");
								}
	
								final String exposedType = parameters.getType().getName();
	
								if (isValidation) {
									if (esValidation.caches.size() > 0) {
										for (final Iterator<CacheNameExpression> itc = esValidation.caches.iterator(); itc
												.hasNext();) {
											final CacheNameExpression cne = itc.next();
											KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES,
													"Redirection (2) vers : {}", cne.physicalID);
											// Set.add returns false when this script already ran
											// for an earlier type.
											if (!alreadyExecuted.add(cne)) {
												KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES,
														"Deja executee !!");
												continue;
											}
											if (has_bean) {
												_incrInternals("executionNumber");
											}
	
											final KweBodyPersistence body = cne.getBodyPersistence(ctx, isValidation,
													exposedType);
											final KweExpression fkwe = finalThis.getExpressionFromBodyPersistence(body,
													no_cache_for_DS);
	
											rc = finalThis.executeExpression(ctx, fkwe, instanceO, parameters,
													isValidation);

											// les BLs de validation ne peuvent que s'arreter sur une erreur
											if (rc == 2) {
												break;
											}
										}
									} else {
										rc = -2;
									}
								} else {
									// Consolidation runs every collected script. Each script
									// returning 0 passes the parameters to the accumulator, and
									// the parameters are reset after every script, whatever its
									// result. The cast requires the KweResettableInstanceVolatile
									// that executeConsolidationService supplies.
									if (vlt != null) {
										if (esConsolidation.caches.size() > 0) {
											for (final CacheNameExpression cne : esConsolidation.caches) {
												KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES,
														"Redirection (2) vers : {}", cne.physicalID);
												if (has_bean) {
													_incrInternals("executionNumber");
												}
	
												final KweBodyPersistence body = cne.getBodyPersistence(ctx,
														isValidation, exposedType);
												final KweExpression fkwe = finalThis
														.getExpressionFromBodyPersistence(body, no_cache_for_DS);
	
												rc = finalThis.executeExpression(ctx, fkwe, instanceO,
														parameters, isValidation);
												if (rc == 0) {
													// retour positif du scenario
													vlt.accept(parameters);
												}
												((KweResettableInstanceVolatile) parameters).reset();
											}
										} else {
											rc = -2;
										}
									} else {
										// Execution runs the single chosen script, or reports -2
										// when there is none.
										if (esExecution.cache != null) {
											KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES,
													"Redirection (2) vers : " + esExecution.cache.physicalID);
											if (has_bean) {
												_incrInternals("executionNumber");
											}
	
											final KweBodyPersistence body = esExecution.cache.getBodyPersistence(ctx,
													isValidation, exposedType);
											final KweExpression fkwe = finalThis
													.getExpressionFromBodyPersistence(body, no_cache_for_DS);
	
											rc = finalThis.executeExpression(ctx, fkwe, instanceO, parameters,
													isValidation);
										} else {
											rc = -2;
										}
									}
								}
							} else {
								KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES,
										"Redirection (2) aucune pour <" + openingId + ", " + a_type.getName() + ">");
								rc = -2;
							}
	
							// A false validation stops the remaining types. Otherwise a failure on
							// a later type does not hide an earlier success: with rc 1 from the
							// first type and -2 from the second, 1 is returned.
							if (rc == 2) {
								break;
							} else if (i > 0 && rc < 0 && preRc >= 0) {
								rc = preRc;
							}
	
						}
	
						return rc;
					}
				});
	}

	public int executeExpression(final Object ctx, final KweExpression fkwe, final IKweInstance instance, final IKweInstance parameters, final boolean hasReturnValue) {
		return executeExpressionInternal(ctx, fkwe, instance, parameters, hasReturnValue, false);
	}

	/**
	 * Parse-only entry point. Errors are appended to this thread's record without clearing it,
	 * whereas compileExpressionWithClean clears the record first.
	 */
	public int compileExpression(final Object ctx, final KweExpression fkwe) {
		return executeExpressionInternal(ctx, fkwe, null, null, true, true);
	}

	public int compileExpressionWithClean(final Object ctx, final KweExpression fkwe) {
		_br_error.get().clean();
		return executeExpressionInternal(ctx, fkwe, null, null, true, true);
	}

	/**
	 * Checks that the expression can be evaluated while collecting KweParseError reports, then
	 * evaluates it with the instance, the parameters and, when a return value is wanted, a boolean
	 * slot initialised to false. Parse errors are recorded as type 1 with line and column,
	 * evaluation errors as type 2 with column -1. Codes: -1 on a parse failure or any KweError, 1
	 * or 2 for a true or false return value, 0 when no return value is expected.
	 */
	protected int executeExpressionInternal(final Object ctx, final KweExpression fkwe, final IKweInstance instance, final IKweInstance parameters, final boolean hasReturnValue, final boolean justParsing) {
		int res  = -1;
		KweErrorManager errorManager = KweErrorManager.getManager();
		
		String msg0 = "<null>", msg1 = "<null>";
		
		// x1 tells whether evaluation is possible, and x2 lists the parse errors caught during the
		// check.
		KweUtils.Tuple.Pair<Boolean, List<KweParseError> > has_Parse_Error = errorManager.tryAndSearchNoExc(KweParseError.class, () -> fkwe.canBeEvaluated(ctx));

		if (!has_Parse_Error.x1) {
			if (instance != null && instance.getType() != null) {
				msg0 = instance.getType().getName();
			}
			
			if (fkwe.getExprBody() != null) {
				msg1 = fkwe.getExprBody().getExprName();
			}
			
			res = -1;
			
			for (final KweParseError kpe : has_Parse_Error.x2) {
				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Syntax error [{}] line {} / column {} : {}", kpe.getThreadId(), kpe.getLine(), kpe.getColumn(), kpe.getKweCause().getMessage());
				_br_error.get().addSimpleError(msg0, 1, msg1, kpe, kpe.getLine(), kpe.getColumn());
			}
		}
		
		if (has_Parse_Error.x1 && !justParsing) {
			final IKweValueFactory kvf = KweInterfacesServices.getKweValueFactory();
			// Third script argument, read back after evaluation; it is false if the script leaves
			// it unchanged.
			final IKweValue ret_value = hasReturnValue ? KweInterfacesServices.getKweValueFactory().createBoolean(ctx, false) : null;
			final List<?> allErrors = errorManager.tryAndSearchNoExc(() -> {
				if (hasReturnValue) {
					fkwe.evaluate(ctx, new IKweValue[] { kvf.createValueFromInstance(ctx, instance), kvf.createValueFromInstance(ctx, parameters), ret_value });
				} else {
					fkwe.evaluate(ctx, new IKweValue[] { kvf.createValueFromInstance(ctx, instance), kvf.createValueFromInstance(ctx, parameters) });
				}
				return null;
			}).x2;
			final List<KweEvaluationError> evalErrors = allErrors.stream().filter(e -> (e instanceof KweEvaluationError)).map(e -> (KweEvaluationError)e).collect(Collectors.toList());
			
			if (evalErrors.size() > 0) {
				if (instance != null && instance.getType() != null) {
					msg0 = instance.getType().getName();
				}
				
				if (fkwe.getExprBody() != null) {
					msg1 = fkwe.getExprBody().getExprName();
				}
			}
	
			for (final KweEvaluationError kee : evalErrors) {
				final int err_line = kee.getSourceErrorLine();
				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Evaluation error : [{}] {}{}", kee.getThreadId(), err_line > 0 ? "line " + err_line + ", " : "", kee.getMessage());
				kee.printStackTrace();
				_br_error.get().addSimpleError(msg0, 2, msg1, kee, err_line, -1);
			}
	
			// Any KweError gives -1, even though only evaluation errors are recorded in the
			// thread's error list.
			if (allErrors.stream().filter(e -> (e instanceof KweError)).findAny().isPresent()) {
				res  = -1;
			} else {
				if (hasReturnValue) {
					try {
						// A return value that cannot be read as a boolean counts as false, code 2.
						if (ret_value.booleanValue()) {
							res  = 1;
						} else {
							res  = 2;
						}
					} catch (final Exception e) {
						res  = 2;
					}
				} else {
					res  = 0;
				}
			}
		}
		
		return res;
	}

	/**
	 * Prepares _br_root_local before any lookup. The shared root is built once with double-checked
	 * locking, by calling this adapter's fillWithOpenings with the current opening, and each
	 * adapter then deep-copies it once. On every call, the PRM adapter and the adapter from
	 * KweConfiguration add their openings for openingId to the local copy.
	 */
	private void parseFamilies(final Object ctx, final String openingId) {
		final Logger vv = (Logger)isTraceActive(KweBRServicesAdapter.CKE_CUSTO_TRACES_VeryVeryVerbose);
		
		if (_br_root_local == null) {
			BusinessRulesRoot shared = _br_root;
			if (shared == null) {
				synchronized(KweBRServicesAdapter.lockForSharedCache) {
					shared = _br_root;
					if (shared == null) {
						printBusinessRulesTrace(CKE_CUSTO_TRACES, "Initialisation du cache fichier PRM principal");
						BusinessRulesRoot brs = new BusinessRulesRoot();
						fillWithOpenings(ctx, brs, openingId);
						_br_root = brs;
						shared = brs;
						if (vv != null) {
							KweBRServicesAdapter.printBusinessRulesTrace(vv, shared.dump());
						}
					}
				}
			}
			_br_root_local = shared.deepCopy();
			// In the listed test setups, with ADL_ODT_IN set, the dumps of the shared root and of
			// the copy are compared on standard output and counted as parseFamiliesGood or
			// parseFamiliesBad.
			final String adl_odt_in = System.getenv("ADL_ODT_IN");
			final String odt_log_name = System.getenv("ODT_LOG_NAME");
			
			if (adl_odt_in != null && ("CkeSrvTestBR".equals(odt_log_name) || "CkeSrvTestBRMetadata".equals(odt_log_name) || "CkeSrvTestBRVPLMType".equals(odt_log_name) || "CkeSrvTestBR_JPO".equals(odt_log_name))) {
				final String src = shared.dump();
				final String dst = _br_root_local.dump();
				final boolean testOK = src.equals(dst);
				
				if (!testOK) {
					System.out.println("Comparaison caches origine/copie KO !!!!!!!!!!!!!!!!!");
					System.out.println("cache origine = " + src);
					System.out.println("cache copie = " + dst);
				} else {
					System.out.println("Comparaison caches origine/copie OK");
				}
				_incrInternals(testOK ? "parseFamiliesGood" : "parseFamiliesBad");
			}
		}
		
		KweBRServicesAdapter prm_impl = this.getPRMImplementation();
		
		if (prm_impl != null) {
			prm_impl.fillWithOpenings(ctx, _br_root_local, openingId);
		}
		
		KweBRServicesAdapter conf_impl = KweConfiguration.get(KweBRServicesAdapter.class);
		
		if (conf_impl != null) {
			conf_impl.fillWithOpenings(ctx, _br_root_local, openingId);
		}
		
		if (vv != null) {
			KweBRServicesAdapter.printBusinessRulesTrace(vv, _br_root_local.dump());
		}
	}
	
	/**
	 * Copies the instance's policy value into a new String attribute Policy on the parameters. It
	 * needs parameters that accept dynamic attributes and does nothing when either object is null.
	 * A missing policy value leaves the attribute added but unset.
	 */
	private void addPolicyOnContext(final Object ctx, final IKweInstance instance, final IKweInstance parameters) {
		if (instance != null && parameters != null) {
			((IKweDynamicAttributes)parameters).addAttribute(_ContextPolicy, KweInterfacesServices.getKweDictionary().findType(ctx, "String"));
			IKweValue policy = instance.getValue(ctx, _ThisObjectPolicy);
			
			if (policy != null) {
				parameters.setValue(ctx, _ContextPolicy, policy);
				printBusinessRulesTrace(CKE_CUSTO_TRACES, "policy -> Policy : {}", policy);
			} else {
				printBusinessRulesTrace(CKE_CUSTO_TRACES, "policy -> Policy : policy object not found (?)");
			}
		}
	}
	
	/*
	 * Execution Rule Service
	 */
    public int executeRuleService(final Object ctx, final String openingId, final IKweInstance instance, final IKweInstance parameters) {
    	
    	// addPolicyOnContext runs first, so the Policy attribute is already on the parameters when
    	// Init dumps them and when the rule runs. parseFamilies must precede
    	// executeRuleServiceInternal, which reads _br_root_local.
    	this.addPolicyOnContext(ctx, instance, parameters);
    	
    	KweBRServicesAdapter.printBusinessRulesTraceInit(_execution, ctx, openingId, instance, parameters);
        KweLogger.startBLRun(ctx, openingId, instance, parameters);

        this.parseFamilies(ctx, openingId);
        
        final int res  = executeRuleServiceInternal(ctx, openingId, KweInstanceScriptWrapper.build(instance, false), KweInstanceScriptWrapper.build(parameters, false), false);
        KweLogger.endBLRun(ctx);
        
        KweBRServicesAdapter.printBusinessRulesTraceExit(ctx, _execution, openingId, instance, parameters);
        
        return res;
    }
    
    /**
     * Same as executeRuleService, but rules are looked up under the first supported type of the
     * instance that is a kind of privilegedType. It falls back to the instance's own type when
     * none is, or when privilegedType is null. Example: with privilegedType Product and supported
     * types [Part, Product], Part is chosen if it is a kind of Product.
     */
    public int executeRuleServiceOnPrivilegedAxis(final Object ctx, final String openingId, final IKweType privilegedType, final IKweInstance instance, final IKweInstance parameters) {
    	this.addPolicyOnContext(ctx, instance, parameters);
    	KweBRServicesAdapter.printBusinessRulesTraceInit(_execution, ctx, openingId, instance, parameters);
        KweLogger.startPrivilegedBLRun(ctx, openingId, instance, parameters, privilegedType);
        
        IKweType best = instance.getType();
        
        if (privilegedType != null) {
        	for (IKweType suptype : instance.listSupportedTypes()) {
        		if (suptype.isaKindOf(privilegedType)) {
        			KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Privileged type  = {}, chosen type = {}", privilegedType.getName(), suptype.getName());
        			best = suptype;
        			break;
        		}
        	}
        }
        
        this.parseFamilies(ctx, openingId);
        final int res  = executeRuleServiceInternal(ctx, openingId, KweInstanceScriptWrapper.build(instance, false), KweInstanceScriptWrapper.build(parameters, false), false, best, null);
        KweLogger.endPrivilegedBLRun(ctx);
        
        KweBRServicesAdapter.printBusinessRulesTraceExit(ctx, _execution, openingId, instance, parameters);
        
        return res;
    }

    /*
	 * Computation Rule Service
	 */
	public int executeComputationService(final Object ctx, final String openingId, final IKweInstance instance, final IKweInstance parameters) {
		
		// Differs from executeRuleService in wrapping the instance with build(instance, true) and
		// in its trace label.
		this.addPolicyOnContext(ctx, instance, parameters);
		
		KweBRServicesAdapter.printBusinessRulesTraceInit(_computation, ctx, openingId, instance, parameters);
		KweLogger.startBLRun(ctx, openingId, instance, parameters);

		this.parseFamilies(ctx, openingId);
		
		final int res = executeRuleServiceInternal(ctx, openingId, KweInstanceScriptWrapper.build(instance, true), KweInstanceScriptWrapper.build(parameters, false), false);
		KweLogger.endBLRun(ctx);
        
        KweBRServicesAdapter.printBusinessRulesTraceExit(ctx, _computation, openingId, instance, parameters);
        
		return res;
	}

    /**
     * Computation variant of the privileged-axis run. Here parseFamilies comes before the type
     * choice, which does not depend on it.
     */
    public int executeComputationServiceOnPrivilegedAxis(final Object ctx, final String openingId, final IKweType privilegedType, final IKweInstance instance, final IKweInstance parameters) {
    	this.addPolicyOnContext(ctx, instance, parameters);
    	KweBRServicesAdapter.printBusinessRulesTraceInit(_computation, ctx, openingId, instance, parameters);
        KweLogger.startPrivilegedBLRun(ctx, openingId, instance, parameters, privilegedType);
        this.parseFamilies(ctx, openingId);
        IKweType best = instance.getType();
        
        if (privilegedType != null) {
        	for (IKweType suptype : instance.listSupportedTypes()) {
        		if (suptype.isaKindOf(privilegedType)) {
        			KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Privileged type  = {}, chosen type = {}", privilegedType.getName(), suptype.getName());
        			best = suptype;
        			break;
        		}
        	}
        }
        
        final int res  = executeRuleServiceInternal(ctx, openingId, KweInstanceScriptWrapper.build(instance, true), KweInstanceScriptWrapper.build(parameters, false), false, best, null);
        KweLogger.endPrivilegedBLRun(ctx);
        
        KweBRServicesAdapter.printBusinessRulesTraceExit(ctx, _computation, openingId, instance, parameters);
        
        return res;
    }
    
	/*
	 * Validation Rule Service
	 */
	public int executeValidationService(final Object ctx, final String openingId, final IKweInstance instance, final IKweInstance parameters) {
		// Local class used only as a key. setGetExtensionsCache turns the instance's extension
		// cache on under this token for the run and off again in finally.
		class internalToken {
		}
		this.addPolicyOnContext(ctx, instance, parameters);
		
		KweBRServicesAdapter.printBusinessRulesTraceInit(_validation, ctx, openingId, instance, parameters);
		KweLogger.startBLRun(ctx, openingId, instance, parameters);

		this.parseFamilies(ctx, openingId);
		
		final List<KweInstanceAdapter> instances = new ArrayList<KweInstanceAdapter>();
		if (instance instanceof KweInstanceAdapter) {
			instances.add((KweInstanceAdapter)instance);
		}
		// For PLMInstanceAggregationCheck, the object referenced by ReferenceToInstantiate, read
		// through a Feature value, gets the same cache. A failure to obtain it is ignored.
		if (null != parameters && "PLMInstanceAggregationCheck".equals(openingId)) {
			final IKweValue ref = parameters.getValue(ctx, "ReferenceToInstantiate");
			final IKweValue son = KweInterfacesServices.getKweDictionary().findType(ctx, "Feature").createValue(ctx, null);
			son.valuateOrSetToNULL(ref);
			try {
				final IKweInstance sonI = son.instanceValue();
				if (sonI instanceof KweInstanceAdapter) {
					instances.add((KweInstanceAdapter)sonI);
				}
			} catch (final Exception t) {
			}
		}
		for (final KweInstanceAdapter ia : instances) {
			if (!ia.setGetExtensionsCache(internalToken.class, true)) {
				KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Instance cache for validation BLs not activated ?!!!");
			} else {
				_incrInternals("executeValidationService_Cache");
			}
		}
		try {
			// Validation wraps both the instance and the parameters with true and asks for a
			// return value, so the result is 1, 2, -1 or -2.
			final int res0 = executeRuleServiceInternal(ctx, openingId, KweInstanceScriptWrapper.build(instance, true), KweInstanceScriptWrapper.build(parameters, true), true);
			KweLogger.endBLRun(ctx);
	        
	        KweBRServicesAdapter.printBusinessRulesTraceExit(ctx, _validation, openingId, instance, parameters);
	        
			return res0;
		} finally {
			for (final KweInstanceAdapter ia : instances) {
				ia.setGetExtensionsCache(internalToken.class, false);
			}
		}
		
	}

	public int executeConsolidationService(final Object ctx, final String openingId, final IKweInstance instance, final IKweInstance parameters, final IKweBRServices.IAccumulator vlt) {

		this.addPolicyOnContext(ctx, instance, parameters);
		
		KweBRServicesAdapter.printBusinessRulesTraceInit(_consolidation, ctx, openingId, instance, parameters);
		KweLogger.startBLRun(ctx, openingId, instance, parameters);
		this.parseFamilies(ctx, openingId);
		
		// Parameters are wrapped in a resettable instance because consolidation resets them after
		// every script.
		final int res  = executeRuleServiceInternal(ctx, openingId, KweInstanceScriptWrapper.build(instance, true), new KweResettableInstanceVolatile(parameters), false, null, vlt);
		
		KweLogger.endBLRun(ctx);
		
        KweBRServicesAdapter.printBusinessRulesTraceExit(ctx, _consolidation, openingId, instance, parameters);
        
		return res;
	}

    public int hasOpening(final Object ctx, final String openingId, final IKweInstance instance) {
        return this.hasOpening(ctx, openingId, null, instance);
    }

    /**
     * Reports whether a rule exists without running it. No execution structure is passed, so
     * nothing is recorded and ties are not detected. With a null instance, a script whose
     * condition cannot be checked still counts and gives 3.
     */
    public int hasOpening(final Object ctx, final String openingId, final IKweType exposedType, final IKweInstance instance) {
    	this.parseFamilies(ctx, openingId);
    	KweLogger.startBLTest(ctx, openingId, exposedType);
        
    	int result = -1;
    	
    	if (this._br_root_local != null) {
    		result = this._br_root_local.existsOpening(ctx, this, openingId, exposedType, instance, null);
    	}
    	
        KweLogger.endBLTest(ctx);
        KweBRServicesAdapter.printBusinessRulesTraceHasOpening(openingId, exposedType, result);
        
        return result;
    }

    /**
     * Builds a rule-context instance for an opening, using the opening-specific type when
     * createRuleContextTypeForOpeningID returns one, and otherwise the dictionary type named by
     * KweRuleContext.EKL_TYPENAME. It returns null when no type is found or when creating the
     * value throws KweValueException. SecurityContext joins role, organization and project with
     * dots, e.g. Designer.Org.Proj. Message starts empty and Severity at 1.
     */
    public IKweInstance generateContext(final Object obctx, final String username, final String openingId, final String useruid, final String role, final String project, final String organization) {
        IKweInstance ret = null;
        final String behaviorName = KweRuleContext.EKL_TYPENAME;
        IKweType rule_ctxt = null;
        final String frameBehaviorName = behaviorName + "_" + openingId;
        final IKweType partialFrameType = createRuleContextTypeForOpeningID(obctx, openingId);

        if (partialFrameType == null) {
        	KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Default context for opening '{}'", openingId);
            rule_ctxt = KweInterfacesServices.getKweDictionary().findType(obctx, behaviorName);
        } else {
        	KweBRServicesAdapter.printBusinessRulesTrace(CKE_CUSTO_TRACES, "Context for opening '{}' : {}", openingId, frameBehaviorName);
            rule_ctxt = partialFrameType;
        }
        if (rule_ctxt == null) {
            return ret;
        }
        try {
            ret = rule_ctxt.createNonNullValue(obctx, null).instanceValue();
        } catch (final KweValueException e) {
            return ret;
        }
        final IKweValueFactory kvf = KweInterfacesServices.getKweValueFactory();
        ret.setValue(obctx, "Name", kvf.createString(obctx, username));
        ret.setValue(obctx, "Role", kvf.createString(obctx, role));
        ret.setValue(obctx, "Organization", kvf.createString(obctx, organization));
        ret.setValue(obctx, "Project", kvf.createString(obctx, project));
        ret.setValue(obctx, "SecurityContext", kvf.createString(obctx, role + "." + organization + "." + project));
        ret.setValue(obctx, "UserID", kvf.createString(obctx, useruid));
        ret.setValue(obctx, "Message", kvf.createString(obctx, ""));
        ret.setValue(obctx, "Severity", kvf.createInteger(obctx, 1));
        return ret;
    }


    /**
     * Returns this thread's live error record, which is cleared at the start of the next rule run,
     * or by compileExpressionWithClean, on the same thread.
     */
    public KweBRError getLastErrorMessage() {
   		return _br_error.get();
   	}


}
