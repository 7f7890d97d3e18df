/*
 * Tests the shared type dictionary the way the host reaches it: case-insensitive lookup of
 * built-in types and functions, and loading a library whose classes describe types through static
 * EKL_ fields. It records the listener's events during loads and checks that a second load adds
 * nothing. It checks per-tenant scoping of types and constants, and that a tenant's additions are
 * removed by removeTenant, by the host's tenant-update notice and by the dictionary's JMX bean.
 * The dictionary is one instance for the whole JVM, so each test uses tenant and type names that
 * start with Dico, and the Recorder keeps only those events.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweEnumType;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweAddLibraryAbstract;
import com.lanvebex.knowledge_itfs.KweAttributeAccessAdapter;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdater;

import matrix.db.Context;

/** The type dictionary as the host reaches it. Each test works in its own tenant. */
class KweDictionaryTest extends KweTryTest
{

	private static KweDictionary dico()
	{
		// The cast reaches KweDictionary's own calls, such as addTypesToBuild and the listener
		// registration, which the tests use beside the interface.
		return (KweDictionary) KweInterfacesServices.getKweDictionary();
	}

	private static Context tenantCtx(String tenant)
	{
		// The tenant is the last argument; a separate tenant per test keeps its additions away
		// from the other tests.
		return new Context("Alice", "ctx::Designer.Company.Standard", "vplm", tenant);
	}

	// ------------------------------------------------------------------ the test library

	public static class DicoTestShape
	{
		/**
		 * addTypesToBuild reads these static fields to make the type. Attributes are rows of name,
		 * type and an optional accessor class. Methods and functions are rows of implementing
		 * class, name, argument rows and return type, and each argument row gives name, mode, type
		 * and optional flags.
		 */
		public static final String EKL_TYPENAME = "DicoTestShape";
		public static final String EKL_FATHER_TYPENAME = "Feature";
		public static final String[] EKL_CASTS = { "String" };
		public static final String[][] EKL_ATTRIBUTES = {
			{ "Width", "LENGTH" },
			{ "Label", "String", DicoLabel.class.getName() } };
		public static final Object[][] EKL_METHODS = {
			{ DicoGrow.class.getName(), "Grow", new Object[][] { { "by", "In", "Real" } }, "Real" } };
		public static final Object[][] EKL_FUNCTIONS = {
			{ DicoTwice.class.getName(), "DicoTestTwice", new Object[][] { { "x", "In", "Real" }, { "y", "In", "Real", "OptionalArg" } }, "Real" },
			{ DicoTwice.class.getName(), "DicoTestSum", new Object[][] { { "x", "In", "Real" }, { "y", "In", "Real" }, { "..", "In", "..." } }, "Real" } };
	}

	public static class DicoTestColor
	{
		public static final String EKL_TYPENAME = "DicoTestColor";
		public static final String[] EKL_ENUM_VALUES = { "Red", "Green" };
	}

	public static class DicoLabel extends KweAttributeAccessAdapter
	{
	}

	/** Sums its arguments, doubling a single one. */
	public static class DicoTwice extends KweSignatureMethodAdapter
	{
		protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException
		{
			// With one argument the result is twice it: 2.5 gives 5.0. The loop only runs when
			// there is more than one argument and then sums them all, so 1, 2, 3 gives 6; no
			// arguments give 0.
			double r = args.length == 1 ? 2 * args[0].realValue() : 0;
			for (int i = 0; args.length > 1 && i < args.length; i++)
				r += args[i].realValue();
			return KweInterfacesServices.getKweValueFactory().createReal(ctx, r);
		}
	}

	/**
	 * The method Grow shares DicoTwice's body.
	 */
	public static class DicoGrow extends DicoTwice
	{
	}

	public static class DicoTestBaseLibrary extends KweAddLibraryAbstract
	{
		protected void addInternal(Object ctx)
		{
			// This library only adds the enum DicoTestColor; the recorded events show its load
			// nested inside DicoTestLib's load.
			dico().addTypesToBuild(ctx, new Class<?>[] { DicoTestColor.class });
		}
	}

	public static class DicoTestLibrary extends KweAddLibraryAbstract
	{
		protected void addInternal(Object ctx)
		{
			dico().addTypesToBuild(ctx, new Class<?>[] { DicoTestShape.class });
		}
	}

	/** Records the events on this test's names (Dico...), as "event:name". */
	static class Recorder implements KweDictionary.IKweDictionaryListener
	{
		final List<String> events = new ArrayList<>();

		/**
		 * The dictionary is shared, so events about other tests' names are dropped. Tenant events
		 * pass because every tenant name here starts with Dico.
		 */
		private void add(String event) { if (event.contains(":Dico")) events.add(event); }

		public void typeAdded(IKweType t) { add("type:" + t.getName()); }
		public void methodAdded(IKweType t, IKweSignature s) { add("method:" + s.getName()); }
		public void functionAdded(IKweSignature s) { add("function:" + s.getName()); }
		public void constantAdded(String n, IKweValue v) { add("constant:" + n); }
		public void loadLibraryStart(String n) { add("start:" + n); }
		public void loadLibraryEnd(String n) { add("end:" + n); }
		public void tenantUpdate(String pid) { add("tenant:" + pid); }
	}

	// ------------------------------------------------------------------------------ tests

	@Test
	void builtInTypeAndFunctionAreFoundAndRun() throws Exception
	{
		IKweDictionary d = KweInterfacesServices.getKweDictionary();
		// Type lookup ignores case: "rEAL" resolves to the type named Real.
		IKweType real = d.findType(_ctx, "rEAL");
		assertEquals("Real", real.getName());
		IKweSignature toString = d.findFunction(_ctx, "ToString", new IKweType[] { real });
		IKweValue r = toString.getMethod().execute(_ctx, new IKweValue[] { KweInterfacesServices.getKweValueFactory().createReal(_ctx, 2.5) });
		assertEquals("2.5", r.asString());
		// No Trace signature takes a single Integer, so the lookup returns null instead of
		// throwing.
		assertNull(d.findFunction(_ctx, "Trace", new IKweType[] { d.findType(_ctx, "Integer") }));
	}

	@Test
	void libraryWithPropertiesAddsTypesFunctionsAndCloudDeclarations() throws Exception
	{
		Context ctx = tenantCtx("DicoLibTenant");
		KweDictionary d = dico();
		Recorder rec = new Recorder();
		d.addListener(rec);
		try {
			d.loadLibrary(ctx, "DicoTestLib");
			d.loadLibrary(ctx, "DicoTestLib");
		} finally {
			d.removeListener(rec);
		}
		// nested Package= first; the second load only frames start/end
		assertEquals(List.of("start:DicoTestLib", "start:DicoTestBase", "type:DicoTestColor", "end:DicoTestBase",
				"type:DicoTestShape", "function:DicoTestTwice", "function:DicoTestSum", "end:DicoTestLib",
				"start:DicoTestLib", "end:DicoTestLib"), rec.events);

		// The lower-case name finds the type, and its father Feature comes from
		// EKL_FATHER_TYPENAME.
		IKweType shape = d.findType(ctx, "dicotestshape");
		assertTrue(shape.isaKindOf(d.findType(ctx, "Feature")));
		assertEquals("LENGTH", shape.getAttributes(false).get("Width").getType().getName());
		assertArrayEquals(new String[] { "String" }, ((KweTypeBase) shape).getAcceptedCasts());
		IKweType real = d.findType(ctx, "Real");
		IKweSignature grow = ((KweTypeBase) shape).findMethod(ctx, "Grow", new IKweType[] { real });
		assertNotNull(grow);
		// DicoTestShape's fields set no visibility or argument classes, so these cloud
		// declarations come from the library's loading.
		assertEquals(KweCloudUtils.V.Hidden, ((KweSignature) grow).getCloudDeclaration().visibility);
		assertArrayEquals(new KweCloudUtils.C[] { KweCloudUtils.C.Modify, KweCloudUtils.C.LocalCPU }, ((KweSignature) grow).getCloudDeclaration().arguments);
		assertEquals(KweCloudUtils.C.ConstantRead, ((KweAttributeWithAccessor) shape.getAttributes(false).get("Label")).getCloudDeclaration());
		assertEquals(2, ((IKweEnumType) d.findType(ctx, "DicoTestColor")).getValues().size());

		// optional argument and varargs
		IKweSignature twice = d.findFunction(ctx, "DicoTestTwice", new IKweType[] { real });
		// One signature object serves both arities because y is optional; a third Real matches
		// nothing.
		assertSame(twice, d.findFunction(ctx, "DicoTestTwice", new IKweType[] { real, real }));
		assertNull(d.findFunction(ctx, "DicoTestTwice", new IKweType[] { real, real, real }));
		assertTrue(KweCloudUtils.isSignatureCloudVisibleInUI(twice));
		// Four Reals fit x, y and two varargs. A String in y's place fails, because the fixed
		// arguments keep their types.
		IKweSignature sum = d.findFunction(ctx, "DicoTestSum", new IKweType[] { real, real, real, real });
		assertTrue(sum.isVarArgs());
		assertNull(d.findFunction(ctx, "DicoTestSum", new IKweType[] { real, d.findType(ctx, "String") }));
		assertTrue(d.getSignatures(ctx).contains(sum));

		// the library lives in its tenant only
		assertNull(d.findType(tenantCtx("DicoOtherTenant"), "DicoTestShape"));
		d.removeTenant("DicoOtherTenant");
	}

	@Test
	void constantsAndTypesAddedToATenantAreGoneWithIt() throws Exception
	{
		Context ctx = tenantCtx("DicoConstTenant");
		KweDictionary d = dico();
		IKweValueFactory f = KweInterfacesServices.getKweValueFactory();
		assertEquals(Math.PI, d.findConstant(ctx, "PI").realValue(), 0);
		// Constant lookup is case-sensitive, unlike type lookup: "pi" finds nothing.
		assertNull(d.findConstant(ctx, "pi"));
		assertTrue(d.getConstants(ctx).keySet().containsAll(List.of("NULL", "TRUE", "FALSE", "PI", "E")));

		Recorder rec = new Recorder();
		d.addListener(rec);
		try {
			assertTrue(d.addConstant(ctx, "DicoAnswer", f.createInteger(ctx, 42)));
			// A second add under a taken constant name returns false, and the first value stays.
			assertFalse(d.addConstant(ctx, "DicoAnswer", f.createInteger(ctx, 43)));
			assertTrue(d.addType(ctx, new KweType("DicoLoose", d.findType(ctx, "Feature"))));
			// Type names clash regardless of case, so DICOLOOSE is refused next to DicoLoose.
			assertFalse(d.addType(ctx, new KweType("DICOLOOSE", null)));
			// Removing the tenant fires the tenant event and drops both additions, while built-in
			// types such as Feature stay.
			d.removeTenant(ctx);
		} finally {
			d.removeListener(rec);
		}
		assertEquals(List.of("constant:DicoAnswer", "type:DicoLoose", "tenant:DicoConstTenant"), rec.events);
		assertNull(d.findConstant(ctx, "DicoAnswer"));
		assertNull(d.findType(ctx, "DicoLoose"));
		assertNotNull(d.findType(ctx, "Feature"));
		d.removeTenant(ctx);
	}

	@Test
	void hostTenantUpdateAndMBeanCleanTheTenant() throws Exception
	{
		KweDictionary d = dico();
		Context ctx = tenantCtx("DicoHostTenant");
		IKweValueFactory f = KweInterfacesServices.getKweValueFactory();
		// the first PLM type found subscribes the dictionary to the host's tenant updates
		InMemoryDictionary.get().addClass("DicoPlmThing", null, null);
		assertNotNull(d.findType(ctx, "DicoPlmThing"));
		d.addConstant(ctx, "DicoMark", f.createInteger(ctx, 1));
		// The host's notice for this tenant clears what the dictionary added to it, as the
		// vanished constant shows.
		PLMDictionaryTenantUpdater.tenantsUpdated("DicoHostTenant");
		assertNull(d.findConstant(ctx, "DicoMark"));

		d.addConstant(ctx, "DicoMark", f.createInteger(ctx, 2));
		ObjectName name = new ObjectName("com.lanvebex.knowledge_impls:type=KweDictionaryMBean,name=KweDictionary");
		var server = ManagementFactory.getPlatformMBeanServer();
		assertEquals(2, d.findConstant(ctx, "DicoMark").intValue());
		// The JMX cleanTenant operation clears the tenant the same way the host notice does.
		server.invoke(name, "cleanTenant", new Object[] { "DicoHostTenant" }, new String[] { String.class.getName() });
		assertNull(d.findConstant(ctx, "DicoMark"));
		d.removeTenant(ctx);
	}
}
