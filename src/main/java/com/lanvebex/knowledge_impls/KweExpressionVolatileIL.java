/*
 * Expression whose body is parsed into a tree and then into IL bytecode through
 * EKLCompleteMemoryILJavaGenerator. The bytecode can be exported with getBytecode and loaded back
 * with fromBytecodes. An instance built from bytecode has a stub storage (empty body, timestamp 0)
 * and an evaluator that returns the preloaded OperationEvaluator instead of parsing.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLEvaluator;
import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.EKLEngine.OperationEvaluator;

import java.io.InputStream;
import java.util.List;

import matrix.db.Context;

/**
 * Expression transformed in EKLTree and in IL bytecodes
 */
public class KweExpressionVolatileIL extends KweExpression {

	/**
	 * Set only by the private bytecode constructor.
	 */
	private OperationEvaluator _bytecodeOpEval = null;

	public KweExpressionVolatileIL(KweBodyPersistence factory) {
		super(factory);
	}
	
	private KweExpressionVolatileIL(OperationEvaluator o) {
		// The empty, non-null body and timestamp 0 let the first canBeEvaluated succeed without
		// any source.
		super(new KweBodyPersistence(){
			public String getExprName() {
				return "fromBytecode";
			}
			public String getFullBody(Object object) {
				return "";
			}
			public long getTS(Object object) {
				return 0;
			}
		});
		_bytecodeOpEval = o;
	}


	protected EKLEvaluator getEKLEvaluator(Object object, long ts, long cs, String physicalName)  {
		EKLEvaluator eklEvaluator = null;
		if (_bytecodeOpEval == null) {
			KweWithMemoryMapping mem = KweWithMemoryMapping.getMapping((Context)object);
			if (mem != null)
			{
				// Unlike the Java variant, it stamps 0 for both the timestamp and the checksum.
				mem.setSourceTimeStamp(0);
				mem.setSourceCheckSum(0);
			}
			eklEvaluator = new EKLEvaluator(new EKLCompleteMemoryILJavaGenerator (object, mem));
		} else {
			// Fake the behaviour to avoid parsing
			eklEvaluator = new EKLEvaluator() {
				// Ignores the stream and returns the preloaded evaluator.
				public OperationEvaluator interpretBody(InputStream bodyFileStream) throws Exception {
					return _bytecodeOpEval;
				};
			};
		}
		return eklEvaluator;
	}
	
	protected OperationArguments getOperationArguments(List<Object> vargs) {
		return new OperationArguments("", "", "","", vargs);
	}
	
	public KweUtils.Try<byte[]> getBytecode(Object obj) {
		// Collects KweParseErrors raised while parsing instead of throwing them. The cast assumes
		// the evaluator came from the IL generator.
		KweUtils.Tuple.Pair<byte[],List<KweParseError>> ret = KweErrorManager.getManager().tryAndSearchNoExc(KweParseError.class, () -> {
			byte [] out = null;
			if (canBeEvaluated(obj) && _opEval != null)
			{
				out = ((EKLCompleteMemoryILJavaGenerator.EKLTreeToIL)_opEval).getBytecode();
			}
			return out;
		});
		return KweUtils.Try.m.of( () -> {
			// The first collected parse error makes the Try fail. Otherwise the result is the
			// bytes, or null when the body cannot be evaluated.
			if (!ret.x2.isEmpty())
				throw ret.x2.get(0);
			return ret.x1;
		});
	}
	
	
	public static KweExpressionVolatileIL fromBytecodes(Object o, byte[] bytecodes) throws Exception
	{
		EKLCompleteMemoryILJavaGenerator.EKLTreeToIL op = EKLCompleteMemoryILJavaGenerator.EKLTreeToIL.fromBytecodes(o, bytecodes);
		return new KweExpressionVolatileIL(op);
	}
}
