/*
 * Exercises the factory with business logic, obtained through getPLMKweFactoryWithBLs, by creating
 * references, instances, representations, ports and connections with an InMemoryPLMKweFactory host
 * that records the policy and discipline it is given for each object. The Fac* types are declared
 * once for the class in InMemoryDictionary and ServerState. The core parent types are added only
 * when absent, since another test class may already have declared them. The opening rules set
 * identification values, choose instance types and refuse aggregations; the tests check these
 * effects, the skipping of initialisation under flag 1, and the exact messages of the
 * PLMKweException refusals.
 */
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
 * The PLM object factory with business logic, as the host reaches it. Types Fac* live in the
 * stand-in dictionary; the rules of the openings are in src/test/resources/resources/knowledge/scripts
 * (Fac.CATRuleExit), found by KweBRServices.getKnowledgePath on the classpath.
 */
class PLMKweFactoryWithBLsTest extends KweTryTest
{

	@BeforeAll
	static void types()
	{
		// A @BeforeAll method runs once for the class, so these declarations stay in the shared
		// dictionary for every test here.
		InMemoryDictionary d = InMemoryDictionary.get();
		d.addPackage("FacPkg", InMemoryDictionary.REGULAR);
		if (d.getClass(null, "PLMCoreReference") == null)
			d.addClass("PLMCoreReference", null, "FacPkg").setFlags(true, false, false, true);
		if (d.getRelationClass(null, "PLMCoreInstance") == null)
			d.addRelationClass("PLMCoreInstance", null, "FacPkg").setFlags(true, false, false, true);
		// FacRef allows the instance type FacInst and uses FacPolicy, which the host should
		// receive when a FacRef is created.
		d.addClass("FacRef", "PLMCoreReference", "FacPkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false).setInstanceTypes("FacInst").<InMemoryDictionary.ClassEntity>setPolicy("FacPolicy")
			// read unprefixed under PLMEntity, with the prefix elsewhere (PLMCoreReference may come from another test)
			.<InMemoryDictionary.ClassEntity>setProperty("KweNew_InstanciationMethod", "InMemoryPLMNew")
			.<InMemoryDictionary.ClassEntity>setProperty("IPML.KweNew_InstanciationMethod", "InMemoryPLMNew")
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("V_Name", "String"))
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("policy", "String"));
		// A discipline type: the server's type says so, the dictionary gives the value.
		d.addClass("FacDiscRef", "PLMCoreReference", "FacPkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false)
			.<InMemoryDictionary.ClassEntity>setPolicy("FacPolicy").<InMemoryDictionary.ClassEntity>setProperty("KweDisciplineAttributeValue", "FacDisc")
			.<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("V_discipline", "String").setDefault(""));
		// The discipline comes into play only because the server's type carries the Discipline
		// property; the value FacDisc comes from the dictionary.
		ServerState.get().getAdmin("type", "FacDiscRef").setProperty("Discipline", "TRUE");
		// A composition type that only the server holds, private
		ServerState.get().addType("FacPrivComp", "FacRef", "FacPkg");
		d.addRelationClass("FacInst", "PLMCoreInstance", "FacPkg");
		// FacInstB derives from FacInst and is the type that the rule picks when a FacInst is
		// asked for.
		d.addRelationClass("FacInstB", "FacInst", "FacPkg");
		// Representations, their instances, ports and connections owned by them, business objects.
		if (d.getClass(null, "PLMCoreRepReference") == null)
			d.addClass("PLMCoreRepReference", null, "FacPkg").setFlags(true, false, false, true);
		if (d.getRelationClass(null, "PLMCoreRepInstance") == null)
			d.addRelationClass("PLMCoreRepInstance", null, "FacPkg").setFlags(true, false, false, true);
		if (d.getClass(null, "PLMPort") == null)
			d.addClass("PLMPort", null, "FacPkg").setFlags(true, false, false, true);
		if (d.getClass(null, "PLMConnection") == null)
			d.addClass("PLMConnection", null, "FacPkg").setFlags(true, false, false, true);
		d.addClass("FacRep", "PLMCoreRepReference", "FacPkg").<InMemoryDictionary.ClassEntity>setFlags(true, false, false, false).setInstanceTypes("FacRepInst")
			.<InMemoryDictionary.ClassEntity>setPolicy("FacRepPolicy").<InMemoryDictionary.ClassEntity>addAttribute(new Attribute("policy", "String"));
		// FacNoPolicy has no policy, which leads to the "No policy for type" refusal.
		d.addClass("FacNoPolicy", "PLMCoreRepReference", "FacPkg").setFlags(true, false, false, false);
		d.addRelationClass("FacRepInst", "PLMCoreRepInstance", "FacPkg").addAttribute(new Attribute("V_Name", "String"));
		// IPML.OwnerTypes restricts FacPort to owners of type FacRep.
		d.addClass("FacPort", "PLMPort", "FacPkg").<InMemoryDictionary.ClassEntity>setPolicy("FacPortPolicy").setProperty("IPML.OwnerTypes", "FacRep");
		// "None" lets FacCnx be aggregated under no owner, so even a FacRep is refused.
		d.addClass("FacCnx", "PLMConnection", "FacPkg").<InMemoryDictionary.ClassEntity>setPolicy("FacCnxPolicy").setProperty("IPML.OwnerTypes", "None");
		// FacExt applies to FacRep and adds the attribute FacExtra, which its own rule fills in.
		d.addInterface("FacExt", null, "FacPkg").setInterfaceFlags(false, true, false, false, false).setScope(List.of("FacRep"), List.of())
			.addAttribute(new Attribute("FacExtra", "String"));
		d.addInterface("FacDep", null, "FacPkg").setInterfaceFlags(false, false, false, true, false).setScope(List.of("FacRep"), List.of());
		// This extension rule ties FacRepPolicy on FacRep to FacDep, so FacDep is added whenever a
		// FacRep gets that policy.
		d.addExtensionRule(null, null, null, "FacRepPolicy", "FacRep", "FacDep");
	}

	@Test
	void referenceGetsPolicyAndIdentificationFromRule() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		// Apart from the host and the type, the nulls are passed for arguments that these cases do
		// not need.
		IKweInstance r = f.createReference(_ctx, host, null, "FacRef", null, null, null);
		assertEquals("FacRef", r.getType().getName());
		assertEquals("FacPolicy", host.policies.get(r));
		// The value "Fac-Implicit" comes from the opening rule, not from an attribute default.
		assertEquals("Fac-Implicit", r.getValue(_ctx, "V_Name").asString());
		// its composition type is found among the private types, which only the server holds
		assertEquals("FacRef", f.createComposedBusinessObject(_ctx, host, null, "FacRef", null, null, "FacPrivComp", r).getType().getName());
	}

	@Test
	void disciplineOfTheTypeIsSet() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		// The host records FacDisc as the discipline, and the V_discipline attribute, empty by
		// default, is set to the same value.
		IKweInstance r = KweInterfacesServices.getPLMKweFactoryWithBLs(0).createReference(_ctx, host, null, "FacDiscRef", null, null, null);
		assertEquals("FacDisc", host.disciplines.get(r));
		assertEquals("FacDisc", r.getValue(_ctx, "V_discipline").asString());
	}

	@Test
	void newPLMObjectMakesAndInsertsObjects() throws Exception
	{
		IKweObjectOperationsServices ops = KweInterfacesServices.getObjectOperationsServices();
		IKweType t = KweInterfacesServices.getKweDictionary().findType(_ctx, "FacRef");
		IKweInstance parent = new InMemoryPLMKweFactory().createReference(_ctx, "FacRef");
		// newPLMObject applies the given attribute map to the object it creates under the parent.
		IKweInstance o = ops.newPLMObject(_ctx, t, parent, null,
			Map.of("V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "FacMade")));
		assertEquals("FacRef", o.getType().getName());
		assertEquals("FacMade", o.getValue(_ctx, "V_Name").asString());
		IKweInstance existing = new InMemoryPLMKweFactory().createReference(_ctx, "FacRef");
		// insertExistingPLMObject returns the object it was given instead of making a new one.
		assertSame(existing, ops.insertExistingPLMObject(_ctx, t, parent, existing, null));
	}

	@Test
	void instanceTypeSelectedByRuleAndAggregationRefusedByRule() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		IKweInstance owner = f.createReference(_ctx, host, null, "FacRef", null, null, null);
		IKweInstance r = f.createReference(_ctx, host, null, "FacRef", null, null, null);
		// Asking for a FacInst yields a FacInstB, the type the rule selected.
		IKweInstance i = f.createInstance(_ctx, host, null, "FacInst", null, owner, r, null);
		assertEquals("FacInstB", i.getType().getName());

		// Once the owner is named FacClosed, the rule refuses the aggregation, and the rule's
		// message becomes the exception message.
		owner.setValue(_ctx, "V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "FacClosed"));
		PLMKweException e = assertThrows(PLMKweException.class, () -> f.createInstance(_ctx, host, null, "FacInst", null, owner, r, null));
		assertEquals("Aggregation refused: Fac reference closed", e.getMessage());
	}

	@Test
	void flagsSkipInitialisationAndBadTypesAreRefused() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		// Flag 1 still sets the policy but skips the initialising rule, so V_Name stays null.
		IKweInstance r = KweInterfacesServices.getPLMKweFactoryWithBLs(1).createReference(_ctx, host, null, "FacRef", null, null, null);
		assertEquals("FacPolicy", host.policies.get(r));
		assertTrue(r.getValue(_ctx, "V_Name").isNull());

		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		assertEquals("Unknown type FacNoSuchType",
			assertThrows(PLMKweException.class, () -> f.createReference(_ctx, host, null, "FacNoSuchType", null, null, null)).getMessage());
		assertEquals("Type FacInst is not a reference",
			assertThrows(PLMKweException.class, () -> f.createReference(_ctx, host, null, "FacInst", null, null, null)).getMessage());
	}

	@Test
	void ownerTypesAndMissingPolicyAreRefused() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		IKweInstance rep = f.createRepresentation(_ctx, host, null, "FacRep", null, null, null);
		IKweInstance ref = f.createReference(_ctx, host, null, "FacRef", null, null, null);
		// A port under a FacRep is accepted and receives FacPortPolicy.
		assertEquals("FacPortPolicy", host.policies.get(f.createPort(_ctx, host, null, "FacPort", null, null, null, rep)));
		assertEquals("Aggregation not allowed under this owner type",
			assertThrows(PLMKweException.class, () -> f.createPort(_ctx, host, null, "FacPort", null, null, null, ref)).getMessage());
		assertEquals("Aggregation not allowed under this owner type",
			assertThrows(PLMKweException.class, () -> f.createConnection(_ctx, host, null, "FacCnx", null, null, null, rep)).getMessage());
		assertEquals("No policy for type FacNoPolicy with extension FacExt",
			assertThrows(PLMKweException.class, () -> f.createRepresentation(_ctx, host, null, "FacNoPolicy", "FacExt", null, null)).getMessage());
	}

	@Test
	void instanceFromSourceAndExtensionsInitialisedByTheirRules() throws Exception
	{
		InMemoryPLMKweFactory host = new InMemoryPLMKweFactory();
		IPLMKweFactoryWithBLs f = KweInterfacesServices.getPLMKweFactoryWithBLs(0);
		// The dictionary's deployment extension comes with the policy; the extension's rule runs on its own axis.
		IKweInstance rep = f.createRepresentation(_ctx, host, null, "FacRep", "FacExt", null, null);
		// The deployment extension FacDep is listed before the requested FacExt.
		assertEquals(List.of("FacRep", "FacDep", "FacExt"), List.of(rep.listSupportedTypes()).stream().map(IKweType::getName).toList());
		// FacExt's rule, which runs on its own axis, sets FacExtra to "Fac-None".
		assertEquals("Fac-None", rep.getValue(_ctx, "FacExtra").asString());

		IKweInstance ref = f.createReference(_ctx, host, null, "FacRef", null, null, null);
		IKweInstance source = host.createRepInstance(_ctx, "FacRepInst", ref, rep);
		source.setValue(_ctx, "V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "FacSource"));
		IKweInstance proxy = host.createRepInstance(_ctx, "FacRepInst", ref, rep);
		// createInstanceFrom initialises the given proxy and returns that same object. Its V_Name
		// is built from the source's name, "FacSource" + "-Implicit".
		assertSame(proxy, f.createInstanceFrom(_ctx, proxy, null, ref, rep, source));
		assertEquals("FacSource-Implicit", proxy.getValue(_ctx, "V_Name").asString());
		assertEquals("Type FacRep of the instance to initialise is not an instance type",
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
		// A VolatileInstance made without a parent has no owner; the child is then made under it.
		IKweInstance parent = ops.newPLMObject(_ctx, vi, null, null, null);
		IKweInstance child = ops.newPLMObject(_ctx, vi, parent, null, null);
		List<Object> components = new ArrayList<>();
		parent.visitComponents(c -> components.add(c), false);
		assertEquals(List.of(child), components);
		// The child's Owner attribute points to the parent that it was created under.
		assertSame(parent, child.getValue(_ctx, "Owner").instanceValue());
	}
}
