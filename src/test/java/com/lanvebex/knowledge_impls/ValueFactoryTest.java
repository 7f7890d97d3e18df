/*
 * Exercises the value factory and the built-in value types: creating, comparing and converting
 * values, list methods that run EKL snippets on each item, read-only script wrappers,
 * self-referring features, date arithmetic, and method calls by name. Values come from the factory
 * field and types from the dictionary field, both used with the shared context _ctx inherited from
 * KweTryTest. The helpers str and intList build inputs, and the inherited items reads a list back
 * as strings.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

class ValueFactoryTest extends KweTryTest
{
	/**
	 * JUnit creates a new test instance for each test by default, so both fields are fetched again
	 * for every test.
	 */
	private final KweValueFactory _f = (KweValueFactory) KweInterfacesServices.getKweValueFactory();
	private final IKweDictionary _dico = KweInterfacesServices.getKweDictionary();

	private IKweValue str(String s)
	{
		return _f.createString(_ctx, s);
	}

	private IKweValue intList(int... items) throws Exception
	{
		// Creates an empty value of the dictionary's List type, then appends each integer through
		// the EKL Append method; with no arguments the list stays empty.
		IKweValue l = _dico.findType(_ctx, "List").createValue(_ctx, null);
		for (int i : items)
			l.invokeMethod("Append", _ctx, new IKweValue[] { _f.createInteger(_ctx, i) });
		return l;
	}

	@Test
	void factoryValuesAreCompared() throws Exception
	{
		IKweValue i = _f.createInteger(_ctx, 2);
		assertEquals("Integer", i.getType().getName());
		// compare treats Integer 2 and Real 2.0 as equal, while sortCompare gives -1 for 2 against
		// 2.5.
		assertTrue(i.compare(_f.createReal(_ctx, 2.0)));
		assertEquals(-1, i.sortCompare(_f.createReal(_ctx, 2.5)));
		assertEquals(1, str("b").sortCompare(str("a")));
		assertEquals(0, str("a").sortCompare(str("a")));
	}

	@Test
	void conversionRulesOfValuate() throws Exception
	{
		// Integer truncates towards zero; String takes asString; Date takes ms.
		IKweValue i = _f.createInteger(_ctx, 0);
		// -2.9 becomes -2, not the -3 that flooring would give.
		i.valuate(_f.createReal(_ctx, -2.9));
		assertEquals(-2, i.intValue());
		IKweValue s = str("");
		assertTrue(s.valuate(_f.createReal(_ctx, 2.5)));
		assertEquals("2.5", s.stringValue());
		IKweValue d = _f.createDate(_ctx, new Date(0));
		// The Integer counts milliseconds since the epoch, so Date(0) becomes 1500 ms.
		assertTrue(d.valuate(_f.createInteger(_ctx, 1500)));
		assertEquals(1500L, d.dateValue().getTime());

		// Boolean is an Enumere: an allowed String is accepted, another refused.
		IKweValue b = _f.createBoolean(_ctx, false);
		assertTrue(b.valuate(str("true")));
		// maybe is not an allowed value, so the call returns false and the true set just before is
		// kept.
		assertFalse(b.valuate(str("maybe")));
		assertTrue(b.booleanValue());

		// A refused conversion keeps the value, reports through the error manager or sets NULL.
		IKweValue r = _f.createReal(_ctx, 1.0);
		assertFalse(r.valuate(str("x")));
		assertEquals(1.0, r.realValue());
		// Same refusal, but this form also records one KweEvaluationError in the error manager.
		assertFalse(r.valuateWithErrors(str("x")));
		assertEquals(1, KweErrorManager.getManager().search(KweEvaluationError.class).size());
		// This third form turns the target NULL instead of keeping 1.0.
		assertFalse(r.valuateOrSetToNULL(str("x")));
		assertTrue(r.isNull());

		// Unset values; valuating with one makes the target unset.
		IKweValue u = _f.createUnsetReal(_ctx);
		assertTrue(u.isNull());
		assertFalse(u.isSet());
		IKweValue t = _f.createReal(_ctx, 3.0);
		assertTrue(t.valuate(u));
		assertFalse(t.isSet());
		// Two unset values compare equal even across types, here a String and an Integer.
		assertTrue(_f.createUnsetString(_ctx).compare(_f.createUnsetInteger(_ctx)));

		// List copies its items: later changes of the source are not seen.
		IKweValue src = intList(1);
		IKweValue copy = intList();
		assertTrue(copy.valuate(src));
		// Appending 2 to the source after the copy leaves the copy at [1].
		src.invokeMethod("Append", _ctx, new IKweValue[] { _f.createInteger(_ctx, 2) });
		assertEquals(List.of("1"), items(copy));

		// Observers hear successful valuations only.
		IKweValue o = _f.createReal(_ctx, 0);
		List<IKweValue> seen = new ArrayList<>();
		// The observer records each value it is told of and returns 0. The refused String x adds
		// nothing, which leaves exactly one entry.
		o.registerObserver(v -> { seen.add(v); return 0; });
		o.valuate(_f.createInteger(_ctx, 4));
		o.valuate(str("x"));
		assertEquals(1, seen.size());
	}

	@Test
	void listMethodsRunEklPrograms() throws Exception
	{
		IKweValue l = intList(3, 1, 2);
		// Filter takes the item type and a condition on x and keeps the items' order, so [3, 1, 2]
		// gives [3, 2].
		IKweValue filtered = l.invokeMethod("Filter", _ctx, new IKweValue[] { str("Integer"), str("x > 1") });
		assertEquals(List.of("3", "2"), items(filtered));
		// Sort takes the comparison operator, the item type, the key type, and a program computing
		// key y from x.
		IKweValue sorted = l.invokeMethod("Sort", _ctx, new IKweValue[] { str("<"), str("Integer"), str("Integer"), str("y = x") });
		assertEquals(List.of("1", "2", "3"), items(sorted));
		// sqrt(-1) fails: that item is left out and the others keep their own keys
		sorted = intList(3, -1, 2).invokeMethod("Sort", _ctx, new IKweValue[] { str("<"), str("Integer"), str("Real"), str("y = sqrt(x)") });
		assertEquals(List.of("2", "3"), items(sorted));
		// Extract maps each item x to y = 2x in a new list; the source list stays [3, 1, 2].
		IKweValue doubled = l.invokeMethod("Extract", _ctx, new IKweValue[] { str("Integer"), str("Integer"), str("y = x * 2") });
		assertEquals(List.of("6", "2", "4"), items(doubled));
		assertEquals(List.of("3", "1", "2"), items(l));

		IKweValue sum = _f.createInteger(_ctx, 0);
		// Compute folds the expression x over the items with the operator into sum: 3 + 1 + 2 = 6.
		l.invokeMethod("Compute", _ctx, new IKweValue[] { str("+"), str("Integer"), str("x"), sum });
		assertEquals(6, sum.intValue());
		IKweValue max = _f.createReal(_ctx, 0);
		// The values x * 1.5 are 4.5, 1.5 and 3.0; max keeps 4.5 in the Real target.
		l.invokeMethod("Compute", _ctx, new IKweValue[] { str("max"), str("Integer"), str("x * 1.5"), max });
		assertEquals(4.5, max.realValue());
		IKweValue text = str("");
		// min over a String expression is refused with this error instead of computing a result.
		assertThrows(KweListType.KweListBadOperatorInComputeForStringError.class, () -> l.invokeMethod("Compute", _ctx,
			new IKweValue[] { str("min"), str("Integer"), str("ToString(x)"), text }));

		// Apply changes the features of the list.
		Map<String, IKweValue> attrs = new HashMap<>();
		attrs.put("Weight", _f.createReal(_ctx, 1.5));
		IKweInstance feature = _f.createInstanceFromType(_ctx, _dico.findType(_ctx, "Feature"), attrs);
		IKweValue features = intList();
		features.invokeMethod("Append", _ctx, new IKweValue[] { _f.createValueFromInstance(_ctx, feature) });
		// Apply runs the snippet on each item as a Feature. Weight goes from 1.5 to 3.0 on the
		// instance itself, so the list holds that instance rather than a copy of it.
		features.invokeMethod("Apply", _ctx,
			new IKweValue[] { str("Feature"), str("x.SetAttributeReal(\"Weight\", x.GetAttributeReal(\"Weight\") * 2)") });
		assertEquals(3.0, feature.getValue(_ctx, "Weight").realValue());

		// List values compare by identity, each wrapped list included.
		assertTrue(l.compare(l));
		// A list with the same items is still another object, so compare is false.
		assertFalse(l.compare(intList(3, 1, 2)));
	}

	@Test
	void readOnlyScriptWrappersRefuseWrites() throws Exception
	{
		// true wraps the value read-only: setters and valuate throw, and the value stays 1.0.
		IKweValue ro = KweValueScriptWrapper.buildIfNotNull(_f.createReal(_ctx, 1.0), true);
		assertThrows(RuntimeException.class, () -> ro.setRealValue(2.0));
		assertThrows(RuntimeException.class, () -> ro.valuate(_f.createReal(_ctx, 2.0)));
		assertEquals(1.0, ro.realValue());

		KweInstanceVolatile protectedInst = new KweInstanceVolatile(_ctx, _dico.findType(_ctx, "Feature"), true);
		protectedInst.addAttribute("Weight", _dico.findType(_ctx, "Real"));
		protectedInst.getValue(_ctx, "Weight").setRealValue(1.0);
		KweInstanceScriptWrapper roInst = KweInstanceScriptWrapper.build(protectedInst, true);
		// setValue through the read-only instance wrapper returns -1 rather than throwing, but
		// writing on a value it hands out throws; the wrapped instance keeps 1.0.
		assertEquals(-1, roInst.setValue(_ctx, "Weight", _f.createReal(_ctx, 9.0)));
		assertThrows(RuntimeException.class, () -> roInst.getValue(_ctx, "Weight").setRealValue(9.0));
		assertEquals(1.0, protectedInst.getValue(_ctx, "Weight").realValue());
		// The same instance wrapped with false lets the write reach protectedInst.
		assertTrue(KweInstanceScriptWrapper.build(protectedInst, false).getValue(_ctx, "Weight").setRealValue(9.0));
		assertEquals(9.0, protectedInst.getValue(_ctx, "Weight").realValue());
	}

	@Test
	void featureReferringToItselfPrints() throws Exception
	{
		KweInstanceVolatile x = new KweInstanceVolatile(_ctx, _dico.findType(_ctx, "Feature"), true, false);
		x.addAttribute("Next", _dico.findType(_ctx, "Feature"));
		// Next points back to x itself; setValue returns 0 when the assignment succeeds.
		assertEquals(0, x.setValue(_ctx, "Next", _f.createValueFromInstance(_ctx, x)));
		// The self reference prints as an @ reference, so toString finishes instead of recursing
		// through the cycle.
		assertTrue(x.toString().contains(" \"Next\"=@"));
	}

	@Test
	void dateArithmeticWithTime() throws Exception
	{
		IKweMagnitude time = _dico.findMagnitude(_ctx, "TIME");
		KweExpression e = KweDictionary.createVolatileExpression(_ctx,
			"#Prog P(a : #In Date, t : #In TIME, later : #Out Date, earlier : #Out Date, gap : #Out TIME) : VoidType {\n"
			+ " later = a + t\n earlier = a - t\n gap = later - earlier\n}");
		IKweValue later = _f.createUnsetDate(_ctx);
		IKweValue earlier = _f.createUnsetDate(_ctx);
		IKweValue gap = _f.createUnsetDimension(_ctx, time);
		// a is 86 400 000 ms, one day after the epoch, and t is 90 in TIME, which the results read
		// as 90 s. That gives later 86 490 000 ms, earlier 86 310 000 ms, and a gap of 180.
		e.evaluate(_ctx, new IKweValue[] { _f.createDate(_ctx, new Date(86_400_000L)), _f.createDimension(_ctx, time, 90), later, earlier, gap });
		assertEquals(86_490_000L, later.dateValue().getTime());
		assertEquals(86_310_000L, earlier.dateValue().getTime());
		assertEquals(180.0, gap.realValue(), 1e-9);
		assertEquals(-1, earlier.sortCompare(later));
	}

	@Test
	void invokeMethodOnBuiltInTypes() throws Exception
	{
		IKweValue s = str("abcabc");
		// Indices 1 and 3, counted from zero, select bcd out of abcdef.
		assertEquals("bcd", str("abcdef").invokeMethod("Extract", _ctx, new IKweValue[] { _f.createInteger(_ctx, 1), _f.createInteger(_ctx, 3) }).stringValue());
		assertEquals(6, s.invokeMethod("Length", _ctx, null).intValue());
		// Searching for c from index 3 skips the first c at 2 and finds the second at 5.
		assertEquals(5, s.invokeMethod("Search", _ctx, new IKweValue[] { str("c"), _f.createInteger(_ctx, 3) }).intValue());

		Map<String, IKweValue> attrs = new HashMap<>();
		attrs.put("Label", str("a"));
		// The extension by Type makes IsSupporting("Type") true, and Label comes from the
		// attribute map.
		IKweValue fv = _f.createValueFromInstance(_ctx, _f.createExtendedInstanceFromType(_ctx, _dico.findType(_ctx, "Feature"),
			new IKweType[] { _dico.findType(_ctx, "Type") }, attrs));
		assertTrue(fv.invokeMethod("HasAttribute", _ctx, new IKweValue[] { str("Label") }).booleanValue());
		assertFalse(fv.invokeMethod("HasAttribute", _ctx, new IKweValue[] { str("Nope") }).booleanValue());
		assertTrue(fv.invokeMethod("IsSupporting", _ctx, new IKweValue[] { str("Type") }).booleanValue());
		fv.invokeMethod("SetAttributeString", _ctx, new IKweValue[] { str("Label"), str("zz") });
		assertEquals("zz", fv.invokeMethod("GetAttributeString", _ctx, new IKweValue[] { str("Label") }).stringValue());
		assertTrue(items(fv.invokeMethod("ListAttributeNames", _ctx, new IKweValue[] { str(""), _f.createBoolean(_ctx, false) })).contains("Label"));

		Map<String, KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String, IKweInstance>>>> m = new HashMap<>();
		// Each macro holds a string, an instance, or a pair of an instance list and a map; _1
		// picks the string branch.
		m.put("k", KweUtils.Union3.m._1("val"));
		KweMacrosType macros = new KweMacrosType(_ctx, m);
		assertEquals("val", macros.invokeMethod("GetString", _ctx, new IKweValue[] { str("k") }).stringValue());
		assertThrows(KweMacrosType.KweUnknownMacroError.class, () -> macros.invokeMethod("GetString", _ctx, new IKweValue[] { str("zz") }));
		// GetObject on a string macro raises a type error, distinct from the unknown-name error
		// just above.
		assertThrows(KweMacrosType.KweInvalidTypeMacroError.class, () -> macros.invokeMethod("GetObject", _ctx, new IKweValue[] { str("k") }));

		// An unknown method name raises KweEvaluationException rather than returning null.
		assertThrows(KweEvaluationException.class, () -> s.invokeMethod("NoSuchMethod", _ctx, null));
	}
}
