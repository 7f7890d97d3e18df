package com.lanvebex.EKLEngine.javagenerator;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * A tree node that can be visited.
 */
public interface EKLSyntaxTreeActionCaller {
	void callAction(IEKLSyntaxTreeAction a);
}
