package com.lanvebex.knowledge_impls;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import matrix.db.Context;

/**
 * Runs each test with the host's Context and inside a KweErrorManager scope, as the host's
 * calls run.
 */
abstract class KweTryTest
{
	protected final Context _ctx = new Context("Alice", "ctx::VPLMCreator.Company.Standard", "vplm", null);

	@BeforeEach
	void openErrorScope()
	{
		KweErrorManager.getManager().kweTry();
	}

	@AfterEach
	void closeErrorScope()
	{
		KweErrorManager.getManager().kweEndTry();
	}
}
