/*
 * Holds a script's opening, id and body, where the body is either an error message (left) or a
 * persisted body (right). expr turns the body into an expression only when called, through the
 * configured expression factory.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweExecutionManager;

import matrix.db.Context;

public class KweScriptImpl implements IKweExecutionManager.IKweScript {

	
	private final String _opening;
	private final String _id;
	private final KweUtils.Either<String, KweBodyPersistence> _bodyStream;
		
	public KweScriptImpl(final String scriptOpening, final String scriptId, final KweUtils.Either<String, KweBodyPersistence> bodyStream) {
		_opening = scriptOpening;
		_id = scriptId;
		_bodyStream = bodyStream;
	}

	public String opening() {
		return _opening;
	}

	@Override
	public String id() {
		return _id;
	}

	
	/**
	 * A left error message passes through unchanged; otherwise the factory is fetched from
	 * KweConfiguration on each call and the expression it creates from the persisted body is
	 * returned as right.
	 */
	public KweUtils.Either<String, KweExpression> expr(final Context context) {
		return
		_bodyStream.flatMap(bodyPersistence ->  {
			final KweExpressionFactory expressionFactory = KweConfiguration.get(KweExpressionFactory.class);			 
			return KweUtils.Either.m.right(expressionFactory.create(bodyPersistence));
		});
	}

	
	
	@Override
	public String toString() {
		return "[TriggerScript:opening="+_opening+"/id="+_id+"]";
	}

}
