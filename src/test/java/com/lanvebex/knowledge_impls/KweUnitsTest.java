/*
 * Checks units and magnitudes in the Kwe dictionary, both as read from the .dim resources and,
 * with the private static flag ActiveDBRead switched on by reflection, as read from dimensions
 * held by ServerState. decodeReal turns text in a unit into a value in the magnitude's base unit
 * and returns {parsed, value}; value() converts back. Magnitudes carry MKS exponent arrays, MKS
 * and storage units, and an epsilon used when comparing values, including in EKL. The database
 * tests use their own tenant in the Context, and in finally they clear the flag and remove that
 * tenant so other tests read the resources again. ServerState is not reset here, so dimensions
 * added by one test stay for the others.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;
import matrix.db.ServerState;

/** Units and magnitudes, from the .dim resources or from the server's dimensions. */
class KweUnitsTest extends KweTryTest
{

	@Test
	void unitFoundBySymbolConvertsValues()
	{
		IKweDictionary d = KweInterfacesServices.getKweDictionary();
		IKweUnit km = d.findUnitBySymbol(_ctx, "km");
		// "2" km decodes to {true, 2000.0}, a value in metres.
		assertArrayEquals(new Object[] { true, 2000.0 }, km.decodeReal("2"));
		assertEquals(2.0, km.value(2000), 1e-12);
		assertSame(d.findMagnitude(_ctx, "LENGTH"), km.getMagnitude());
		IKweUnit degC = d.findUnitBySymbol(_ctx, "degC");
		// Celsius has an offset as well as a factor: 20 degC decodes to 293.15, and value() maps
		// 293.15 back to 20.
		assertEquals(293.15, (Double) degC.decodeReal("20")[1], 1e-9);
		assertEquals(20.0, degC.value(293.15), 1e-9);
		// Text that is not a number gives {false, 0.0} instead of throwing.
		assertArrayEquals(new Object[] { false, 0.0 }, km.decodeReal("two"));
	}

	@Test
	void dictionaryListsUnitsAndMagnitudeTypes()
	{
		KweDictionary d = (KweDictionary) KweInterfacesServices.getKweDictionary();
		assertNotNull(d.findUnit(_ctx, "KM"));
		// findUnit accepts "KM" and returns the same object that getUnits holds under the key
		// "km".
		assertSame(d.findUnit(_ctx, "KM"), d.getUnits(_ctx).get("km"));
		// Lookup by symbol does not accept "KM" for the symbol "km".
		assertNull(d.findUnitBySymbol(_ctx, "KM"));
		// getMagnitudes is keyed in lower case, while a magnitude's name is upper case, such as
		// "LENGTH".
		assertTrue(d.getMagnitudes(_ctx).keySet().containsAll(Set.of("length", "time", "angle")));
		// the form without a context reads the shared tenant
		assertEquals("LENGTH", d.findMagnitude("length").getName());
		KweDerivedMagnitudeType length = (KweDerivedMagnitudeType) d.findMagnitude(_ctx, "length");
		assertSame(length, d.findType(_ctx, "Length"));
		assertTrue(length.isaKindOf("Magnitude"));
		// Length has exponent 1 in the first of the ten MKS slots and 0 in all the others.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, length.getMKS());
		assertEquals("m", length.getMKSUnit().getName());
		assertEquals("m", length.getStorageUnit().getName());
		assertEquals(5, length.getUnits().length);
		// the type asin returns
		assertSame(d.findMagnitude(_ctx, "ANGLE"), d.findFunction(_ctx, "asin", new com.lanvebex.knowledge_itfs.IKweType[] { d.findType(_ctx, "Real") }).getReturnType());
	}

	@Test
	void magnitudeValuesCompareWithinEpsilonAndPrintInAUnit() throws Exception
	{
		IKweValueFactory f = KweInterfacesServices.getKweValueFactory();
		KweDictionary d = (KweDictionary) KweInterfacesServices.getKweDictionary();
		IKweMagnitude length = d.findMagnitude(_ctx, "LENGTH");
		// The value 1.0 is given directly in the storage unit, metres, so no conversion takes
		// place.
		KweObjectType a = (KweObjectType) f.createDimension(_ctx, length, 1.0);
		assertSame(length, a.getType());
		assertTrue(a.isEqual((KweObjectType) f.createDimension(_ctx, length, 1.0 + 5e-10)).booleanValue());
		// The tolerance for LENGTH lies between these two gaps: 5e-10 still counts as equal, 5e-9
		// does not.
		assertFalse(a.isEqual((KweObjectType) f.createDimension(_ctx, length, 1.0 + 5e-9)).booleanValue());

		// in EKL: literals with units, == through the Magnitude father, DimToString
		KweExpression e = KweDictionary.createVolatileExpression(_ctx,
			"#Prog P(x : #Out LENGTH, same : #Out Boolean, s : #Out String) : VoidType {\n x = 2km\n same = (x == 2000.0000000001m)\n s = DimToString(x, \"mm\")\n}");
		IKweValue[] args = { f.createDimension(_ctx, length, 0), f.createBoolean(_ctx, false), f.createString(_ctx, "") };
		e.evaluate(_ctx, args);
		assertEquals(2000.0, args[0].realValue(), 0);
		assertTrue(args[1].booleanValue());
		assertEquals("2000000.0mm", args[2].asString());
		// No KweError was raised in the scope that KweTryTest opened for this test.
		assertTrue(KweErrorManager.getManager().search(KweError.class).isEmpty());
	}

	@Test
	void readersEvaluateFormulasOffsetsAliasesAndStopAtAnUnknownUnit()
	{
		// The unit reader takes each unit's factor either as a number or as a formula evaluated
		// against units already known.
		List<KweUnit> units = KweUnitReader.read(null, getClass().getResource("/dico/DicoUnits.dim"));
		Map<String, KweUnit> byName = new java.util.HashMap<>();
		units.forEach(u -> byName.put(u.getName(), u));
		assertEquals(Set.of("Foot", "Yard", "Mil", "Grad", "Fahrenheit"), byName.keySet());
		assertEquals("yd", byName.get("Yard").getSymbol());
		// Yard's factor is 0.9144 metres per yard.
		assertEquals(0.9144, byName.get("Yard").getFactor(), 1e-15);
		assertEquals(2.54e-5, byName.get("Mil").getFactor(), 1e-18);
		// Grad's formula evaluates to π/200 radians.
		assertEquals(Math.PI / 200, byName.get("Grad").getFactor(), 1e-15);
		// convert applies Fahrenheit's offset as well as its factor, so 32 gives 273.15.
		assertEquals(273.15, byName.get("Fahrenheit").convert(32), 1e-9);

		// The magnitude reader resolves each magnitude's unit names against the units list just
		// read.
		Map<String, KweMagnitudeReader.MagnitudeSpec> mags = KweMagnitudeReader.read(getClass().getResource("/dico/DicoMagnitudes.dim"), units);
		assertEquals(Set.of("DLENGTH", "DANGLE", "DDISTANCE", "DTEMPERATURE"), mags.keySet());
		KweMagnitudeReader.MagnitudeSpec len = mags.get("DLENGTH");
		assertEquals(0.0003048, len.getEpsilon(), 1e-15);
		assertEquals(3, len.getUnitSpecs().length);
		// DLENGTH takes Foot as its MKS unit instead of metres.
		assertSame(byName.get("Foot").getUnit(), len.getMKSUnit());
		assertEquals(1, mags.get("DANGLE").getUnitSpecs().length);
		// DANGLE's only exponent is in slot 8 of the MKS array.
		assertEquals(1, mags.get("DANGLE").getMKS()[8]);
		assertEquals("DLENGTH", mags.get("DDISTANCE").getAliasOf());
		// The alias DDISTANCE points at DLENGTH and shares the very same MKS array object.
		assertSame(len.getMKS(), mags.get("DDISTANCE").getMKS());
		assertSame(byName.get("Fahrenheit").getUnit(), mags.get("DTEMPERATURE").getMKSUnit());
		// Reading the magnitudes also sets each listed unit's mag back to its magnitude spec.
		assertSame(len, byName.get("Foot").getUnit().mag);
	}

	@Test
	void unitReaderSkipsTheRestOfADroppedUnitAndUnsupportedLastUnit() throws Exception
	{
		java.nio.file.Path p = java.nio.file.Files.createTempFile("units", ".dim");
		// Units are separated by blank lines. Bad's formula names an unknown unit, so Bad is
		// dropped together with its following symbol line. Good is kept, and the last unit,
		// HHMMSS, is not supported and is dropped, which leaves only Good.
		java.nio.file.Files.writeString(p, "Bad:\nformula=Nowhere\nsymbol=bad\n\nGood:\nsymbol=gd\n\nHHMMSS:\nfactor=1");
		assertEquals(List.of("Good"), KweUnitReader.read(null, p.toUri().toURL()).stream().map(KweUnit::getName).toList());
		java.nio.file.Files.delete(p);
	}

	@Test
	void databaseModeReadsNothingOnAMalformedNumber() throws Exception
	{
		ServerState s = ServerState.get();
		s.addDimension("DicoDbGood").setProperty("IPML.DeclarationRank", "1").addUnit("DicoGood", "dgood", 0, 1);
		// The Epsilon "x" is not a number and spoils the database read.
		ServerState.AdminObject bad = s.addDimension("DicoDbBad").setProperty("Epsilon", "x");
		Field flag = KweDictionary.class.getDeclaredField("ActiveDBRead");
		flag.setAccessible(true);
		Context ctx = new Context("Alice", "ctx::Designer.Company.Standard", "vplm", "DicoDbBadTenant");
		KweDictionary d = (KweDictionary) KweInterfacesServices.getKweDictionary();
		flag.set(null, true);
		try {
			// no partial read, and the tenant keeps its other types
			assertNull(d.findUnitBySymbol(ctx, "dgood"));
			// Built-in types such as List are still found for the tenant.
			assertNotNull(d.findType(ctx, "List"));
		} finally {
			// Epsilon is restored because ServerState keeps this dimension for later tests; left
			// bad, it would make the next database read come back empty too.
			bad.setProperty("Epsilon", "1e-6");
			flag.set(null, false);
			d.removeTenant(ctx);
		}
	}

	@Test
	void databaseModeReadsTheServerDimensions() throws Exception
	{
		ServerState s = ServerState.get();
		// The DSDim_ prefix is dropped from the name, as the lookup of "DicoDbLength" shows. In
		// MKSFactors, M=1 goes to slot 0 and S=-1 to slot 2, and X, which fills no slot of the
		// expected array, has no effect.
		s.addDimension("DSDim_DicoDbLength").setProperty("Epsilon", "1e-6").setProperty("MKSFactors", "M=1,S=-1,X=3")
			.setProperty("IPML.StorageUnit", "DicoMeter").setProperty("IPML.DeclarationRank", "1")
			.addUnit("DicoMilli", "dmm", 0, 0.001).addUnit("DicoMeter", "dm", 0, 1);
		s.addDimension("DicoDbWarmth").setProperty("IPML.DeclarationRank", "2").setProperty("IPML.StorageUnit", "DicoFahrenheit")
			.addUnit("DicoFahrenheit", "degF", -459.67, 5.0 / 9).addUnit("DicoCelsius", "dC", -273.15, 1).addUnit("DicoKelvin", "K", 0, 1);
		// Without IPML.DeclarationRank this dimension and its unit are not read at all, as the
		// later null checks show.
		s.addDimension("DicoDbUnranked").addUnit("DicoFurlong", "dfur", 0, 201.168);
		Field flag = KweDictionary.class.getDeclaredField("ActiveDBRead");
		flag.setAccessible(true);
		Context ctx = new Context("Alice", "ctx::Designer.Company.Standard", "vplm", "DicoDbTenant");
		KweDictionary d = (KweDictionary) KweInterfacesServices.getKweDictionary();
		flag.set(null, true);
		try {
			IKweUnit mm = d.findUnitBySymbol(ctx, "dmm");
			// 2000 dmm decodes to 2.0 in DicoMeter, which has factor 1.
			assertEquals(2.0, (Double) mm.decodeReal("2000")[1], 1e-12);
			KweDerivedMagnitudeType len = (KweDerivedMagnitudeType) d.findMagnitude(ctx, "DicoDbLength");
			assertSame(len, mm.getMagnitude());
			assertEquals("DicoMeter", len.getStorageUnit().getName());
			assertArrayEquals(new int[] { 1, 0, -1, 0, 0, 0, 0, 0, 0, 0 }, len.getMKS());
			assertEquals(1e-6, len.getEpsilon(), 1e-18);
			// DicoCelsius has offset -273.15, so 0 dC decodes to 273.15.
			assertEquals(273.15, (Double) d.findUnitBySymbol(ctx, "dC").decodeReal("0")[1], 1e-9);
			// the tolerance takes the storage unit's factor, not its offset
			KweExpression warm = KweDictionary.createVolatileExpression(ctx, "#Prog W(same : #Out Boolean) : VoidType {\n same = (32degF == 300K)\n}");
			IKweValue[] same = { KweInterfacesServices.getKweValueFactory().createBoolean(ctx, true) };
			warm.evaluate(ctx, same);
			assertFalse(same[0].booleanValue());
			assertNull(d.findUnit(ctx, "DicoFurlong"));
			assertNull(d.findMagnitude(ctx, "DicoDbUnranked"));
			// A tenant read from the database does not get the resource units, so km is missing.
			assertNull(d.findUnitBySymbol(ctx, "km"));
		} finally {
			flag.set(null, false);
			d.removeTenant(ctx);
		}
	}
}
