/*
 * An unchecked error carrying a severity, the name of the thread it belongs to, its own message
 * and an optional cause. KweErrorManager uses that thread name to file the error into that
 * thread's current try frame.
 */
package com.lanvebex.knowledge_impls;

public class KweError extends RuntimeException {

	public enum ESeverity { Information, Warning, Error }

	private final String _thread_id;
	protected final String _kwe_message;
	private final ESeverity _severity;
	private final static long serialVersionUID = 1L;
	private final Throwable _kwe_cause;


	public KweError(ESeverity severity, String threadid, String message, Throwable kwe_cause /* could be null */) {
		// The superclass message is empty, so the text lives only in _kwe_message.
		super("",kwe_cause);
		// A null threadid falls back to the constructing thread's name.
		if(threadid != null){
			_thread_id = threadid;
		} else {
			 _thread_id = Thread.currentThread().getName();  
		}
		_kwe_message = message;
		_kwe_cause = kwe_cause;  // could be null
		_severity = severity;
	}

	public KweError(String threadid, String message, Throwable kwe_cause /* could be null */) {
		this(ESeverity.Error,threadid,message,kwe_cause);
	}

	public String getThreadId() { return _thread_id; }

	public Throwable getKweCause() { return _kwe_cause; }

	public String getKweMessage() { return _kwe_message; }

	public ESeverity getSeverity() { return _severity; }

}
