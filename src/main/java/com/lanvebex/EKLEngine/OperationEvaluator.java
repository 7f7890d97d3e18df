package com.lanvebex.EKLEngine;

/**
 * Something that runs an operation: a compiled EKL program, a loaded class or a JPO stub.
 */
public interface OperationEvaluator {
	Object evaluate(OperationArguments args) throws Exception;
}
