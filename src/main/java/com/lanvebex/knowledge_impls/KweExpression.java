/*
 * Base class for EKL expressions: it parses a body read from a KweBodyPersistence into an
 * OperationEvaluator and runs it. canBeEvaluated parses again only when the storage timestamp is
 * newer than the one last seen, or when no parse has been tried, and caches success or failure.
 * Subclasses build the parser in getEKLEvaluator from the timestamp and an Adler-32 checksum of
 * the UTF-8 body. evaluate checks canBeEvaluated, then runs the cached evaluator with the context
 * object in front of the arguments, reporting failures through KweErrorManager.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLEvaluator;
import com.lanvebex.EKLEngine.EKLParseException;
import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.EKLEngine.OperationEvaluator;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;

import matrix.db.Context;

public abstract class KweExpression  {

	/**
	 * Evaluator from the last successful parse; set to null after a failed one.
	 */
	protected OperationEvaluator _opEval;
	/**
	 * 0 means not yet parsed, 1 means parsed, -1 means the parse failed.
	 */
	protected int _evaluateable = 0;
	protected long _last_ts = -1;
	protected long _cs = -1;
	final protected KweBodyPersistence _body_ts;
	
	/**
	 * When this variable is set, stack traces are printed for parse and evaluation exceptions.
	 */
	static final boolean dump_stack = (System.getenv("CKE_STACK_DUMP") != null);
	static final String parseTrace = "CKE_PARSE_TRACES";
	static final String evalTrace = "CKE_EVAL_TRACES";
	
	public KweExpression(KweBodyPersistence storage){
		_body_ts = storage;
	}
	
	public KweBodyPersistence getExprBody() {
		return _body_ts;
	}

	static boolean isParseTraceActive() {
		return KweDictionary.isTraceActive(parseTrace);
	}
	
	static void printParseTrace(String message)
	{
		KweDictionary.printTrace(parseTrace , message);
	}

	static void printStackParseTrace(Throwable error)
	{
		KweDictionary.printStackTrace(parseTrace , error);
	}

	static boolean isEvalTraceActive() {
		return KweDictionary.isTraceActive(evalTrace);
	}
	
	static void printEvalTrace(String message)
	{
		KweDictionary.printTrace(evalTrace , message);
	}

	/**
	 * For Feature values, shortens each package segment of the class name to its first letter
	 * (com.lanvebex.x.Foo gives c.l.x.Foo), then adds the identity hash and the type in brackets,
	 * with list size and id when present. Any Throwable is appended as " Err=..." instead of being
	 * thrown.
	 */
	public static String kweVal2StringDebug(IKweValue generated) {
		StringBuffer ret = new StringBuffer();
		try {
			if (generated != null)
			{
				if (generated.isNull())
				{
					ret.append("NULL");
				} else
				{
					IKweType t = generated.getType();
					if (t == null)
					{
						ret.append("null_type");
					} else
					{
						if (t.isaKindOf("Feature"))
						{
							String id = null;
							Object uget = null;
							try {
								// For instances, the id and type come from the instance. For
								// lists, the implementation object supplies the class name.
								uget = generated.instanceValue();
								if (uget instanceof IKweInstance) {
									id = ((IKweInstance)uget).getId();
									t = ((IKweInstance)uget).getType();
								}
								if (uget instanceof IKweList)
								{
									uget = generated.getImplementationObject();
								}
							} catch (Exception e1) {
								uget = generated.getImplementationObject();
							}
							String className = "";
							if (uget != null) {
								className = uget.getClass().getName();
							} else {
								className = generated.getClass().getName();
							}
							int i = 0;
							String tab[] = className.split("\\.");
							for (String part : tab)
							{
								if (i++ > 0)
								{
									ret.append('.');
								}
								if (i==tab.length)
								{
									ret.append(part);									
								} else
								{
									ret.append(part.charAt(0));									
								}
							}
							ret.append('@').append(Integer.toHexString(System.identityHashCode(uget)));
							ret.append('[').append(t);
							if (t != null && t.isaKindOf("List"))
							{
								IKweList il = null;
								if (generated instanceof IKweList)
								{
									il = (IKweList) generated;
								} else
								{
									il = (IKweList) generated.instanceValue();
								}
								ret.append(" #=").append(il.GetSize());
							}
							if (id != null)
							{
								ret.append(" id=").append(id);
							}
							ret.append(']');
						} else
						{
							ret.append(generated.toString());
						}
					}
				}
			} else
			{
				ret.append("null");
			}
		} catch (Throwable e) 
		{
			ret.append(" Err=").append(e.getMessage());
		}
		return ret.toString();
	}

	public final boolean canBeEvaluated(Object object) {
		// Only null or Context objects can trigger a parse. For any other object the cached state
		// is returned unchanged.
		if (object == null || object instanceof Context)
		{
		
			KweBodyPersistence storage = getExprBody();
			long ts = storage.getTS(object);
			// With ts 5, _last_ts 5 and state 1, no parse happens. Any state of 0 forces one.
			if ((ts > _last_ts) || (_evaluateable == 0))
			{
				// The timestamp is stored before parsing, so a failed body at the same timestamp
				// is not parsed again.
				_last_ts = ts;
				String s = null;
				try
				{
					// Include in the instanciation of "KweExpression" the logic responsible for
					// accessing the body
					s = storage.getFullBody(object);				
					// A null body counts as a parse failure.
					if (s == null)	
						throw new Exception("Unable to read file : " + storage.getExprName());
			
					byte [] body = s.getBytes("UTF8");
					Adler32 adler32 = new java.util.zip.Adler32();
					adler32.update(body, 0, body.length);
					long cs = adler32.getValue();

					EKLEvaluator eklEvaluator = getEKLEvaluator(object, ts, cs, storage.getFullPhysicalNameForODT());
					this._opEval = eklEvaluator.interpretBody(new ByteArrayInputStream(body));

				} catch (Exception ex) 
				{
					if (dump_stack)
					{
						ex.printStackTrace();
					}
					// EKLParseExceptions are kept as they are. Other exceptions are wrapped, using
					// the class name when there is no message.
					KweError e = null;
					if (ex instanceof EKLParseException) {
						
						EKLParseException eklEx = (EKLParseException) ex;
						e = getExprBody().generateParseError(ex.getMessage(), eklEx );
					} else if (ex.getMessage() != null)
					{
						e = getExprBody().generateParseError(ex.getMessage(), new EKLParseException(ex.getMessage(), true));
					} else
					{
						e = getExprBody().generateParseError(ex.getClass().getName(), new EKLParseException(ex.getClass().getName(), true));
					}
					
					KweErrorManager.getManager().kweThrow(e);
					
					if (isParseTraceActive())
					{
						// The default is (semantic). A parse error whose message starts with
						// "EKL:\nEncountered " is (syntactic), and an EKLParseException that is
						// not a parse error is (lexical).
						String source = "(semantic)";
						if (ex instanceof EKLParseException) {
							EKLParseException exm = ((EKLParseException) ex);
							
							if (exm.isParseError()) {
								if (exm.getMessage().startsWith("EKL:\nEncountered ")) {
									source = "(syntactic)";
								}
							} else {
								source = "(lexical)";
							}
						}


						// This cast relies on generateParseError returning a KweParseError.
						KweParseError pe = (KweParseError) e;
						printParseTrace("Parse error " + source + " line " + pe.getLine() + " / column "
								+ pe.getColumn() + " : " + e.getMessage());
					}
					
					_opEval = null;
				}
				
				// Sets the cached state read by later calls.
				_evaluateable = (_opEval == null) ? -1 : 1;
			}
		}
		return _evaluateable == 1;
	}

	abstract protected EKLEvaluator getEKLEvaluator(Object object, long ts, long cs, String physicalName);
	
	public final void evaluate(Object object, IKweValue [] args) {
		// Does nothing when the body cannot be evaluated.
		if (canBeEvaluated(object) && _opEval != null)
		{
			// The context object comes first, so two arguments give a list of size 3.
			List<Object> vargs = new ArrayList<>(1 +  (args != null ? args.length : 0));
			vargs.add(object);
			if (args != null) {
				vargs.addAll(Arrays.asList(args));
			}

			String physicalName = getExprBody().getExprName();
			String body = getExprBody().getFullBody(object);
			OperationArguments operationArguments = new OperationArguments("EKL", physicalName, physicalName, body, vargs);

			KweErrorManager error = KweErrorManager.getManager();
			try {
				_opEval.evaluate(operationArguments);
			} catch (Exception ex) 
			{
				if (dump_stack)
				{
					ex.printStackTrace();
				}
				KweEvaluationError e = null;
				// KweEvaluationErrors are passed on unchanged. Any other exception is wrapped as
				// "Generic evaluation error".
				if (ex instanceof KweEvaluationError) {
					e = ((KweEvaluationError) ex);
				} else {
					e =  getExprBody().generateEvaluationError(KweError.ESeverity.Error, "Generic evaluation error", ex);
				}
				KweErrorManager.getManager().kweThrow(e);				
			}
			if (isEvalTraceActive())
			{
				// Traces every error the manager currently holds, not only those from this run.
				List<KweError> lerr = error.search(KweError.class, KweErrorManager.ESeverityQuery.All);
				if (lerr != null)
				{
					for (KweError err : lerr)
					{
						printEvalTrace("Evaluation " +err.getSeverity()+" : " + err.getMessage());
					}
				}
			}
		}
	}	

}
