/*
 * Tests KweExecutionManager as the host calls it. Scripts are kept in memory by
 * KweScriptMappersImplForTests and reached with "$Mem/" names, and the deployed rules are reached
 * through their openings. Each test resets the server state, declares the PLM class ExmPart, opens
 * an error frame with kweTry, creates the part _part and closes the frame afterwards. The tests
 * read the status codes as follows: 0 accepts, 1 rejects, -1 means the run failed, -2 means the
 * script could not be found or parsed, -3 means a bad argument, -4 means a context without a
 * tenant and -5 means no opening. The cloud checks refuse undeclared and forbidden functions and
 * any change to This during a compute run.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.JKnowledgeDictionaryTst.KweScriptMappersImplForTests;
import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.knowledge_itfs.IKweExecutionManager;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweAddLibraryAbstract;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;
import com.lanvebex.plmfactory.InMemoryPLMKweFactory;
import com.matrixone.jsystem.util.Sys;

import matrix.db.Context;
import matrix.db.ServerState;

/** The execution manager as the host calls it, with its cloud checks. */
class KweExecutionManagerTest
{
	/**
	 * Every script starts with this header: a program P with ThisObject as input, Parameters, and
	 * Validation as output. run() appends the body and the closing brace.
	 */
	private static final String HEAD = "#Prog P(ThisObject : #In ExmPart, Parameters : #In RuleContext, Validation : #Out Boolean) : VoidType\n{\n";
	// A tenant of its own: its PLM types are built here, under BusinessType, so the cloud checks see database objects
	private final Context _ctx = new Context("Alice", "ctx::Designer.Company.Standard", "vplm", "ExmTenant");
	private KweExecutionManager _em;
	private IKweInstance _part;

	@BeforeEach
	void open() throws Exception
	{
		// The server state starts empty in each test before the relationship and the PLM package
		// and class are declared.
		ServerState.reset();
		ServerState.get().addRelationship("ExmLink", "");
		InMemoryDictionary.get().addPackage("ExmPkg", InMemoryDictionary.REGULAR);
		InMemoryDictionary.get().addClass("ExmPart", null, "ExmPkg");
		// This frame is closed by kweEndTry in close(); the two calls must stay paired for each
		// test.
		KweErrorManager.getManager().kweTry();
		_em = (KweExecutionManager) KweInterfacesServices.getExecutionManager();
		_part = new InMemoryPLMKweFactory().createReference(_ctx, "ExmPart");
	}

	@AfterEach
	void close()
	{
		// A null value clears the cloud-mode variables that one test sets, so later tests run on
		// premise again.
		Sys.setEnvEx("EKL_FOR_CLOUD", null);
		Sys.setEnvEx("FORBIDDEN_BYPASS_EKL_FOR_CLOUD_EXPRESSION", null);
		KweErrorManager.getManager().kweEndTry();
	}

	private IKweExecutionManager.Status run(String name, String body)
	{
		KweScriptMappersImplForTests.put(name, HEAD + body + "\n}");
		// The script is bound to the opening "create"; the Parameters map starts empty.
		return _em.execute(_ctx, List.of(_part), List.of(), _em.getScriptFromParameter("create", "$Mem/" + name), new HashMap<>(), null);
	}

	@Test
	void scriptAcceptsOrRejectsTheFact()
	{
		// Standard operators and methods run in the precommit check: their cloud declarations ship
		assertEquals(0, run("ExmAccept", "Validation = (ThisObject.Name <> \"bad\") and (ThisObject.GetAttributeString(\"Name\").Length() >= 0)").hr());
		// A Validation of false makes the manager reject the fact with status 1.
		assertEquals(1, run("ExmReject", "Validation = false").hr());
	}

	@Test
	void initComputeAndUxInitWriteValuesBack() throws Exception
	{
		KweExportImport.ExportBuilder eb = new KweExportImport.ExportBuilder(_ctx);
		KweExportImport.ExportBuilder.RSet set = eb.set("PrecommitTriggerOpenings", "Set", "ExmSet", "", new Date(92002));
		String[][] rules = {
			{ "init_create", "ExmInit", "ThisObject.SetAttributeString(\"Name\", \"initialised\")" },
			{ "compute_ExiCost", "ExmCost", "Parameters.SetAttributeInteger(\"ExiCost\", 40 + ThisObject.GetAttributeString(\"Name\").Length() - 9)" },
			{ "ux_init_ExiNote", "ExmUxNote", "Parameters.SetAttributeString(\"ExiNote\", ThisObject.Name + \" noted\")" },
			// a compute run may not change the object itself: its This is declared Modify
			{ "compute_ExiBad", "ExmBad", "ThisObject.SetAttributeString(\"Name\", \"changed\")" } };
		for (String[] r : rules)
			set.op(r[0]).redir(Optional.of("ExmPart"), Optional.of(eb.rule(r[0], "R", r[1], "", new Date(92002), "ExmPart", r[2]).uuid), 92002);
		assertTrue(KweExportImport.getEngine(KweExportImport.getDeployInitOrComputeForODT()).getDeploy().importAndDeploy(_ctx, eb).get().x1);

		assertEquals(0, _em.executeInit(_ctx, _part).hr());
		assertEquals("initialised", _part.getValue(_ctx, "Name").asString());

		assertEquals(0, _em.hasOpening(_ctx, "compute_ExiCost", _part).hr());
		// Only the four rule openings were deployed, so "create" has no opening here.
		assertEquals(-5, _em.hasOpening(_ctx, "create", _part).hr());
		Map<String, IKweValue> m = new HashMap<>();
		m.put("ExiCost", KweInterfacesServices.getKweValueFactory().createInteger(_ctx, 0));
		assertEquals(0, _em.executeCompute(_ctx, "compute_ExiCost", _part, m, List.of()).hr());
		// Name is "initialised", 11 characters, so the rule yields 40 + 11 - 9 = 42.
		assertEquals(42, m.get("ExiCost").intValue());
		Map<String, IKweValue> ux = new HashMap<>();
		ux.put("ExiNote", KweInterfacesServices.getKweValueFactory().createString(_ctx, ""));
		assertEquals(0, _em.executeInitForUX(_ctx, "ux_init_ExiNote", _part, ux, List.of()).hr());
		// The UX rule joins the name set by the init rule with " noted".
		assertEquals("initialised noted", ux.get("ExiNote").asString());

		IKweExecutionManager.Status st = _em.executeCompute(_ctx, "compute_ExiBad", _part, m, List.of());
		assertEquals(-1, st.hr());
		assertTrue(st.exc().getMessage().contains("Unauthorized method call: function=SetAttributeString"), st.exc().getMessage());
		// The refused run leaves both the object's Name and the earlier compute result unchanged.
		assertEquals("initialised", _part.getValue(_ctx, "Name").asString());
		assertEquals(42, m.get("ExiCost").intValue());
	}

	/** A library whose .properties declares ExmDeclared, forbids ExmForbidden and leaves ExmUndeclared out. */
	public static class ExmLibrary extends KweAddLibraryAbstract
	{
		protected void addInternal(Object ctx)
		{
			((KweDictionary) KweInterfacesServices.getKweDictionary()).addTypesToBuild(ctx, new Class<?>[] { ExmLibType.class });
		}
	}

	public static class ExmLibType
	{
		public static final String EKL_TYPENAME = "ExmLibType";
		public static final String EKL_FATHER_TYPENAME = "Feature";
		public static final Object[][] EKL_FUNCTIONS = {
			{ ExmOne.class.getName(), "ExmDeclared", new Object[][] { { "x", "In", "Real" } }, "Real" },
			{ ExmOne.class.getName(), "ExmForbidden", new Object[][] { { "x", "In", "Real" } }, "Real" },
			{ ExmOne.class.getName(), "ExmUndeclared", new Object[][] { { "x", "In", "Real" } }, "Real" } };
	}

	public static class ExmOne extends KweSignatureMethodAdapter
	{
		protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException
		{
			return KweInterfacesServices.getKweValueFactory().createReal(ctx, 1);
		}
	}

	@Test
	void undeclaredAndForbiddenFunctionsAreRefusedAndTenantContextIsRead() throws Exception
	{
		KweInterfacesServices.getKweDictionary().loadLibrary(_ctx, "ExmTestLib");
		assertEquals(0, run("ExmDeclaredUse", "Validation = (ExmDeclared(2) > 0)").hr());
		IKweExecutionManager.Status st = run("ExmUndeclaredUse", "Validation = (ExmUndeclared(2) > 0)");
		assertEquals(-1, st.hr());
		assertTrue(st.exc().getMessage().contains("Unauthorized cloud use of undeclared function: ExmUndeclared"), st.exc().getMessage());
		st = run("ExmForbiddenUse", "Validation = (ExmForbidden(2) > 0)");
		assertEquals(-1, st.hr());
		assertTrue(st.exc().getMessage().contains("Unauthorized cloud use of forbidden function: ExmForbidden"), st.exc().getMessage());

		// With neither variable set, the tenant counts as on premise. Pointing the bypass variable
		// at a server expression that holds DEV gives CLOUD_DEV, and once EKL_FOR_CLOUD is PRD the
		// result is CLOUD_PROD while that expression is still set.
		assertEquals(KweCloudUtils.TenantAuthoring.ON_PREMISE, KweCloudUtils.getAuthoringTenantContext(_ctx));
		Sys.setEnvEx("FORBIDDEN_BYPASS_EKL_FOR_CLOUD_EXPRESSION", "ExmCloudMode");
		ServerState.get().addExpression("ExmCloudMode", "DEV");
		assertEquals(KweCloudUtils.TenantAuthoring.CLOUD_DEV, KweCloudUtils.getAuthoringTenantContext(_ctx));
		Sys.setEnvEx("EKL_FOR_CLOUD", "PRD");
		assertEquals(KweCloudUtils.TenantAuthoring.CLOUD_PROD, KweCloudUtils.getAuthoringTenantContext(_ctx));
	}

	@Test
	void badArgumentsAndUnrunnableScripts()
	{
		KweScriptMappersImplForTests.put("ExmOk", HEAD + "Validation = true\n}");
		IKweExecutionManager.IKweScript s = _em.getScriptFromParameter("create", "$Mem/ExmOk");
		// A null context, null script or null object list each give -3, and so does a Parameters
		// value that is not an IKweValue, such as 12.
		assertEquals(-3, _em.execute(null, List.of(_part), List.of(), s, null, null).hr());
		assertEquals(-3, _em.execute(_ctx, List.of(_part), List.of(), null, null, null).hr());
		assertEquals(-3, _em.execute(_ctx, null, List.of(), s, null, null).hr());
		assertEquals(-3, _em.execute(_ctx, List.of(_part), List.of(), s, Map.of("Macro", 12), null).hr());
		// A context whose tenant is null gives -4 instead of -3.
		assertEquals(-4, _em.execute(new Context("Alice", "ctx::Designer", "vplm", null), List.of(_part), List.of(), s, null, null).hr());
		// The compute opening needs ExiCost in the map, so an empty map gives -3.
		assertEquals(-3, _em.executeCompute(_ctx, "compute_ExiCost", _part, new HashMap<>(), List.of()).hr());
		// A script that cannot be found, an unknown "$Nowhere" prefix and a syntax error all give
		// -2.
		assertEquals(-2, _em.execute(_ctx, List.of(_part), List.of(), _em.getScriptFromParameter("create", "$Mem/ExmMissing"), null, null).hr());
		assertEquals(-2, _em.execute(_ctx, List.of(_part), List.of(), _em.getScriptFromParameter("create", "$Nowhere/x"), null, null).hr());
		assertEquals(-2, run("ExmBroken", "Validation = (1 + )").hr());
	}
}
