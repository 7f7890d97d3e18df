/*
 * Immutable status pairing a result code with an exception.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweExecutionManager;

class KweExecutionManagerStatus implements IKweExecutionManager.Status {

	private final int _hr;
	private final Exception _exc;

	KweExecutionManagerStatus(int hr, String msg) {
		_hr = hr;
		try {
			// Throwing and catching at once gives the stored exception a stack trace from where
			// the status was built.
			throw new Exception(msg);
		} catch (Exception e) {
			_exc = e;
		}
	}

	KweExecutionManagerStatus(Exception e) {
		_hr = -4; // is it ok to have a default status ?
		_exc = e;
	}

	@Override
	public int hr() {
		return _hr;
	}

	@Override
	public Exception exc() {
		return _exc;
	}

	@Override
	public String toString() {
		return "[hr=" + _hr + ", exc=" + _exc + "]";
	}

}
