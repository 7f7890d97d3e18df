/*
 * An evaluation error that also records the script line where it occurred.
 * KweErrorManager.kweThrow sets that line from the current try frame. Constructors without a
 * severity use Error, and those without a thread name pass null so KweError takes the current
 * thread's name.
 */
package com.lanvebex.knowledge_impls;

public class KweEvaluationError extends KweError {

	private static final long serialVersionUID = 1L;
	private int _error_line;

	public KweEvaluationError(String message) {
		this(ESeverity.Error,message);
	}
	public KweEvaluationError(String message, Throwable kwe_cause /* could be null */) {
		this(ESeverity.Error,message, kwe_cause);
	}
	public KweEvaluationError(String threadid, String message, Throwable kwe_cause /* could be null */) {
		this(ESeverity.Error,threadid, message, kwe_cause);
	}
	
	public KweEvaluationError(ESeverity severity, String message) {
		this(severity, null, message, null);
	}
	public KweEvaluationError(ESeverity severity,String message, Throwable kwe_cause /* could be null */  ) {
		this(severity,null,message,kwe_cause);
	}
	public KweEvaluationError(ESeverity severity,String threadid, String message, Throwable kwe_cause /* could be null */ ) {
		super(severity,threadid, message, kwe_cause);
		// -1 means no line is known, the same value a try frame starts with.
		_error_line = -1;
	}
	
	
	public void setSourceErrorLine(int linenum) {_error_line = linenum;}
	public int getSourceErrorLine( ) {return _error_line;}
	
	/**
	 * For message "x" thrown outside any frame this yields "Evaluation error x on line -1".
	 */
	public @Override String getMessage() {
		StringBuffer sb = new StringBuffer("Evaluation error ");
		sb.append(this.getKweMessage()).append(" on line ").append(getSourceErrorLine());
		Throwable cause = this.getKweCause();
		// The cause's message is appended only when a cause exists and is not this error itself.
		if(null != cause && cause != this) {
			sb.append(" : ").append(cause.getMessage()); 
		}
		return sb.toString();
	}

}
