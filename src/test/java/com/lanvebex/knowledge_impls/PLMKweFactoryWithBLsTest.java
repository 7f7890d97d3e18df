package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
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

import matrix.db.ServerState;

/**
 * The PLM object factory with business logic, as the host reaches it. Types J10* live in the
 * stand-in dictionary; the rules of the openings are in src/test/resources/resources/knowledge/scripts
 * (J10.CATRuleExit), found by KweBRServices.getKnowledgePath on the classpath.
 */
class PLMKweFactoryWithBLsTest extends KweTryTest
{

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
		d.addClass("J10DiscRef", "PLMCoreReference", "J10Pkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false)
			.<InMemoryDictionary.ClassEntity>setPolicy("J10Policy").<InMemoryDictionary.ClassEntity>setProperty("KweDisciplineAttributeValue", "J10Disc")
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("V_discipline", "String").setDefault(""));
		ServerState.get().getAdmin("type", "J10DiscRef").setProperty("Discipline", "TRUE");
		// A composition type that only the server holds, private
		ServerState.get().addType("J10PrivComp", "J10Ref", "J10Pkg");
		d.addRelationClass("J10Inst", "PLMCoreInstance", "J10Pkg");
		d.addRelationClass("J10InstB", "J10Inst", "J10Pkg");
		// Representations, their instances, ports and connections owned by them, business objects.
		if (d.getClass(null, "PLMCoreRepReference") == null)
			d.addClass("PLMCoreRepReference", null, "J10Pkg").setFlags(true, false, false, true);
		if (d.getRelationClass(null, "PLMCoreRepInstance") == null)
			d.addRelationClass("PLMCoreRepInstance", null, "J10Pkg").setFlags(true, false, false, true);
		if (d.getClass(null, "PLMPort") == null)
			d.addClass("PLMPort", null, "J10Pkg").setFlags(true, false, false, true);
		if (d.getClass(null, "PLMConnection") == null)
			d.addClass("PLMConnection", null, "J10Pkg").setFlags(true, false, false, true);
		d.addClass("J10Rep", "PLMCoreRepReference", "J10Pkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false).setInstanceTypes("J10RepInst")
			.<InMemoryDictionary.ClassEntity>setPolicy("J10RepPolicy").<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("policy", "String"));
		d.addClass("J10NoPolicy", "PLMCoreRepReference", "J10Pkg").setFlags(true, false, false, false);
		d.addRelationClass("J10RepInst", "PLMCoreRepInstance", "J10Pkg").addAttribute(new Attribute("V_Name", "String"));
		d.addClass("J10Port", "PLMPort", "J10Pkg").<InMemoryDictionary.ClassEntity>setPolicy("J10PortPolicy").setProperty("IPML.OwnerTypes", "J10Rep");
		d.addClass("J10Cnx", "PLMConnection", "J10Pkg").<InMemoryDictionary.ClassEntity>setPolicy("J10CnxPolicy").setProperty("IPML.OwnerTypes", "None");
		d.addInterface("J10Ext", null, "J10Pkg").setInterfaceFlags(false, true, false, false, false).setScope(List.of("J10Rep"), List.of())
			.addAttribute(new Attribute("J10Extra", "String"));
		d.addInterface("J10Dep", null, "J10Pkg").setInterfaceFlags(false, false, false, true, false).setScope(List.of("J10Rep"), List.of());
		d.addExtensionRule(null, null, null, "J10RepPolicy", "J10Rep", "J10Dep");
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
		// its composition type is found among the private types, which only the server holds
		assertEquals("J10Ref", f.createComposedBusinessObject(_ctx, host, null, "J10Ref", null, null, "J10PrivComp", r).getType().getName());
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

	@Test
	void ownerTypesAndMissingPolicyAreRefused() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		IKweInstance rep = f.createRepresentation(_ctx, host, null, "J10Rep", null, null, null);
		IKweInstance ref = f.createReference(_ctx, host, null, "J10Ref", null, null, null);
		assertEquals("J10PortPolicy", host.policies.get(f.createPort(_ctx, host, null, "J10Port", null, null, null, rep)));
		assertEquals("Aggregation not allowed under this owner type",
			assertThrows(PLMKweException.class, () -> f.createPort(_ctx, host, null, "J10Port", null, null, null, ref)).getMessage());
		assertEquals("Aggregation not allowed under this owner type",
			assertThrows(PLMKweException.class, () -> f.createConnection(_ctx, host, null, "J10Cnx", null, null, null, rep)).getMessage());
		assertEquals("No policy for type J10NoPolicy with extension J10Ext",
			assertThrows(PLMKweException.class, () -> f.createRepresentation(_ctx, host, null, "J10NoPolicy", "J10Ext", null, null)).getMessage());
	}

	@Test
	void instanceFromSourceAndExtensionsInitialisedByTheirRules() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		// The dictionary's deployment extension comes with the policy; the extension's rule runs on its own axis.
		IKweInstance rep = f.createRepresentation(_ctx, host, null, "J10Rep", "J10Ext", null, null);
		assertEquals(List.of("J10Rep", "J10Dep", "J10Ext"), List.of(rep.listSupportedTypes()).stream().map(IKweType::getName).toList());
		assertEquals("J10-None", rep.getValue(_ctx, "J10Extra").asString());

		IKweInstance ref = f.createReference(_ctx, host, null, "J10Ref", null, null, null);
		IKweInstance source = host.createRepInstance(_ctx, "J10RepInst", ref, rep);
		source.setValue(_ctx, "V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "J10Source"));
		IKweInstance proxy = host.createRepInstance(_ctx, "J10RepInst", ref, rep);
		assertSame(proxy, f.createInstanceFrom(_ctx, proxy, null, ref, rep, source));
		assertEquals("J10Source-Implicit", proxy.getValue(_ctx, "V_Name").asString());
		assertEquals("Type J10Rep of the instance to initialise is not an instance type",
			assertThrows(PLMKweException.class, () -> f.createInstanceFrom(_ctx, rep, null, ref, rep, source)).getMessage());
		// Under a reference whose type has no dictionary class, the allowed instance types cannot be read.
		IKweInstance loose = new KweInstanceVolatile(_ctx, KweInterfacesServices.getKweDictionary().findType(_ctx, "Feature"), true, false);
		assertThrows(PLMKweException.class, () -> f.createInstanceFrom(_ctx, proxy, null, ref, loose, source));
	}

	@Test
	void newObjectUnderAParentBecomesItsComponent() throws Exception
	{
		IKweType vi = KweInterfacesServices.getKweDictionary().findType(_ctx, "VolatileInstance");
		IKweObjectOperationsServices ops = KweInterfacesServices.getObjectOperationsServices();
		IKweInstance parent = ops.newPLMObject(_ctx, vi, null, null, null);
		IKweInstance child = ops.newPLMObject(_ctx, vi, parent, null, null);
		List<Object> components = new ArrayList<>();
		parent.visitComponents(c -> components.add(c), false);
		assertEquals(List.of(child), components);
		assertSame(parent, child.getValue(_ctx, "Owner").instanceValue());
	}
}
