/*
 * Gives every signature two shared behaviours built on the abstract getters: invoking the method
 * pointer with optional evaluation tracing around the call, and formatting the signature as text.
 * Tracing is decided on each call: it needs the global eval trace switch, then either debug level
 * on the "CKE_EVAL_TRACES_all" logger or, under logback, this method's name listed in the
 * CKE_EVAL_TRACES_NAMES property. When tracing is on, one line is printed before the call with
 * every argument and one after it with the result and the Out/InOut arguments.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;

import java.lang.reflect.Method;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KweSignatureBase
{

	protected KweSignatureBase() {}
	
	

	public abstract IKweSignatureMethod getMethod();

	public abstract String getName();

	public abstract IKweSignatureArg[] getArgs();

	public abstract int getRankOfOptionalArguments();

	public abstract IKweType getReturnType();
	
	public abstract KweCloudUtils.CloudDeclaration getCloudDeclaration();

	
	
	/**
	 * Throws KweEvaluationException when there is no method pointer; otherwise returns whatever
	 * the method pointer's execute returns, which may be null.
	 */
	public IKweValue invokeMethod(final Object contexte, final IKweValue[] args) throws KweEvaluationException {

		IKweValue result = null;
		
		if(getMethod() != null) {

			int lineNumber = -1;
			
			boolean traceOn = KweExpression.isEvalTraceActive();
			if( traceOn ) {

				ILoggerFactory lf = LoggerFactory.getILoggerFactory();
				if( lf == null ) {
					
					// With no logger factory, tracing is switched off even though the global
					// switch is on.
					traceOn = false;
				}
				else {
					
					Logger logger = lf.getLogger("CKE_EVAL_TRACES_all");
					traceOn = logger.isDebugEnabled();
					// Avec logback, la liste des methodes a tracer est lue dans la propriete CKE_EVAL_TRACES_NAMES
					if( !traceOn && lf.getClass().getName().equals("ch.qos.logback.classic.LoggerContext") ) {
						
						String traceNames = null;
						try {
							
							// The logback property is read through reflection; any failure leaves
							// traceNames null, which turns tracing off.
							Class<?> loggerContextClass = Class.forName("ch.qos.logback.classic.LoggerContext");		//$NON-NLS-1$
							Method m = loggerContextClass.getMethod("getProperty", new Class[] { String.class });		//$NON-NLS-1$					
							traceNames = (String) m.invoke( lf, new Object[] { "CKE_EVAL_TRACES_NAMES" } );
						}	
						catch( Exception ex ) { traceNames = null; }
										
						final String name = getName();
						// The property is a semicolon-separated list matched against whole names,
						// e.g. with "foo;bar;baz" the names foo, bar and baz match, but "ba" does
						// not.
						traceOn = traceNames != null && (
								traceNames.equals(name) ||
								traceNames.startsWith(name+";") ||
								traceNames.endsWith(";"+name) ||
								traceNames.contains(";"+name+";")
						);	
					}
				}
			}
						
			if( traceOn ) {
				
				String parms = "";
				if( args != null ) {
										
					boolean first = true;
					for( IKweValue arg : args ) {
						if( !first )
							parms += ", ";
						parms += KweExpression.kweVal2StringDebug(arg);
						first = false;
					}
				}
					
				KweErrorManager mgr = KweErrorManager.getManager();
				// -1 means no current line is known, and the trace then leaves out the "[l. n]"
				// part.
				lineNumber = mgr.kweGetCurrentLine();
										
				if( lineNumber != -1 )
					KweDictionary.printTrace("CKE_EVAL_TRACES", contexte, ">> [l. {}] {}({})", Integer.valueOf(lineNumber), getName(), parms );	
				else
					KweDictionary.printTrace("CKE_EVAL_TRACES", contexte, ">> {}({})", getName(), parms );			
			}
			
			result = getMethod().execute(contexte, args);
			
			if( traceOn ) {

				// The return trace shows the values of Out and InOut arguments only, since those
				// may have been changed by the call; other arguments print as "..", and the loop
				// stops at the shorter of the two arrays.
				IKweSignatureArg[] signatureArgs = getArgs();
				String parms = "";				
				if( signatureArgs != null && args != null && args.length > 0 ) {
										
					int max = signatureArgs.length;
					boolean first = true;
					for( int i = 0 ; i < max && i < args.length ; i++ ) {
						if( !first )
							parms += ", ";
						if( "InOut".equals(signatureArgs[i].getMode()) || "Out".equals(signatureArgs[i].getMode()) )
							parms += signatureArgs[i].getName() + ":" + KweExpression.kweVal2StringDebug(args[i]);
						else
							parms += "..";
						first = false;
					}
				}
				
				if( result != null ) {
										
					if( lineNumber != -1 )
						KweDictionary.printTrace("CKE_EVAL_TRACES", contexte, "<< [l. {}] {}({}) = {}", Integer.valueOf(lineNumber), getName(), parms, KweExpression.kweVal2StringDebug(result) );					
					else
						KweDictionary.printTrace("CKE_EVAL_TRACES", contexte, "<< {}({}) = {}", getName(), parms, KweExpression.kweVal2StringDebug(result) );
				}
				else {
					
					if( lineNumber != -1 )
						KweDictionary.printTrace("CKE_EVAL_TRACES", contexte, "<< [l. {}] {}({})", Integer.valueOf(lineNumber), getName(), parms );
					else
						KweDictionary.printTrace("CKE_EVAL_TRACES", contexte, "<< {}({})", getName(), parms );
				}
			}
		}
		else {
			
			// Reached only when getMethod() returns null.
			throw new KweEvaluationException("Method '" + this.getName() + "' has no method pointer");
		}	

        return result;
	}

	
	
	@Override
	public String toString() {

		StringBuffer ret = new StringBuffer();
		ret.append(getName() + "(");
		IKweSignatureArg[] args = getArgs();
		for (int pos = 0, len = (args == null ? 0 : args.length); pos < len; pos++) {
			// The rank is 1-based, e.g. rank 2 with arguments a, b, c gives "f(a: #In T [, b: #In
			// T, c: #In T]) : R", with the bracket before the comma.
			if (pos+1 == getRankOfOptionalArguments()) {
				if (pos > 0)
					ret.append(' ');
				ret.append('[');
			}
			if (pos > 0)
				ret.append( ", ");
			ret.append(args[pos].getName());
			ret.append(": #");
			ret.append(args[pos].getMode());
			ret.append(' ');
			ret.append(args[pos].getType().getName());
		}
		
		 // The closing bracket is added whenever the rank is positive, after the last argument.
		 if(getRankOfOptionalArguments() > 0)
			 ret.append(']');

		ret.append(") : " + getReturnType().getName());

		return ret.toString();
	}
	
}
