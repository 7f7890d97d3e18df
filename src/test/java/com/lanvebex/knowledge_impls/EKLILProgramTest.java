/*
 * Runs EKL programs on the IL stack machine and checks the out arguments they write and the errors
 * they record. Each test builds its expression with il and evaluates it against an argument array
 * in header order. It then reads back the out and in-out slots and queries KweErrorManager. One
 * program is also compiled to bytecode, read back and run again to show that the round trip keeps
 * its behaviour.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

/**
 * EKL programs through the IL stack machine. KweConfiguration reads CkeClassLoader once, when
 * it loads, so the expressions are built the way KweDictionary.createVolatileExpression does in
 * its IL branch: the IL factory on a volatile body named "aa".
 */
class EKLILProgramTest extends KweTryTest
{
	private final IKweValueFactory _f = KweInterfacesServices.getKweValueFactory();
	private final IKweDictionary _d = KweInterfacesServices.getKweDictionary();

	/**
	 * Calls the IL factory directly and fails the test if the factory returns anything other than
	 * an IL expression, so every test here runs on the stack machine.
	 */
	private KweExpressionVolatileIL il(String text)
	{
		KweExpression e = new KweExpressionVolatileILFactory().create(new KweBodyVolatile("aa", text));
		assertTrue(e instanceof KweExpressionVolatileIL);
		return (KweExpressionVolatileIL) e;
	}

	@Test
	void programThroughILValuesItsOutArguments() throws Exception
	{
		// Trace: a = 2.5 and k = 2 give x = 6, so r = 6. Since b is true, the second branch runs
		// and io = 5 + 3 = 8. t is "2.5" + "-" + "HELLO" + "3/5". ok holds because "ll" is found
		// at 2 and Extract(1, 3) is "ell". lo = 0.02 + 0.01. AddItem(7, 0) puts 7 after the three
		// items. g = 4.5 * 2 + 1 = 10.
		KweExpressionVolatileIL e = il("#Prog EKLProgIL(a : #In Real, n : #In Integer, s : #In String, b : #In Boolean, len : #In LENGTH,"
				+ " r : #Out Real, t : #Out String, ok : #Out Boolean, io : #InOut Integer, l : #Out List, lo : #Out LENGTH, g : #Out Real) : VoidType {\n"
				+ " let x (Real)\n let k = 2\n x = a * k + 1\n set r = x\n"
				+ " if (x > 5 and not b) { io = 0 } else if (x > 5 or b) { io = io + n } else { io = -1 }\n"
				+ " t = ToString(a) + \"-\" + ToUpper(s) + TextFormat(\"#/#\", n, s.Length())\n"
				+ " ok = s.Search(\"ll\") == 2 and s.Extract(1, 3) == \"ell\"\n"
				+ " lo = len + 10mm\n l = List(3, 1, 2)\n l.AddItem(7, 0)\n g = List(3, 4.5).GetItem(2) * 2 + 1\n}");
		// Slots follow the header: five inputs, then the outputs. Each out slot starts as zero,
		// empty or false, so every value checked later was written by the program; io starts at 5.
		IKweValue[] args = { _f.createReal(_ctx, 2.5), _f.createInteger(_ctx, 3), _f.createString(_ctx, "hello"),
				_f.createBoolean(_ctx, true), _f.createDimension(_ctx, _d.findMagnitude(_ctx, "LENGTH"), 0.02),
				_f.createReal(_ctx, 0), _f.createString(_ctx, ""), _f.createBoolean(_ctx, false), _f.createInteger(_ctx, 5),
				list(), _f.createDimension(_ctx, _d.findMagnitude(_ctx, "LENGTH"), 0), _f.createReal(_ctx, 0) };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		// The run must record no error of any kind, not only evaluation errors.
		assertTrue(KweErrorManager.getManager().search(KweError.class).isEmpty());
		assertEquals(6.0, args[5].realValue(), 1e-9);
		assertEquals("2.5-HELLO3/5", args[6].stringValue());
		assertTrue(args[7].booleanValue());
		assertEquals(8, args[8].intValue());
		assertEquals(List.of("3", "1", "2", "7"), items(args[9]));
		assertEquals(0.03, args[10].realValue(), 1e-9);
		// GetItem's UndefinedType result: its value chooses the operations, as in the interpreter
		assertEquals(10.0, args[11].realValue(), 1e-9);
	}

	/**
	 * Trace: t collects "a" then "b". The for-while adds k = 0, 1, 4 and 5 to r, giving 10, and
	 * ends with k at 6. ok is then true, because t is "ab" and k is 6.
	 */
	private static final String LOOPS = "#Prog EKLLoopIL(l : #In List, t : #Out String, r : #Out Integer, k : #Out Integer, ok : #Out Boolean) : VoidType {\n"
			+ " let e (String)\n for e inside l { t = t + e }\n"
			+ " for k while k < 6 { r = r + k\n if (k == 1) { k = 4 } }\n"
			+ " ok = r > 100 or t == \"ab\" and not (k <> 6)\n}";

	/**
	 * Builds fresh arguments for each run, because the program writes into them. The list holds
	 * "a" at position 1 and "b" at position 2; every out slot starts empty or zero.
	 */
	private IKweValue[] loopArgs() throws Exception
	{
		IKweValue names = list();
		((IKweList) names.instanceValue()).InsertItem(1, _f.createString(_ctx, "a"));
		((IKweList) names.instanceValue()).InsertItem(2, _f.createString(_ctx, "b"));
		return new IKweValue[] { names, _f.createString(_ctx, ""), _f.createInteger(_ctx, 0), _f.createInteger(_ctx, 0),
				_f.createBoolean(_ctx, false) };
	}

	private static void assertLoopResults(IKweValue[] args) throws Exception
	{
		assertEquals("ab", args[1].stringValue());
		// the listener steps k only when the body leaves it unchanged: 0, 1 (set to 4), 4, 5
		assertEquals(0 + 1 + 4 + 5, args[2].intValue());
		assertEquals(6, args[3].intValue());
		assertTrue(args[4].booleanValue());
	}

	@Test
	void iteratorsListenersAndJumpsRunTheirRules() throws Exception
	{
		KweExpressionVolatileIL e = il(LOOPS);
		IKweValue[] args = loopArgs();
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertTrue(KweErrorManager.getManager().search(KweError.class).isEmpty());
		assertLoopResults(args);
	}

	@Test
	void bytecodeReadBackRunsToTheSameResult() throws Exception
	{
		// get unwraps the result of getBytecode; for this program it must hold bytes.
		byte[] bytes = il(LOOPS).getBytecode(_ctx).get();
		assertNotNull(bytes);
		// The expression is rebuilt from the bytes alone, with no source text, and must reach the
		// same results as the one compiled from text.
		KweExpressionVolatileIL back = KweExpressionVolatileIL.fromBytecodes(_ctx, bytes);
		IKweValue[] args = loopArgs();
		assertTrue(back.canBeEvaluated(_ctx));
		back.evaluate(_ctx, args);
		assertTrue(KweErrorManager.getManager().search(KweError.class).isEmpty());
		assertLoopResults(args);
		// only Boolean, String, Integer and NULL constants have a byte form; the refusal is thrown
		KweExpressionVolatileIL real = il("#Prog EKLRealIL(r : #Out Real) : VoidType {\n r = 2.5\n}");
		RuntimeException refused = assertThrows(RuntimeException.class, () -> real.getBytecode(_ctx));
		assertEquals("Bytecode does not support values of type: Real", refused.getMessage());
		// The let from a unit literal makes a LENGTH constant, which is refused the same way; the
		// message names the magnitude rather than Real.
		KweExpressionVolatileIL mag = il("#Prog EKLMagIL(r : #Out Real) : VoidType {\n let y = 10mm\n r = y\n}");
		refused = assertThrows(RuntimeException.class, () -> mag.getBytecode(_ctx));
		assertEquals("Bytecode does not support values of type: LENGTH", refused.getMessage());
	}

	@Test
	void inputsAreCheckedAndFaultsGiveEvaluationErrors() throws Exception
	{
		// l has two items, so GetItem(4) fails while evaluating. The program must stop there,
		// before t is set to "after".
		KweExpressionVolatileIL e = il("#Prog EKLRunIL(n : #In Integer, l : #Out List, t : #Out String) : VoidType {\n"
				+ " l = List(1, 2)\n t = ToString(l.GetItem(n))\n t = \"after\"\n}");
		IKweValue[] args = { _f.createInteger(_ctx, 4), list(), _f.createString(_ctx, "") };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		// Second run: only two of the three arguments. Third run: a String where Integer n is
		// expected. Each run adds one evaluation error, so the errors of all three runs are found
		// in this order.
		e.evaluate(_ctx, new IKweValue[] { _f.createInteger(_ctx, 1), list() });
		e.evaluate(_ctx, new IKweValue[] { _f.createString(_ctx, "1"), list(), _f.createString(_ctx, "") });
		List<KweEvaluationError> errors = KweErrorManager.getManager().search(KweEvaluationError.class);
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getMessage().contains("UnableToGetItemIndexOutOfRange"), errors.get(0).getMessage());
		// t is still empty, which shows that the first run stopped at the faulty line.
		assertEquals("", args[2].stringValue());
		assertTrue(errors.get(1).getMessage().contains("Missing input(s)"), errors.get(1).getMessage());
		assertTrue(errors.get(2).getMessage().contains("#0 arg (String) is not of type Integer"), errors.get(2).getMessage());
	}

	@Test
	void parseAndCompileErrorsGiveKweParseError()
	{
		KweExpressionVolatileIL e = il("#Prog EKLErrIL(n : #In Integer, i : #Out Integer) : VoidType {\n i = 1\n if (n) { i = 2 }\n}");
		assertFalse(e.canBeEvaluated(_ctx));
		List<KweParseError> errors = KweErrorManager.getManager().search(KweParseError.class);
		assertEquals(1, errors.size());
		assertEquals(3, errors.get(0).getLine());
		assertEquals(6, errors.get(0).getColumn());
		assertNull(e.getBytecode(_ctx).get());
		// the IL compiler's own refusal (a magnitude let from a variable, not a constant) is one too
		KweExpressionVolatileIL c = il("#Prog EKLCompIL(len : #In LENGTH) : VoidType {\n let y = 1\n let z = len\n}");
		assertFalse(c.canBeEvaluated(_ctx));
		errors = KweErrorManager.getManager().search(KweParseError.class);
		assertEquals(2, errors.size());
		assertEquals(3, errors.get(1).getLine());
	}
}
