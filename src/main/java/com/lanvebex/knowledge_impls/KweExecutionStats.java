/*
 * Times EKL script runs, and the function calls, method calls and attribute reads inside them,
 * separately for each thread. evaluate wraps a run: it installs a per-thread instance when the
 * KweControl variable is set and the thread has none, brackets the run with start and end, and can
 * switch on MQL tracing to a file for that run. The static wrappers time a call only when the
 * thread has an instance, adding the time to the map through updateStat. start clears the map at
 * depth 0; end logs the collected times and clears the map again once depth returns to 0.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect execution stats in EKL scripts/actions (per script)
 */
public class KweExecutionStats {


	/**
	 * end does its logging and reporting only when this logger's debug level is enabled.
	 */
	private static final Logger logStats = LoggerFactory.getLogger("EKL_stats");

	/**
	 * Counter shared by every thread; each timed evaluate takes the next value as its run id. The
	 * id names the trace file ekl_<id>.txt and tags the log lines.
	 */
	private static final AtomicInteger eklTraceCpt = new AtomicInteger(0);
	/**
	 * MQL tracing in evaluate and MQL call counting in end happen only when both variables are
	 * set.
	 */
	private static final String odtTmpPath = System.getenv("ADL_ODT_TMP");
	private static final String traceFilePath = System.getenv("MX_TRACE_FILE_PATH");

	/**
	 * Read once at class load. When it is set, the outermost evaluate on a thread creates a stats
	 * instance.
	 */
	static private final boolean isActive = System.getenv("KweControl") != null;
	
	/**
	 * The current thread's instance. When it is null, the wrappers skip all timing.
	 */
	private static ThreadLocal<KweExecutionStats> controlled_execution = new ThreadLocal<>();

	/**
	 * Nesting depth of evaluate calls that share this instance.
	 */
	private int _script_calls_depth = 0;

	// Stats
	Map<String,Stat> _stats = new HashMap<>();
			
	/**
	 * Call count and total nanoseconds for one key. toString truncates to whole milliseconds, so
	 * 2,500,000 ns prints as "time = 2ms".
	 */
	static class Stat
	{
		long n_calls = 0;
		long nano_secs = 0;
		public String toString() {
			String tmp = "# = " + n_calls
					+ ", time = " + (nano_secs / (1000*1000)) + "ms";
			return tmp;
		}
	}

	// Forbid external instantiation
	private KweExecutionStats()
	{		
	}
	
	/**
	 * Execute an EKL action/script with time accounting to "KweExecutionStats" if needed
	 */
	public static Object evaluate(Object object, String expressionName, KweUtils.SupplierWithExc<Object> func) throws Exception 
	{
		Object res = null;
		int runId = 0;
		long tsc = 0;
		KweExecutionStats _stats = controlled_execution.get();
		boolean onLocal = false;
		// A nested evaluate finds the outer instance and reuses it. onLocal marks the call that
		// created the instance, so only that call removes it.
		if (isActive && _stats == null)
		{
			onLocal = true;
			_stats = new KweExecutionStats();
			controlled_execution.set(_stats);
		}
		if (_stats != null)
		{
			_stats.start();
			runId = eklTraceCpt.getAndIncrement();
			tsc = System.nanoTime();
		}
		try 
		{
			if (isActive && odtTmpPath != null && traceFilePath != null) {
				// The cast requires object to be a Context whenever tracing is on. The inner
				// finally turns tracing off even if func throws.
				MQLCommand.exec((Context)object, "trace type $1 filename $2", new String[]{"mql,verbose", "ekl_" + runId + ".txt"});
			}
			try
			{
				res = func.get(); 
			}
			finally
			{
				if (isActive && odtTmpPath != null && traceFilePath != null) {
					MQLCommand.exec((Context)object, "trace type $1 $2", new String[]{"mql,verbose", "off"});
				}
			}
		} 
		finally 
		{
			// This runs even when func throws, so failed runs are timed as well.
			if (_stats != null) 
			{
				long tsc2 = System.nanoTime();
				_stats.end(object, expressionName, runId, tsc2 - tsc);
				// Clearing only in the creating call keeps the outer run's instance in place while
				// nested runs finish.
				if (onLocal) 
					controlled_execution.set(null);
			}
		}
		return res;
	}
	
	/**
	 * To be used on function invocation
	 */
	public static IKweValue functionInvocation(Object object, IKweSignature signature, IKweValue[] args)
			throws KweEvaluationException
	{
		// The key is the signature name plus "()", for example "foo()". The time is recorded in
		// the finally block, so calls that throw are counted too.
		long tsc=0;
		KweExecutionStats _stats = controlled_execution.get();
		if (_stats != null)
		{
			tsc = System.nanoTime();
		}
		IKweValue res = null;
		try 
		{
			res = signature.invokeMethod(object, args);
		} finally 
		{
			if (_stats != null) {
				long tsc2 = System.nanoTime();
				_stats.updateStat(signature.getName() + "()", tsc2 - tsc);
			}
		}
		return res;
	}

	/**
	 * To be used in EKL feature access
	 */
	public static IKweValue getValueForEKL(IKweValue obj, Object object, String expressionName) {
		IKweValue res =null;
		IKweInstance instance = null;
		try 
		{
			// If instanceValue fails, instance stays null and the type and attribute lookup still
			// runs with it.
			instance = obj.instanceValue();
		} catch (Exception e1) 
		{
			// Probably not on a instance, just ignore it
		}
		KweExecutionStats _stats = controlled_execution.get();
		
		// KEY_PERF : avoid using this code by ensuring that "KweExecutionStats" is null for all non-debug use of EKL
		Object[] tmp = null;
		IKweAttribute attr = null;
		long tsc = 0;
		
		// Only collect stats if the attribute has an access
		if (_stats != null)
		{
			// tmp[0] holds the type and tmp[1] the attribute. attr is set only when a type is
			// found, so when no thread instance exists the finally block records nothing.
			tmp = KweInstanceAdapter.getKweTypeAndAttributeFromInstanceAndAttributeName(
					instance, expressionName);
			if (tmp != null && tmp[0] != null) {
				attr = (IKweAttribute) tmp[1];
				if (attr.getAttributeAccess() != null)
					tsc = System.nanoTime();
			}
		}
		// KEY_PERF : avoid using this code by ensuring that "KweExecutionStats" is null for all non-debug use of EKL
		try 
		{
			res = KweFeatureType.getValueForEKL(instance, object, expressionName);
		} finally 
		{
			if (attr != null && attr.getAttributeAccess() != null) {
				long tsc2 = System.nanoTime();
				// The key is "Type.attribute", built from the resolved type's name.
				_stats.updateStat(((IKweType) tmp[0]).getName() + "." + attr.getName(), tsc2 - tsc);
			}
		}
		return res;
	}

	/**
	 * To be used in method invocation on IKweValue
	 */
	public static IKweValue methodInvocation(Object object, IKweValue obj,
			IKweSignature signature, IKweValue[] args)
			throws KweEvaluationException {
		long tsc=0;
		KweExecutionStats _stats = controlled_execution.get();
		if (_stats != null)
		{
			tsc = System.nanoTime();
		}
		IKweValue res = null;
		try 
		{
			res = signature.invokeMethod(object, args);
		} finally 
		{
			if (_stats != null) 
			{
				long tsc2 = System.nanoTime();
				// The key uses the type of the signature's first declared argument, for example
				// "Part.foo()".
				IKweType type = signature.getArgs()[0].getType();
				_stats.updateStat(type.getName() + "." + signature.getName() + "()", tsc2 - tsc);
			}
		}
		return res;
	}
	
	private void reset()
	{
		_stats.clear();
	}
	
	/**
	 * Start execution, to be used at top level
	 * */
	 void start()
	{
		// Reset at call level 0 (top)
		if (_script_calls_depth == 0) {
			// A new top-level run starts with an empty map.
			reset();
		}
		_script_calls_depth++;
	}
	
	
	/**
	 * End execution, to be used at top level
	 * */
	 void end(Object object, String expressionName, int runId, long time)
	{
		// Reset at call level 0 (top)
		_script_calls_depth--;
		// Reporting needs debug logging, a run of at least 1 ms after integer division (999,999 ns
		// gives 0 and is skipped), and at least one recorded entry.
		if (logStats.isDebugEnabled() && (time / (1000*1000)) > 0 && !_stats.isEmpty()) {
			String mqlInformation = "";
			// The value stays -1 when no trace file was read.
			long mqlCalls = -1;

			boolean withNbMql = odtTmpPath != null && traceFilePath != null;
			if (withNbMql) {
				// Reads the file evaluate asked MQL to write, from the MX_TRACE_FILE_PATH
				// directory. A missing file leaves mqlInformation empty.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(traceFilePath + File.separator + "ekl_" + runId + ".txt")));) {
					String ligne = null;
					do {
						ligne = reader.readLine();
						if (ligne != null && ligne.contains("Start MQLCommand:")) {
							// Counting starts at -1, so three matching lines give 2.
							mqlCalls++;
						}
					} while (ligne != null);
					mqlInformation = ", " + mqlCalls + " MQL calls";
				} catch (FileNotFoundException e) {
					// nothing to do.
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			logStats.debug("EKL stats (run#{}) : {}ms{}", runId, time / (1000 * 1000), mqlInformation);
			
			String expression = expressionName;
			// Empty names print as "<memory>", and "kweBR_Foo/x" is shortened to "Foo".
			if ("".equals(expression)) {
				expression = "<memory>";
			} else if (expression.startsWith("kweBR_") && expression.indexOf('/') > 0) {
				expression = expression.substring("kweBR_".length(), expression.indexOf('/'));
			}
			
			// A nested run logs only its header with 0 entries. The outermost run also lists every
			// entry.
			if (_script_calls_depth > 0) {
				// Only log details at top level.
				KweLogger.startEKLStats(object, runId, expression, time / (1000 * 1000), mqlCalls, 0);
					
			} else {
				KweLogger.startEKLStats(object, runId, expression, time / (1000 * 1000), mqlCalls, _stats.size());

				// Sort by decreasing time
				List<Map.Entry<String, Stat>> values = new ArrayList<>(_stats.entrySet());
				// Sorts by descending total time, comparing the sign of the difference.
				values.sort((o1, o2) -> {
					long l = (o1.getValue()).nano_secs - (o2.getValue()).nano_secs;
					if (l < 0) {
						return 1;
					}
					if (l > 0) {
						return -1;
					}
					return 0;
				});

				// Finds the longest key for column alignment. get() cannot fail because the map
				// was checked to be non-empty.
				int max = values.stream().collect(Collectors.maxBy(new Comparator<Map.Entry<String, Stat>>() {
					@Override
					public int compare(Map.Entry<String, Stat> o1, Map.Entry<String, Stat> o2) {
						int comp = (o1.getKey().length() - o2.getKey().length());
						if (comp < 0) {
							return -1;
						}
						if (comp > 0) {
							return 1;
						}
						return 0;
					}
				})).get().getKey().length();

				values.stream().forEach((value) -> {
					int lg = value.getKey().length();
					StringBuffer str = new StringBuffer();
					// Pads the key to the longest length, so a 5-character key with max 8 gets 3
					// spaces.
					while (lg++ < max) {
						str.append(' ');
					}
					logStats.debug("  {}{} : {}", value.getKey(), str.toString(), value.getValue());
					KweLogger.traceEKLStat(object, value.getKey(), value.getValue().toString());
				});
			}

			KweLogger.endEKLStats(object);
		}
		
		// Clears the map only after the outermost run ends.
		if (_script_calls_depth == 0) {
			reset();
		}		
	}
	
	/**
	 * Creates the entry on first use, then adds one call and the elapsed time.
	 */
	void updateStat(String name, long time) {
		Stat st = _stats.get(name);
		if (st == null) {
			st = new Stat();
			_stats.put(name, st);
		}
		st.n_calls += 1;
		st.nano_secs += time;
	}
	
	IKweValue unwrap(KweUtils.Tuple.Pair<IKweValue, KweExecutionCheck.TrackingInfo> result) {
		return result.x1;
	}
}
