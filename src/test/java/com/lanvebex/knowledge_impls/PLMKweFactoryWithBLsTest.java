package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary.Attribute;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweObjectOperationsServices;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.PLMKweException;
import com.lanvebex.plmfactory.InMemoryPLMKweFactory;

import matrix.db.Context;
import matrix.db.ServerState;

/**
 * The PLM object factory with business logic, as the host reaches it. Types J10* live in the
 * stand-in dictionary; the rules of the openings are in src/test/resources/resources/knowledge/scripts
 * (J10.CATRuleExit), found by KweBRServices.getKnowledgePath on the classpath.
 */
class PLMKweFactoryWithBLsTest
{
	private final Context _ctx = new Context("Alice", "ctx::VPLMCreator.Company.Standard", "vplm", null);

	@BeforeAll
	static void types()
	{
		InMemoryDictionary d = InMemoryDictionary.get();
		d.addPackage("J10Pkg", InMemoryDictionary.REGULAR);
		if (d.getClass(null, "PLMCoreReference") == null)
			d.addClass("PLMCoreReference", null, "J10Pkg").setFlags(true, false, false, true);
		if (d.getRelationClass(null, "PLMCoreInstance") == null)
			d.addRelationClass("PLMCoreInstance", null, "J10Pkg").setFlags(true, false, false, true);
		d.addClass("J10Ref", "PLMCoreReference", "J10Pkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false).setInstanceTypes("J10Inst").<InMemoryDictionary.ClassEntity>setPolicy("J10Policy")
			// read unprefixed under PLMEntity, with the prefix elsewhere (PLMCoreReference may come from another test)
			.<InMemoryDictionary.ClassEntity>setProperty("KweNew_InstanciationMethod", "InMemoryPLMNew")
			.<InMemoryDictionary.ClassEntity>setProperty("IPML.KweNew_InstanciationMethod", "InMemoryPLMNew")
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("V_Name", "String"))
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("policy", "String"));
		// A discipline type: the server's type says so, the dictionary gives the value.
		ServerState.get().addType("J10DiscRef", "PLMCoreReference", "J10Pkg").setProperty("Discipline", "TRUE");
		d.addClass("J10DiscRef", "PLMCoreReference", "J10Pkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false)
			.<InMemoryDictionary.ClassEntity>setPolicy("J10Policy").<InMemoryDictionary.ClassEntity>setProperty("KweDisciplineAttributeValue", "J10Disc")
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("V_discipline", "String").setDefault(""));
		d.addRelationClass("J10Inst", "PLMCoreInstance", "J10Pkg");
		d.addRelationClass("J10InstB", "J10Inst", "J10Pkg");
	}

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
	void referenceGetsPolicyAndIdentificationFromRule() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		IKweInstance r = f.createReference(_ctx, host, null, "J10Ref", null, null, null);
		assertEquals("J10Ref", r.getType().getName());
		assertEquals("J10Policy", host.policies.get(r));
		assertEquals("J10-Implicit", r.getValue(_ctx, "V_Name").asString());
	}

	@Test
	void disciplineOfTheTypeIsSet() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IKweInstance r = KweInterfacesServices.getPLMKweFactoryWithBLs(0).createReference(_ctx, host, null, "J10DiscRef", null, null, null);
		assertEquals("J10Disc", host.disciplines.get(r));
		assertEquals("J10Disc", r.getValue(_ctx, "V_discipline").asString());
	}

	@Test
	void newPLMObjectMakesAndInsertsObjects() throws Exception
	{
		IKweObjectOperationsServices ops = KweInterfacesServices.getObjectOperationsServices();
		IKweType t = KweInterfacesServices.getKweDictionary().findType(_ctx, "J10Ref");
		IKweInstance parent = new InMemoryPLMKweFactory().createReference(_ctx, "J10Ref");
		IKweInstance o = ops.newPLMObject(_ctx, t, parent, null,
			Map.of("V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "J11Made")));
		assertEquals("J10Ref", o.getType().getName());
		assertEquals("J11Made", o.getValue(_ctx, "V_Name").asString());
		IKweInstance existing = new InMemoryPLMKweFactory().createReference(_ctx, "J10Ref");
		assertSame(existing, ops.insertExistingPLMObject(_ctx, t, parent, existing, null));
	}

	@Test
	void instanceTypeSelectedByRuleAndAggregationRefusedByRule() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		IKweInstance owner = f.createReference(_ctx, host, null, "J10Ref", null, null, null);
		IKweInstance r = f.createReference(_ctx, host, null, "J10Ref", null, null, null);
		IKweInstance i = f.createInstance(_ctx, host, null, "J10Inst", null, owner, r, null);
		assertEquals("J10InstB", i.getType().getName());

		owner.setValue(_ctx, "V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "J10Closed"));
		PLMKweException e = assertThrows(PLMKweException.class, () -> f.createInstance(_ctx, host, null, "J10Inst", null, owner, r, null));
		assertEquals("Aggregation refused: J10 reference closed", e.getMessage());
	}

	@Test
	void flagsSkipInitialisationAndBadTypesAreRefused() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IKweInstance r = KweInterfacesServices.getPLMKweFactoryWithBLs(1).createReference(_ctx, host, null, "J10Ref", null, null, null);
		assertEquals("J10Policy", host.policies.get(r));
		assertTrue(r.getValue(_ctx, "V_Name").isNull());

		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		assertEquals("Unknown type J10NoSuchType",
			assertThrows(PLMKweException.class, () -> f.createReference(_ctx, host, null, "J10NoSuchType", null, null, null)).getMessage());
		assertEquals("Type J10Inst is not a reference",
			assertThrows(PLMKweException.class, () -> f.createReference(_ctx, host, null, "J10Inst", null, null, null)).getMessage());
	}
}
