package com.lanvebex.EKLEngine.loader;

import com.lanvebex.EKLEngine.OperationEvaluator;

/**
 * Turns generated Java code into an evaluator, for the class and JPO paths.
 */
public abstract class EKLLoader {
	protected int _version = -1;

	public void setVersion(int v) {
		_version = v;
	}

	public int getVersion() {
		return _version;
	}

	public void setLocalPhysicalName(String name) {
	}

	public abstract OperationEvaluator createEvaluator(String className) throws Exception;

	public abstract OperationEvaluator createEvaluator(String className, String javaCode) throws Exception;

	public abstract void destroyEvaluator(String className);
}
