/*
 * Checks how the knowledge dictionary turns the host's PLM data model into EKL types. Before each
 * test, fillModel loads one package of classes, a relation class and interfaces into the in-memory
 * dictionary, and registers the matching types and interfaces in ServerState. Each test then
 * reaches the dictionary through KweInterfacesServices and looks types up by name. It checks
 * fathers, attribute types, defaults and properties, instance creation driven by an EKL program,
 * and the public and private type-name lists. All calls use the shared context _ctx inherited from
 * KweTryTest.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary.Attribute;
import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary.InterfaceEntity;
import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary.Volatile;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweEnumType;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.ServerState;

/** PLM types built from the host's dictionary (stand-in), and the type-name lists. */
class PLMTypesTest extends KweTryTest
{

	@BeforeEach
	void open()
	{
		// Runs before every test, so no lookup can happen before the model and its server-side
		// counterpart exist.
		fillModel();
	}

	/** Package PlmPkg: PlmBase <- PlmPart, PlmTool; relation class PlmLink; interfaces PlmExt, PlmExtBoth, PlmExtCusto. */
	private static void fillModel()
	{
		InMemoryDictionary d = InMemoryDictionary.get();
		d.addPackage("PlmPkg", InMemoryDictionary.REGULAR);
		// PlmHidden's kind is not REGULAR; PlmDocOut, placed in it, is expected to be missing from
		// both public name lists checked below.
		d.addPackage("PlmHidden", "other");
		// Document is added only when the dictionary does not already hold it, so running this
		// setup again does not declare it twice.
		if (d.getClass(null, "Document") == null)
			d.addClass("Document", null, null);
		d.addClass("PlmDoc", "Document", "PlmPkg");
		d.addClass("PlmDocOut", "Document", "PlmHidden");
		// PlmBase is given no father here and ends up under BusinessType; its Plm_Label default is
		// inherited by PlmPart, which is why the first test reads it through getAttributes(true).
		d.addClass("PlmBase", null, "PlmPkg").addAttribute(new Attribute("Plm_Label", "String").setDefault("none"));
		d.addClass("PlmTool", "PlmBase", "PlmPkg");
		// PlmPart carries one attribute for each case the attribute test checks. The
		// IPML.-prefixed properties survive without their prefix, PlmPlain is dropped, and
		// KweNew_InstanciationMethod names the delegate that createNewObject uses.
		d.addClass("PlmPart", "PlmBase", "PlmPkg")
			.setProperty("IPML.PlmKind", "Part")
			.setProperty("PlmPlain", "x")
			.setProperty("IPML.KweNew_InstanciationMethod", "InMemoryPLMNew")
			.addAttribute(new Attribute("Plm_Count", "Integer").setDefault("5"))
			.addAttribute(new Attribute("Plm_Zero", "Integer").setDefault("0"))
			.addAttribute(new Attribute("Plm_Flag", "Boolean"))
			.addAttribute(new Attribute("Plm_Color", "String").setEnum("PlmColor", "Red", "Green").setDefault("Green")
				.setProperty("RangeAsEnumAuthorizedValues", "Red;Green"))
			.addAttribute(new Attribute("Plm_Shape", "Enumeration").setEnum(null, "Box", "Ball").setProperty("RangeAsEnumName", "PlmPkg.PlmShape"))
			.addAttribute(new Attribute("Plm_Tags", "String").setMultiValuated(true).setDefault(""))
			.addAttribute(new Attribute("Plm_Len", "Double").setDimension("LENGTH").setDefault("2.5"))
			.addAttribute(new Attribute("Plm_Data", "Binary"))
			.addAttribute(new Attribute("Plm_Locked", "String").setDefault("").setProtection(4))
			.addVolatile(new Volatile("Plm_Up", "Feature").setProperty("ServerAccessor", KweFeatureType.KweFeatureType_Owner.class.getName()));
		// PlmLink gets RelationType as father, and the OptionalRelationPrefix set on the server
		// side below makes its public name Relation.PlmLink.
		d.addRelationClass("PlmLink", null, "PlmPkg");
		// Its scope holds only PlmPart, which becomes its father. PlmExtCusto below is set up
		// without setFlags and without a server interface, and it is expected to fall back to
		// DatabaseObjectType.
		d.addInterface("PlmExt", null, "PlmPkg").setScope(List.of("PlmPart"), List.<String>of())
			.<InterfaceEntity>setFlags(true, false, false, false).<InterfaceEntity>setProperty("PlmItfProp", "Yes")
			.addAttribute(new Attribute("Plm_Note", "String").setDefault("n"));
		// PlmPart and PlmTool both derive from PlmBase, so PlmBase is the nearest common ancestor
		// used as father.
		d.addInterface("PlmExtBoth", null, "PlmPkg").setScope(List.of("PlmPart", "PlmTool"), List.<String>of())
			.setFlags(true, false, false, false);
		// A class and a relation class meet only at DatabaseObjectType, the father of both
		// BusinessType and RelationType.
		d.addInterface("PlmExtRel", null, "PlmPkg").setScope(List.of("PlmPart"), List.of("PlmLink"))
			.setFlags(true, false, false, false);
		d.addInterface("PlmExtCusto", null, "PlmPkg").setScope(List.of("PlmPart"), List.<String>of());
		// The MQL side of the same model: the dictionary's classes are the server's public types;
		// the private types and the interfaces are the server's own.
		ServerState s = ServerState.get();
		// PlmPriv derives from the public PlmPart and is expected in the private list with PlmPart
		// as father.
		s.addType("PlmPriv", "PlmPart", "PlmPkg");
		// The father PlmPriv is private, yet it is kept as is: the expected pair is PlmPriv2 with
		// PlmPriv.
		s.addType("PlmPriv2", "PlmPriv", "PlmPkg").setProperty("CustomerExposition", "None");
		// PlmMixed itself is not in the expected private map. Of its children, PlmMixedPub,
		// exposed as Programmer, is left out, while PlmMixedPriv is listed with PlmPart, skipping
		// PlmMixed.
		s.addType("PlmMixed", "PlmPart", "PlmPkg");
		s.addType("PlmMixedPub", "PlmMixed", "PlmPkg").setProperty("CustomerExposition", "Programmer");
		s.addType("PlmMixedPriv", "PlmMixed", "PlmPkg");
		// An empty father is expected to give DatabaseObjectType as nearest public ancestor.
		s.addType("PlmRoot", "", "PlmPkg");
		// An empty package keeps PlmNoPkg out of the expected private list.
		s.addType("PlmNoPkg", "PlmPart", "");
		s.getAdmin("relationship", "PlmLink").setProperty("OptionalRelationPrefix", "Relation");
		s.addInterface("PlmExt", List.of("PlmPart"), List.of());
		s.addInterface("PlmExtBoth", List.of("PlmPart", "PlmTool"), List.of());
		s.addInterface("PlmExtRel", List.of("PlmPart"), List.of("PlmLink"));
	}

	private static IKweDictionary dico()
	{
		return KweInterfacesServices.getKweDictionary();
	}

	@Test
	void plmClassIsFoundAsTypeWithItsAttributes() throws Exception
	{
		IKweType t = dico().findType(_ctx, "PlmPart");
		assertTrue(t instanceof KweTypeForPLMNew);
		assertEquals("PlmBase", t.getFatherType().getName());
		assertEquals("BusinessType", t.getFatherType().getFatherType().getName());
		// true asks for inherited attributes as well, which is needed to see Plm_Label declared on
		// PlmBase.
		Map<String, IKweAttribute> attrs = t.getAttributes(true);
		assertEquals("Integer", attrs.get("Plm_Count").getType().getName());
		assertEquals(5, attrs.get("Plm_Count").getDefaultValue(_ctx).intValue());
		assertEquals("none", attrs.get("Plm_Label").getDefaultValue(_ctx).asString());
	}

	@Test
	void attributeKindsAndPropertiesComeFromTheDictionary() throws Exception
	{
		IKweType t = dico().findType(_ctx, "PlmPart");
		Map<String, IKweAttribute> a = t.getAttributes(false);
		// a default equal to the type's own is dropped; no default gives the EKL null
		assertEquals(KweAttributePLM.class, a.get("Plm_Zero").getClass());
		assertEquals(0, a.get("Plm_Zero").getDefaultValue(_ctx).intValue());
		assertTrue(a.get("Plm_Count") instanceof KweAttributePLMExplicitDefaultValue);
		assertFalse(a.get("Plm_Flag").hasDefaultValue(_ctx));
		assertEquals("Boolean", a.get("Plm_Flag").getType().getName());
		// authorized values: a derived enumeration type named after the enum
		IKweType color = a.get("Plm_Color").getType();
		assertEquals("PlmColor", color.getName());
		assertEquals(List.of("Red", "Green"), ((IKweEnumType) color).getValues());
		assertEquals("Green", a.get("Plm_Color").getDefaultValue(_ctx).asString());
		// The derived enumeration is registered in the dictionary, so a lookup by its name returns
		// the very same type.
		assertEquals(color, dico().findType(_ctx, "PlmColor"));
		// without an enum name, RangeAsEnumName after its first dot names it
		assertEquals("PlmShape", a.get("Plm_Shape").getType().getName());
		// multi-valued: List; dimension: its magnitude; binary: dropped
		assertEquals("List", a.get("Plm_Tags").getType().getName());
		assertEquals("LENGTH", a.get("Plm_Len").getType().getName());
		assertEquals(2.5, a.get("Plm_Len").getDefaultValue(_ctx).realValue(), 1e-12);
		assertFalse(a.containsKey("Plm_Data"));
		// protection 4 keeps the attribute read-only, 1 does not
		assertTrue(a.get("Plm_Locked").isReadOnly());
		assertFalse(a.get("Plm_Count").isReadOnly());
		// a volatile gets the accessor named by ServerAccessor
		assertTrue(((KweAttributeWithAccessor) a.get("Plm_Up")).getAttributeAccess() instanceof KweFeatureType.KweFeatureType_Owner);
		// a class outside PLMEntity/PLMInstance keeps only IPML. properties, without the prefix
		assertEquals("Part", ((KweType) t).findPropertyByName(_ctx, "PlmKind").asString());
		assertNull(((KweType) t).findPropertyByName(_ctx, "PlmPlain"));
	}

	@Test
	void eklProgramReadsAndSetsAttributesOfANewObject() throws Exception
	{
		IKweType t = dico().findType(_ctx, "PlmPart");
		// KweNew_InstanciationMethod names the host's delegate (the stand-in knowledge_instantiation.InMemoryPLMNew)
		IKweInstance inst = t.createNewObject(_ctx, null, "p1", null);
		assertEquals(t, inst.getType());
		// The program reads before it writes: r = 5 + 1 = 6 from the default Plm_Count, and c
		// takes the default Green; the two assignments then show on inst.
		KweExpression e = KweDictionary.createVolatileExpression(_ctx,
			"#Prog PlmP(p : #In PlmPart, r : #Out Integer, c : #Out String) : VoidType {\n r = p.Plm_Count + 1\n c = p.Plm_Color\n p.Plm_Label = \"abc\"\n p.Plm_Count = 9\n}");
		// Arguments are positional: the instance wrapped as a KweFeatureType for p, then Integer
		// and String holders that the #Out parameters r and c write into.
		IKweValue[] args = { new KweFeatureType(_ctx, t, inst), KweInterfacesServices.getKweValueFactory().createInteger(_ctx, 0),
			KweInterfacesServices.getKweValueFactory().createString(_ctx, "") };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertEquals(6, args[1].intValue());
		assertEquals("Green", args[2].asString());
		assertEquals("abc", inst.getValue(_ctx, "Plm_Label").asString());
		assertEquals(9, inst.getValue(_ctx, "Plm_Count").intValue());
	}

	@Test
	void relationClassesAndInterfacesGetTheirFathers()
	{
		assertEquals("RelationType", dico().findType(_ctx, "PlmLink").getFatherType().getName());
		assertEquals("DatabaseObjectType", dico().findType(_ctx, "BusinessType").getFatherType().getName());
		// an OOTB interface: father from its scope (MQL print interface + dictionary types)
		IKweType ext = dico().findType(_ctx, "PlmExt");
		assertTrue(((KweTypeBase) ext).isExtension());
		assertEquals("PlmPart", ext.getFatherType().getName());
		assertEquals("Yes", ((KweType) ext).findPropertyByName(_ctx, "PlmItfProp").asString());
		assertTrue(ext.getAttributes(false).containsKey("Plm_Note"));
		// two classes in scope: their nearest common ancestor
		assertEquals("PlmBase", dico().findType(_ctx, "PlmExtBoth").getFatherType().getName());
		// a class and a relation class in scope: their common ancestor
		assertEquals("DatabaseObjectType", dico().findType(_ctx, "PlmExtRel").getFatherType().getName());
		// a customer interface: no scope computation
		assertEquals("DatabaseObjectType", dico().findType(_ctx, "PlmExtCusto").getFatherType().getName());
		// An unknown name yields null rather than an exception.
		assertNull(dico().findType(_ctx, "PlmUnknown"));
	}

	@Test
	void publicTypenamesComeFromDictionaryAndPackages()
	{
		List<String> all = KweInterfacesServices.getPublicTypenamesForExpert(_ctx);
		// The relation class appears only under its prefixed name, so the bare PlmLink must be
		// absent.
		assertTrue(all.containsAll(List.of("Integer", "PlmBase", "PlmPart", "PlmExt", "Relation.PlmLink")), all.toString());
		assertFalse(all.contains("PlmLink"));
		assertFalse(all.contains("PlmDocOut"));
		// The INFRAStoreSelection list holds Document and its subtypes from regular packages,
		// without PlmPart or built-in types such as Integer.
		List<String> store = KweInterfacesServices.getPublicTypenamesForManageBusinessRules(_ctx, "INFRAStoreSelection");
		assertTrue(store.containsAll(List.of("Document", "PlmDoc")), store.toString());
		assertFalse(store.contains("PlmDocOut") || store.contains("PlmPart") || store.contains("Integer"), store.toString());
	}

	@Test
	void privateTypesComeWithTheirNearestPublicAncestor()
	{
		// The [name, father] pairs are kept only for names starting with Plm, so private types
		// outside this model cannot change the compared map.
		Map<String, String> priv = KweDictionary.getPrivateTypesAndDerivedForExpert(_ctx).stream()
			.filter(p -> p[0].startsWith("Plm")).collect(Collectors.toMap(p -> p[0], p -> p[1]));
		assertEquals(Map.of("PlmPriv", "PlmPart", "PlmPriv2", "PlmPriv", "PlmMixedPriv", "PlmPart", "PlmRoot", "DatabaseObjectType"), priv);
	}
}
