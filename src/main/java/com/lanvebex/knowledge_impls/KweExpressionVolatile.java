/*
 * Memory-based expression whose body is turned into generated Java by
 * EKLCompleteMemoryJavaGenerator. Before building the evaluator, it stamps the context's memory
 * mapping, when one exists, with the body's timestamp and checksum.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLEvaluator;
import com.lanvebex.EKLEngine.OperationArguments;

import java.util.List;

import matrix.db.Context;

/**
 * Expression for volatile scripts (memory based), evaluated through generated java code
 */
public class KweExpressionVolatile extends KweExpression {

	public KweExpressionVolatile(KweBodyPersistence factory) {
		super(factory);
	}

	
	protected EKLEvaluator getEKLEvaluator(Object object, long ts, long cs, String physicalName) {
		// The cast requires object to be a Context or null.
		KweWithMemoryMapping mem = KweWithMemoryMapping.getMapping((Context)object);
		if (mem != null)
		{
			mem.setSourceTimeStamp(ts);
			mem.setSourceCheckSum(cs);
		}
		EKLEvaluator eklEvaluator = new EKLEvaluator(new EKLCompleteMemoryJavaGenerator (object, mem));
		
		return eklEvaluator;
	}
	
	protected OperationArguments getOperationArguments(List<Object> vargs) {
		return new OperationArguments("", "", "","", vargs);
	}
	
}
