/*
 * Writes JSON trace records to the SLF4J logger "BLReport" at TRACE level and nests them as start
 * and end pairs. Each start method takes a fresh id from a process-wide AtomicLong and pushes it
 * on a per-thread stack. The matching end method pops that stack and writes the same id, so a
 * reader can pair the records of one thread. Every record begins with a header holding the action
 * key, session id and thread name, and all writers do nothing unless TRACE is enabled. A static
 * initializer may register a JMX bean that switches the level between TRACE and INFO through
 * logback by reflection and opens or closes blocks for the current context.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import matrix.db.Context;
import matrix.db.JPOSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes JSON trace records (blocks, openings, selects, EKL stats) at TRACE level.
 */
public final class KweLogger{
	/**
	 * All records go to this one logger, and its level alone decides isActive.
	 */
	private static final Logger logger = LoggerFactory.getLogger("BLReport");

	static {
		try {
			// The bean is registered when an environment variable named KweCache exists, or else
			// when the resource /resources/knowledge/MBean.txt can be found through
			// KweDictionary's class.
			boolean registerMBean = (System.getenv("KweCache") != null); 
			if(!registerMBean) {
				registerMBean = (KweDictionary.class.getResource("/resources/knowledge/MBean.txt") != null);
			}
			if(registerMBean) {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName kweLoggerinternals = new ObjectName("com.lanvebex.knowledge_impls:type=KweLoggerInternalsMXBean,name=" + KweLoggerInternals.class.getSimpleName());
				mbs.registerMBean(new KweLoggerInternals(), kweLoggerinternals);
				logger.info("Bean for traces registered");
			}
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException
				| NotCompliantMBeanException | MalformedObjectNameException e) {
			// Registration errors, including a bean already registered under the same name, are
			// printed, and the class still loads without a bean.
			e.printStackTrace();
		}
	}
	
	/**
	 * JMX view of this logger; activate and deactivate reach logback only through reflection, so
	 * under another SLF4J binding they just log an "Unable to ..." message at INFO.
	 */
	static class KweLoggerInternals implements KweLoggerInternalsMXBean{
        @Override
        public boolean isActive() {
            return KweLogger.isActive();
        }

        @Override
        public void activate() {
            try {
                Class<?> ch_qos = Class.forName("ch.qos.logback.classic.Level");
                // Level.toLevel("TRACE") is looked up reflectively and passed to the logger's own
                // setLevel method, which exists when the logger is logback's.
                Object level_d = ch_qos.getDeclaredMethod("toLevel", String.class).invoke(null, "TRACE");
                logger.getClass().getDeclaredMethod("setLevel", ch_qos).invoke(logger, level_d);
                logger.info("Traces activated");
            } catch (Exception e) {
                logger.info("Unable to activate traces: {}", e.getMessage());
                // No traces...
            }
        }

        @Override
        public void deactivate() {
            try {
                Class<?> ch_qos = Class.forName("ch.qos.logback.classic.Level");
                Object level_d = ch_qos.getDeclaredMethod("toLevel", String.class).invoke(null, "INFO");
                logger.getClass().getDeclaredMethod("setLevel", ch_qos).invoke(logger, level_d);
                logger.info("Traces deactivated");
            } catch (Exception e) {
                logger.info("Unable to deactivate traces: {}", e.getMessage());
                // No traces...
            }
        }

        @Override
        public void startBloc(String title) {
            // Blocks opened over JMX use the context from JPOSupport.getContext(); while tracing
            // is off nothing is pushed, so a later endBloc stays balanced.
            if(isActive())
                KweLogger.startBloc(JPOSupport.getContext(), title);
        }
        
        @Override
        public void endBloc() {
            if(isActive())
                KweLogger.endBloc(JPOSupport.getContext());
        }
		
	}

	/**
	 * Keys
	 */
	public final static String
	keyStartBlock = "StartBlock",
	keyStartCall = "StartCall",
	keyStartStat = "StartStat",
	keyStartSelect = "StartSelect",
	keyEndBlock = "EndBlock",
	keyEndCall = "EndCall",
	keyEndStat = "EndStat",
	keyEndSelect = "EndSelect",
    keyTrace = "Trace",
    keyTraceScript = "TraceEKL",
    keyTraceStat = "TraceStat"
	;

	/**
	 * Registry
	 */
	private static AtomicLong _cpt = new AtomicLong();
	/**
	 * _cpt is shared by all threads, so ids are unique across the process; the stack is per
	 * thread, so nesting is tracked only within the thread that opened a block.
	 */
	private static ThreadLocal<Stack<KweUtils.Tuple.Pair<Long, String>>> _thCallStack = new ThreadLocal<Stack<KweUtils.Tuple.Pair<Long, String>>>();
	private static long _getAndIncr(String key){
		// Each thread's stack is created lazily on its first start call.
		if(_thCallStack.get() == null) _thCallStack.set(new Stack<KweUtils.Tuple.Pair<Long, String>>());
		long id = _cpt.getAndIncrement();
		// Pushes the id together with the given end key; the end methods read back only the id.
		_thCallStack.get().push(KweUtils.Tuple.make(id, key));
		return id;
	}
	private static KweUtils.Tuple.Pair<Long, String> _pop(){
		// An end call with no open entry, from an empty or never created stack, yields id -1 and
		// an empty key instead of throwing, as happens when tracing is turned on between a start
		// and its end.
		KweUtils.Tuple.Pair<Long, String> ret = KweUtils.Tuple.make(-1l, "");
		if(_thCallStack.get() != null && !_thCallStack.get().isEmpty()){
			ret = _thCallStack.get().pop(); 
		}
		return ret;
	}

	/**
	 * Create a new basic header
	 */
	private static JsonObjectBuilder _actionHeader(Object context, String key){
		 JsonObjectBuilder job = KweUtils.jsonFact.createObjectBuilder().add("Action", key);
		 String ctx = "no_ctx" ;
		if(context instanceof Context){
			 try {
				// The session id is read only from a matrix.db.Context; any other object gives
				// "no_ctx", and an error while reading gives "session_id_err".
				ctx = ((Context)context).getSession().getSessionId();
			} catch (Exception e) {
				ctx = "session_id_err";
			}
		 }
		// These header fields, Action, session and thread, open every record.
		return job.add("session", ctx).add("thread", Thread.currentThread().getName());
	}

	static void runBloc(Object context, String title, Runnable run) {
		startBloc(context, title);
		try {
			// The finally block makes the pop run even when run throws, so later end calls on this
			// thread still match their own starts.
			run.run();
		} finally {
			endBloc(context);
		}
	}
	
	static void startBloc(Object context, String title) {
		if (isActive()) {
			// The pushed id must be matched by exactly one pop on this same thread, or every later
			// pair is shifted.
			long id = _getAndIncr(keyEndBlock);
			JsonObject jo = _actionHeader(context, keyStartBlock).add("id", id)
					.add("Title", title).add("Time", System.currentTimeMillis())
					.build();
			logger.trace("{}", jo.toString());
		}
	}
    
    static void endBloc(Object context) {
        endBloc(context, null);
    }
	
	static void endBloc(Object context, Object aOutputs) {
		if (isActive()) {		
			JsonObjectBuilder job = KweUtils.jsonFact.createObjectBuilder();
			// Pops whatever is on top, whichever start pushed it: after startBloc (id 4) and
			// startBLSelect (id 5), this call would log id 5.
			KweUtils.Tuple.Pair<Long, String> pair = _pop(); 
			long id = pair.x1;
			JsonObjectBuilder job2 = _actionHeader(context, keyEndBlock).add("id", id).add("Time", System.currentTimeMillis());
			if (aOutputs != null) {
				// The output is recorded as its toString, and only when it is non-null.
				job2 = job2.add("Output", aOutputs.toString());
			}
			JsonObject jo = job2.build();
			logger.trace("{}", jo.toString());
		}
	}
    
    private static String _op(String aOpening) {
        if (aOpening == null) {
            // A null opening appears as "no opening" in both Title and Opening.
            return "no opening";
        }
        return aOpening;
    }
	
	static void startBLTest(Object context, String aOpening, IKweType type) {
		if (isActive()) {
			// Same pairing as startBloc; endBLTest closes it and logs the popped id under
			// EndBlock.
			long id = _getAndIncr(keyEndBlock);

			String tyname = "None";
			if (type != null) {
				tyname = type.getName();
			}
			// Title example: opening "x" and a type named T give "Testing opening (x/T)".
			JsonObject jo = _actionHeader(context, keyStartBlock).add("id", id)
					.add("Title", "Testing opening (" + _op(aOpening) + "/" + tyname + ")")
					.add("Opening", _op(aOpening))
					.add("Type", tyname).add("Time", System.currentTimeMillis())
					.build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void endBLTest(Object context) {
		if (isActive()) {
			long id = _pop().x1;
			JsonObject jo = _actionHeader(context, keyEndBlock)
					.add("id", id)
					.add("Time", System.currentTimeMillis()).build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void startBLRun(Object context,String aOpening, IKweInstance aSelf, IKweInstance aParameters) {
		if (isActive()) {
			long id = _getAndIncr(keyEndBlock);

			String tyname = "None";
			// The type name falls back to "None" when aSelf or its type is null.
			if (aSelf != null) {
				IKweType type = aSelf.getType();
				if (type != null) {
					tyname = type.getName();
				}
			}
			JsonObject jo = _actionHeader(context, keyStartBlock).add("id", id)
					.add("Title", "Running opening (" + _op(aOpening) + "/" + tyname + ")")
					.add("Opening", _op(aOpening))
					.add("Type", tyname).add("Time", System.currentTimeMillis())
					.build();
			logger.trace("{}", jo.toString());
		}
	}

	static void endBLRun(Object context) {
		if (isActive()) {
			long id = _pop().x1;
			JsonObject jo = _actionHeader(context, keyEndBlock)
					.add("id", id)
					.add("Time", System.currentTimeMillis()).build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void startPrivilegedBLRun(Object context,String aOpening, IKweInstance aSelf, IKweInstance aParameters,  IKweType aPType) {
		if (isActive()) {
			JsonObjectBuilder job = KweUtils.jsonFact.createObjectBuilder();
			long id = _getAndIncr(keyEndBlock);

			String tyname = "None";
			if (aSelf != null) {
				IKweType type = aSelf.getType();
				if (type != null) {
					tyname = type.getName();
				}
			}
            JsonObjectBuilder job2 = _actionHeader(context, keyStartBlock).add("id", id)
                    .add("Title", "Running opening (" + _op(aOpening) + "/" + tyname + ")")
                    .add("Opening", _op(aOpening))
                    .add("Type", tyname)
                    ;
			// PrivilegedType is added only when a privileged type is given, and it comes before
			// Time.
			if (aPType != null) {
			    job2 = job2.add("PrivilegedType", aPType.getName());
			}
		    job2 = job2.add("Time", System.currentTimeMillis());
		    JsonObject jo = job2.build();
			logger.trace("{}", jo.toString());
		}
	}

	static void endPrivilegedBLRun(Object context) {
		if (isActive()) {
			long id = _pop().x1;
			JsonObject jo = _actionHeader(context, keyEndBlock)
					.add("id", id)
					.add("Time", System.currentTimeMillis()).build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void startBLSelect(Object context) {
		if (isActive()) {
			// Select records use their own StartSelect and EndSelect keys but share the id stack
			// with blocks.
			long id = _getAndIncr(keyEndSelect);
			JsonObject jo = _actionHeader(context, keyStartSelect)
					.add("id", id)
					.add("Time", System.currentTimeMillis()).build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void endBLSelect(Object context) {
		if (isActive()) {
			long id = _pop().x1;
			JsonObject jo = _actionHeader(context, keyEndSelect)
					.add("id", id)
					.add("Time", System.currentTimeMillis()).build();
			logger.trace("{}", jo.toString());
		}
	}


	static void startEKLStats(Object aCtx, int aTimes, String aExecName, long aStatTime, long aStatMql, int aStatObj){
		if (isActive()) {
			long id = _getAndIncr(keyEndStat);
			// This record has no Time field. Title example: aExecName "s", aTimes 2, aStatTime 15
			// and aStatMql -1 give "EKL stats (script=s, run=#2): 15ms"; with aStatMql 3, " , 3MQL
			// calls" is appended.
			JsonObject jo = _actionHeader(aCtx, keyStartStat).add("id", id)
					.add("Title", 
							"EKL stats" 
									+ " (script=" +aExecName 
									+ ", run=#" + aTimes 
									+ "): "+ aStatTime + "ms"
									+ ((aStatMql >= 0)? 
											" , " +aStatMql + "MQL calls" 
											: "")
							)
					.add("nItems", aStatObj)
					.build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void endEKLStats(Object aCtx){
		if (isActive()) {
			JsonObjectBuilder job = KweUtils.jsonFact.createObjectBuilder();
			long id = _pop().x1;
			// Closes the record that startEKLStats opened; it carries only the id, with no time.
			JsonObject jo = _actionHeader(aCtx, keyEndStat).add("id", id).build();
			logger.trace("{}", jo.toString());
		}
	}
	
	static void traceEKLStat(Object aCtx, String aItem, String aStat){
		if (isActive()) {
			// A single record with no id and no change to the stack, so it can be written anywhere
			// between start and end calls.
			JsonObject jo = _actionHeader(aCtx, keyTraceStat)
					.add("item", aItem)
					.add("stat", aStat)
					.build();
			logger.trace("{}", jo.toString());
		}
	}


    static void traceEKL(Object context, String msg) {
        if (isActive()) {
            JsonObject jo = _actionHeader(context, keyTraceScript).add("Msg", msg).build();
            logger.trace("{}", jo.toString());
        }
    }

    
    static void trace(Object context, String msg) {
        if (isActive()) {
            JsonObject jo = _actionHeader(context, keyTrace).add("Msg", msg).build();
            logger.trace("{}", jo.toString());
        }
    }

    static void newBLSelect(Object context, String aTos, String aName, String aType){
        if (isActive()) {
            // Example message: aTos "a", aName "b" and aType "c" give "new opening: a, script: b,
            // type: c", logged under the plain Trace key.
            JsonObject jo = _actionHeader(context, keyTrace).add("Msg", String.format("new opening: %1$s, script: %2$s, type: %3$s", aTos, aName, aType)).build();
            logger.trace("{}", jo.toString());
        }
    }
    
    static void startInitOrComputeRun(Object context, String aOpening, IKweInstance aSelf, Map<String, IKweValue> aParameters) {
        if (isActive()) {
            // Same block pairing as startBLRun, closed by endInitOrComputeRun, with a title
            // marking an init/compute run.
            long id = _getAndIncr(keyEndBlock);

            String tyname = "None";
            if (aSelf != null) {
                IKweType type = aSelf.getType();
                if (type != null) {
                    tyname = type.getName();
                }
            }
            JsonObject jo = _actionHeader(context, keyStartBlock).add("id", id)
                    .add("Title", "Running init/compute opening (" + _op(aOpening) + "/" + tyname + ")")
                    .add("Opening", _op(aOpening))
                    .add("Type", tyname).add("Time", System.currentTimeMillis())
                    .build();
            logger.trace("{}", jo.toString());
        }
    }

    static void endInitOrComputeRun(Object context) {
        if (isActive()) {
            long id = _pop().x1;
            JsonObject jo = _actionHeader(context, keyEndBlock)
                    .add("id", id)
                    .add("Time", System.currentTimeMillis()).build();
            logger.trace("{}", jo.toString());
        }
    }	


    /**
     * Each writer checks this first, so with TRACE disabled no JSON is built and no id is used.
     */
    public static boolean isActive() {
        return logger.isTraceEnabled();
    }

}
