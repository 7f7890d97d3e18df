/*
 * Declares business rule services keyed by an opening id: checking for an opening, building a
 * context from user, role, project and organization, and running validation, rule, computation and
 * consolidation services. Each check and run returns an int code, and getLastErrorMessage gives
 * the errors afterwards.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweBRServices {
	/**
	 * Callback passed to executeConsolidationService; it takes one parameters instance at a time.
	 */
	interface IAccumulator {
		void accept(IKweInstance parameters);
	}

	int hasOpening(Object ctx, String openingId, IKweType exposedType, IKweInstance instance);

	int hasOpening(Object ctx, String openingId, IKweInstance instance);

	KweBRError getLastErrorMessage();

	IKweInstance generateContext(Object ctx, String userName, String openingId, String userUid, String role, String project, String organization);

	int executeValidationService(Object ctx, String openingId, IKweInstance instance, IKweInstance parameters);

	int executeRuleService(Object ctx, String openingId, IKweInstance instance, IKweInstance parameters);

	/**
	 * The PrivilegedAxis variants also take the type the instance is exposed as, like the
	 * hasOpening overload that takes a type.
	 */
	int executeRuleServiceOnPrivilegedAxis(Object ctx, String openingId, IKweType exposedType, IKweInstance instance, IKweInstance parameters);

	int executeComputationService(Object ctx, String openingId, IKweInstance instance, IKweInstance parameters);

	int executeComputationServiceOnPrivilegedAxis(Object ctx, String openingId, IKweType exposedType, IKweInstance instance, IKweInstance parameters);

	int executeConsolidationService(Object ctx, String openingId, IKweInstance instance, IKweInstance parameters, IAccumulator accumulator);
}
