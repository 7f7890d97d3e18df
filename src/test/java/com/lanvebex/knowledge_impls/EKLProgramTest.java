package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

class EKLProgramTest
{
	private final Context _ctx = new Context("Alice", "ctx::VPLMCreator.Company.Standard", "vplm", null);

	@BeforeEach
	void open()
	{
		KweErrorManager.getManager().kweTry();
	}

	@AfterEach
	void close()
	{
		KweErrorManager.getManager().kweEndTry();
	}

	@Test
	void loopProgramValuesItsOutArgument() throws Exception
	{
		IKweValueFactory f = KweInterfacesServices.getKweValueFactory();
		KweExpression e = KweDictionary.createVolatileExpression(_ctx,
			"#Prog P(a : #In Real, r : #Out Real) : VoidType {\n let i (Integer)\n i = 0\n for i while i < 3 { r = r + a }\n}");
		IKweValue[] args = { f.createReal(_ctx, 2.5), f.createReal(_ctx, 0) };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertEquals(7.5, args[1].realValue(), 1e-9);
	}

	@Test
	void syntaxErrorGivesParseErrorWithPosition()
	{
		KweExpression e = KweDictionary.createVolatileExpression(_ctx, "#Prog P(r : #Out Real) : VoidType {\n r = (1 +\n}");
		assertFalse(e.canBeEvaluated(_ctx));
		List<KweParseError> errors = KweErrorManager.getManager().search(KweParseError.class);
		assertEquals(1, errors.size());
		assertEquals(3, errors.get(0).getLine());
		assertTrue(errors.get(0).getMessage().startsWith("EKL:\nEncountered "));
	}
}
