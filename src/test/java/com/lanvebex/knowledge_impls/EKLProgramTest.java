/*
 * Runs EKL programs through the interpreter path and checks their out arguments, run-time faults
 * and parse errors. parse joins a header and a body into one program text and closes it with a
 * brace. Each test evaluates the result against an argument array in header order and then reads
 * the slots back. assertParseError wraps each bad program in its own kweTry and kweEndTry pair and
 * expects exactly one parse error, so several cases can be checked in one test.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

/**
 * EKL programs through the default path, KweDictionary.createVolatileExpression and the
 * in-memory interpreter.
 */
class EKLProgramTest extends KweTryTest
{
	private final IKweValueFactory _f = KweInterfacesServices.getKweValueFactory();
	private final IKweDictionary _d = KweInterfacesServices.getKweDictionary();

	private KweExpression parse(String header, String body)
	{
		return KweDictionary.createVolatileExpression(_ctx, header + "\n" + body + "\n}");
	}

	@Test
	void programValuesItsOutArguments() throws Exception
	{
		// Trace: x = 2.5 * 2 + 1 = 6, so r = 6. b is true, so io = 5 + 3 = 8, and t =
		// "2.5-HELLO3/5". The built date, plus 2h and then 30min, ends at 02:30 on the same day.
		// lo = 0.02 + 0.01. AddItem(7, 0) puts 7 last.
		KweExpression e = parse("#Prog EKLProg(a : #In Real, n : #In Integer, s : #In String, b : #In Boolean, len : #In LENGTH,"
				+ " r : #Out Real, t : #Out String, ok : #Out Boolean, io : #InOut Integer, d : #Out Date, l : #Out List, lo : #Out LENGTH) : VoidType {",
				" let x (Real)\n let k = 2\n x = a * k + 1\n set r = x\n"
				+ " if (x > 5 and not b) { io = 0 } else if (x > 5 or b) { io = io + n } else { io = -1 }\n"
				+ " t = ToString(a) + \"-\" + ToUpper(s) + TextFormat(\"#/#\", n, s.Length())\n"
				+ " ok = s.Search(\"ll\") == 2 and s.Extract(1, 3) == \"ell\"\n"
				+ " lo = len + 10mm\n d = BuildDate(2020, 5, 17, 0, 0, 0)\n d = d + 2h\n d = d + 30min\n l = List(3, 1, 2)\n l.AddItem(7, 0)");
		IKweValue[] args = { _f.createReal(_ctx, 2.5), _f.createInteger(_ctx, 3), _f.createString(_ctx, "hello"),
				_f.createBoolean(_ctx, true), _f.createDimension(_ctx, _d.findMagnitude(_ctx, "LENGTH"), 0.02),
				_f.createReal(_ctx, 0), _f.createString(_ctx, ""), _f.createBoolean(_ctx, false), _f.createInteger(_ctx, 5),
				_d.findType(_ctx, "Date").createValue(_ctx, null), list(),
				_f.createDimension(_ctx, _d.findMagnitude(_ctx, "LENGTH"), 0) };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertTrue(KweErrorManager.getManager().search(KweError.class).isEmpty());
		assertEquals(6.0, args[5].realValue(), 1e-9);
		assertEquals("2.5-HELLO3/5", args[6].stringValue());
		assertTrue(args[7].booleanValue());
		assertEquals(8, args[8].intValue());
		Calendar c = Calendar.getInstance();
		c.setTime(args[9].dateValue());
		assertEquals(2020, c.get(Calendar.YEAR));
		// Month 5 reads back as Calendar.MAY, whose constant counts from 0, so BuildDate takes
		// months counted from 1.
		assertEquals(Calendar.MAY, c.get(Calendar.MONTH));
		assertEquals(17, c.get(Calendar.DAY_OF_MONTH));
		// Hour and minute are compared as minutes past midnight: 2 * 60 + 30 = 150.
		assertEquals(2 * 60 + 30, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		assertEquals(List.of("3", "1", "2", "7"), items(args[10]));
		// The sum keeps the LENGTH type of the out slot; its value is 0.02 + 0.01 = 0.03 in the
		// same base unit as the input.
		assertEquals("LENGTH", args[11].getType().getName());
		assertEquals(0.03, args[11].realValue(), 1e-9);
	}

	@Test
	void loopFormsIterateAndStepTheirVariable() throws Exception
	{
		// for-inside visits each item; for-while steps its variable by one only when the body
		// leaves it unchanged (k jumps from 1 to 4, then steps to 5 and 6).
		KweExpression e = parse("#Prog EKLLoop(l : #In List, t : #Out String, r : #Out Integer, k : #Out Integer) : VoidType {",
				" let e (String)\n for e inside l { t = t + e }\n"
				+ " for k while k < 6 { r = r + k\n if (k == 1) { k = 4 } }");
		// InsertItem counts from 1: "a" goes to position 1 and "b" to position 2, so the
		// for-inside loop builds "ab".
		IKweValue names = list();
		((IKweList) names.instanceValue()).InsertItem(1, _f.createString(_ctx, "a"));
		((IKweList) names.instanceValue()).InsertItem(2, _f.createString(_ctx, "b"));
		IKweValue[] args = { names, _f.createString(_ctx, ""), _f.createInteger(_ctx, 0), _f.createInteger(_ctx, 0) };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertEquals("ab", args[1].stringValue());
		assertEquals(0 + 1 + 4 + 5, args[2].intValue());
		assertEquals(6, args[3].intValue());
	}

	@Test
	void functionsMethodsAndInstanceAttributes() throws Exception
	{
		// Trace with a = 2.5: min gives 1.5, max gives 4 and sqrt gives 4. Size adds 3 and
		// GetItem(3) adds 9; the attribute w adds 2, for a total of 23.5. int(2.5) gives 2. Filter
		// keeps 4.0 and 9.0, and Sort with ">" orders 3, 2, 1. t gains "v1" before the rename and
		// "v2" after it.
		KweExpression e = parse("#Prog EKLFunc(a : #In Real, r : #Out Real, i : #Out Integer, t : #Out String, l : #Out List, s : #Out List) : VoidType {",
				" let v (VolatileInstance)\n"
				+ " r = min(a, 1.5) + max(a, 4.0) + sqrt(16.0)\n i = int(a)\n"
				+ " t = DateFormat(\"%Y-%m-%d\", BuildDate(2021, 1, 2))\n"
				+ " l = List(4.0, 1.0, 9.0)\n r = r + l.Size() + l.GetItem(3)\n"
				+ " l = l.Filter(\"Real\", \"x > 2\")\n s = List(3, 1, 2).Sort(\">\", \"Integer\", \"Integer\", \"y = x\")\n"
				+ " v = new(\"VolatileInstance\", \"v1\", NULL)\n v.SetAttributeReal(\"w\", 2.0)\n"
				+ " r = r + v.GetAttributeReal(\"w\")\n t = t + v.Name\n v.Name = \"v2\"\n t = t + v.Name");
		IKweValue[] args = { _f.createReal(_ctx, 2.5), _f.createReal(_ctx, 0), _f.createInteger(_ctx, 0),
				_f.createString(_ctx, ""), list(), list() };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertTrue(KweErrorManager.getManager().search(KweError.class).isEmpty());
		assertEquals(1.5 + 4 + 4 + 3 + 9 + 2, args[1].realValue(), 1e-9);
		assertEquals(2, args[2].intValue());
		assertEquals("2021-01-02v1v2", args[3].stringValue());
		assertEquals(List.of("4.0", "9.0"), items(args[4]));
		assertEquals(List.of("3", "2", "1"), items(args[5]));
	}

	@Test
	void unitLiteralsTakeTheirUnitsMagnitude() throws Exception
	{
		// 10mm reads back as 0.01 and 2.5mm as 0.0025, even when the target is a plain Real, so a
		// unit literal is scaled by its unit before it is stored.
		KweExpression e = parse("#Prog EKLUnit(lo : #Out LENGTH, r : #Out Real) : VoidType {", " lo = 10mm\n r = 2.5mm");
		IKweValue[] args = { _f.createDimension(_ctx, _d.findMagnitude(_ctx, "LENGTH"), 0), _f.createReal(_ctx, 0) };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertEquals(0.01, args[0].realValue(), 1e-12);
		assertEquals(0.0025, args[1].realValue(), 1e-12);
		// Column 7 is where the literal 10zz starts after " lo = ", not where its unit zz starts.
		assertParseError("#Prog EKLUnitBad(lo : #Out LENGTH) : VoidType {", " lo = 10zz", 2, 7, "Unknown unit 'zz'");
	}

	/**
	 * kweEndTry sits in finally, so a failed assertion still closes the scope opened by kweTry.
	 * Exactly one parse error must be found, at the given line and column, and its message must
	 * contain key.
	 */
	private void assertParseError(String header, String body, int line, int column, String key)
	{
		KweErrorManager.getManager().kweTry();
		try {
			KweExpression e = parse(header, body);
			assertFalse(e.canBeEvaluated(_ctx), body);
			List<KweParseError> errors = KweErrorManager.getManager().search(KweParseError.class);
			assertEquals(1, errors.size(), body);
			assertEquals(line, errors.get(0).getLine(), body);
			assertEquals(column, errors.get(0).getColumn(), body);
			assertTrue(errors.get(0).getMessage().contains(key), errors.get(0).getMessage());
		} finally {
			KweErrorManager.getManager().kweEndTry();
		}
	}

	@Test
	void parseAndTypeErrorsGiveKweParseErrorAtTheirPosition()
	{
		// Columns count from 1, with the body's leading space as column 1. Errors in an operand
		// point at that operand (zz, foo, n, the k + 1 condition), assignment errors point at the
		// assigned variable at column 2, and the unknown attribute points at Foo after the dot.
		// Trace is not a known function in this dictionary.
		String h = "#Prog EKLErr(n : #In Integer, i : #Out Integer) : VoidType {";
		assertParseError(h, " i = (1 +", 3, 1, "EKL:\nEncountered \"}\" at line 3, column 1.");
		assertParseError(h, " i = 1\n i = zz + 1", 3, 6, "Unknown variable 'zz'");
		assertParseError(h, " i = foo(1)", 2, 6, "Unknown function 'foo(Integer)'");
		assertParseError(h, " if (n) { i = 1 }", 2, 6, "Boolean expression expected");
		assertParseError(h, " let k (Integer)\n for k while k + 1 { i = 1 }", 3, 14, "Boolean expression expected");
		assertParseError(h, " i = \"x\"", 2, 2, "Type 'String' cannot be assigned to type 'Integer'");
		assertParseError(h, " n = 4", 2, 2, "Variable 'n' is read-only");
		assertParseError(h, " i = n.Foo", 2, 8, "Unknown attribute 'Foo' on type 'Integer'");
		assertParseError(h, " Trace(1)", 2, 2, "Unknown function 'Trace(Integer)'");
	}

	@Test
	void stringEndingWithEscapedBackslashEndsAtItsQuote() throws Exception
	{
		// The EKL text is "C:\\" + "x". The quote after the escaped backslash must close the first
		// string, so the result starts with C:\ and ends with \x.
		KweExpression e = parse("#Prog EKLStrEscape(t : #Out String) : VoidType {", " t = \"C:\\\\\" + \"x\"");
		IKweValue[] args = { _f.createString(_ctx, "") };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertTrue(args[0].stringValue().startsWith("C:\\") && args[0].stringValue().endsWith("\\x"), args[0].stringValue());
	}

	@Test
	void hyperbolicFunctionsStayFiniteForLargeArguments() throws Exception
	{
		// tanh(800) must be exactly 1.0, with zero tolerance. asinh(-1e9) is about -ln(2e9) =
		// -(0.6931 + 20.7233) = -21.4164, and must be finite.
		KweExpression e = parse("#Prog EKLHyperbolic(r : #Out Real, s : #Out Real) : VoidType {", " r = tanh(800)\n s = asinh(-1000000000)");
		IKweValue[] args = { _f.createReal(_ctx, 0), _f.createReal(_ctx, 0) };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertEquals(1.0, args[0].realValue(), 0);
		assertEquals(-21.4164130175, args[1].realValue(), 1e-9);
	}

	@Test
	void runTimeFaultGivesEvaluationErrorAndStops() throws Exception
	{
		// GetItem(4) on the two-item list fails before "after" is assigned. l keeps the list
		// assigned before the fault, and t keeps its empty start value.
		KweExpression e = parse("#Prog EKLRun(l : #Out List, i : #Out Integer, t : #Out String) : VoidType {",
				" l = List(1, 2)\n i = l.GetItem(4)\n t = \"after\"");
		IKweValue[] args = { list(), _f.createInteger(_ctx, 0), _f.createString(_ctx, "") };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		List<KweEvaluationError> errors = KweErrorManager.getManager().search(KweEvaluationError.class);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getMessage().contains("UnableToGetItemIndexOutOfRange"), errors.get(0).getMessage());
		assertEquals(List.of("1", "2"), items(args[0]));
		assertEquals("", args[2].stringValue());
	}
}
