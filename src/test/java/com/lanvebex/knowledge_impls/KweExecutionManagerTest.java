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
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.plmfactory.InMemoryPLMKweFactory;
import com.matrixone.jsystem.util.Sys;

import matrix.db.Context;
import matrix.db.ServerState;

/** J8 and J14: the execution manager as the host calls it, with its cloud checks. */
class KweExecutionManagerTest
{
	private static final String HEAD = "#Prog P(ThisObject : #In ExmPart, Parameters : #In RuleContext, Validation : #Out Boolean) : VoidType\n{\n";
	private final Context _ctx = new Context("Alice", "ctx::VPLMCreator.Company.Standard", "vplm", null);
	private KweExecutionManager _em;
	private IKweInstance _part;

	@BeforeEach
	void open() throws Exception
	{
		ServerState.reset();
		ServerState.get().addType("ExmPart", "", "ExmPkg");
		ServerState.get().addRelationship("ExmLink", "");
		InMemoryDictionary.get().addPackage("ExmPkg", InMemoryDictionary.REGULAR);
		InMemoryDictionary.get().addClass("ExmPart", null, "ExmPkg");
		KweErrorManager.getManager().kweTry();
		_em = (KweExecutionManager) KweInterfacesServices.getExecutionManager();
		_part = new InMemoryPLMKweFactory().createReference(_ctx, "ExmPart");
	}

	@AfterEach
	void close()
	{
		Sys.setEnvEx("EKL_FOR_CLOUD", null);
		Sys.setEnvEx("FORBIDDEN_BYPASS_EKL_FOR_CLOUD_EXPRESSION", null);
		KweErrorManager.getManager().kweEndTry();
	}

	private IKweExecutionManager.Status run(String name, String body)
	{
		KweScriptMappersImplForTests.put(name, HEAD + body + "\n}");
		return _em.execute(_ctx, List.of(_part), List.of(), _em.getScriptFromParameter("create", "$Mem/" + name), new HashMap<>(), null);
	}

	@Test
	void scriptAcceptsOrRejectsTheFact()
	{
		assertEquals(0, run("ExmAccept", "Validation = true").hr());
		assertEquals(1, run("ExmReject", "Validation = false").hr());
	}

	@Test
	void initWritesValuesBackAndComputeIsFound() throws Exception
	{
		KweExportImport.ExportBuilder eb = new KweExportImport.ExportBuilder(_ctx);
		KweExportImport.ExportBuilder.RSet set = eb.set("PrecommitTriggerOpenings", "Set", "ExmSet", "", new Date(92002));
		KweExportImport.ExportBuilder.Rule init = eb.rule("init_create", "I", "ExmInit", "", new Date(92002), "ExmPart", "ThisObject.Name = \"initialised\"");
		KweExportImport.ExportBuilder.Rule comp = eb.rule("compute_ExiCost", "C", "ExmCost", "", new Date(92002), "ExmPart", "Parameters.SetAttributeInteger(\"ExiCost\", 42)");
		set.op("init_create").redir(Optional.of("ExmPart"), Optional.of(init.uuid), 92002);
		set.op("compute_ExiCost").redir(Optional.of("ExmPart"), Optional.of(comp.uuid), 92002);
		assertTrue(KweExportImport.getEngine(KweExportImport.getDeployInitOrComputeForODT()).getDeploy().importAndDeploy(_ctx, eb).get().x1);

		assertEquals(0, _em.executeInit(_ctx, _part).hr());
		assertEquals("initialised", _part.getValue(_ctx, "Name").asString());

		assertEquals(0, _em.hasOpening(_ctx, "compute_ExiCost", _part).hr());
		assertEquals(-5, _em.hasOpening(_ctx, "create", _part).hr());
		Map<String, IKweValue> m = new HashMap<>();
		m.put("ExiCost", KweInterfacesServices.getKweValueFactory().createInteger(_ctx, 0));
		// the compute script runs, but its method is refused: no cloud declaration ships for it
		IKweExecutionManager.Status st = _em.executeCompute(_ctx, "compute_ExiCost", _part, m, List.of());
		assertEquals(-1, st.hr());
		assertTrue(st.exc().getMessage().contains("undeclared method"), st.exc().getMessage());
		assertEquals(0, m.get("ExiCost").intValue());
	}

	@Test
	void undeclaredMethodIsRefusedAndTenantContextIsRead() throws Exception
	{
		IKweExecutionManager.Status st = run("ExmUndeclared", "Validation = (ThisObject.Name <> \"bad\")");
		assertEquals(-1, st.hr());
		assertTrue(st.exc().getMessage().contains("Unauthorized cloud use of undeclared method"), st.exc().getMessage());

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
		assertEquals(-3, _em.execute(null, List.of(_part), List.of(), s, null, null).hr());
		assertEquals(-3, _em.execute(_ctx, List.of(_part), List.of(), null, null, null).hr());
		assertEquals(-3, _em.execute(_ctx, null, List.of(), s, null, null).hr());
		assertEquals(-3, _em.execute(_ctx, List.of(_part), List.of(), s, Map.of("Macro", 12), null).hr());
		assertEquals(-4, _em.execute(new Context("Alice", "ctx::Designer", "vplm", null), List.of(_part), List.of(), s, null, null).hr());
		assertEquals(-3, _em.executeCompute(_ctx, "compute_ExiCost", _part, new HashMap<>(), List.of()).hr());
		assertEquals(-2, _em.execute(_ctx, List.of(_part), List.of(), _em.getScriptFromParameter("create", "$Mem/ExmMissing"), null, null).hr());
		assertEquals(-2, _em.execute(_ctx, List.of(_part), List.of(), _em.getScriptFromParameter("create", "$Nowhere/x"), null, null).hr());
		assertEquals(-2, run("ExmBroken", "Validation = (1 + )").hr());
	}
}
