/*
 * Finds a script for an opening and parameter, and checks a type's opening, giving an int code and
 * an exception.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweExecutionManager {
	interface IKweScript {
		String id();
	}

	interface Status {
		int hr();

		Exception exc();
	}

	IKweScript getScriptFromParameter(String opening, String parameter);

	Status hasOpening(Object ctx, String opening, IKweType type);
}
