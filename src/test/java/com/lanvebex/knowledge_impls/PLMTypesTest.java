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
		fillModel();
	}

	/** Package J4Pkg: J4Base <- J4Part, J4Tool; relation class J4Link; interfaces J4Ext, J4ExtBoth, J4ExtCusto. */
	private static void fillModel()
	{
		InMemoryDictionary d = InMemoryDictionary.get();
		d.addPackage("J4Pkg", InMemoryDictionary.REGULAR);
		d.addPackage("J4Hidden", "other");
		if (d.getClass(null, "Document") == null)
			d.addClass("Document", null, null);
		d.addClass("J4Doc", "Document", "J4Pkg");
		d.addClass("J4DocOut", "Document", "J4Hidden");
		d.addClass("J4Base", null, "J4Pkg").addAttribute(new Attribute("J4_Label", "String").setDefault("none"));
		d.addClass("J4Tool", "J4Base", "J4Pkg");
		d.addClass("J4Part", "J4Base", "J4Pkg")
			.setProperty("IPML.J4Kind", "Part")
			.setProperty("J4Plain", "x")
			.setProperty("IPML.KweNew_InstanciationMethod", "InMemoryPLMNew")
			.addAttribute(new Attribute("J4_Count", "Integer").setDefault("5"))
			.addAttribute(new Attribute("J4_Zero", "Integer").setDefault("0"))
			.addAttribute(new Attribute("J4_Flag", "Boolean"))
			.addAttribute(new Attribute("J4_Color", "String").setEnum("J4Color", "Red", "Green").setDefault("Green")
				.setProperty("RangeAsEnumAuthorizedValues", "Red;Green"))
			.addAttribute(new Attribute("J4_Shape", "Enumeration").setEnum(null, "Box", "Ball").setProperty("RangeAsEnumName", "J4Pkg.J4Shape"))
			.addAttribute(new Attribute("J4_Tags", "String").setMultiValuated(true).setDefault(""))
			.addAttribute(new Attribute("J4_Len", "Double").setDimension("LENGTH").setDefault("2.5"))
			.addAttribute(new Attribute("J4_Data", "Binary"))
			.addAttribute(new Attribute("J4_Locked", "String").setDefault("").setProtection(4))
			.addVolatile(new Volatile("J4_Up", "Feature").setProperty("ServerAccessor", KweFeatureType.KweFeatureType_Owner.class.getName()));
		d.addRelationClass("J4Link", null, "J4Pkg");
		d.addInterface("J4Ext", null, "J4Pkg").setScope(List.of("J4Part"), List.<String>of())
			.<InterfaceEntity>setFlags(true, false, false, false).<InterfaceEntity>setProperty("J4ItfProp", "Yes")
			.addAttribute(new Attribute("J4_Note", "String").setDefault("n"));
		d.addInterface("J4ExtBoth", null, "J4Pkg").setScope(List.of("J4Part", "J4Tool"), List.<String>of())
			.setFlags(true, false, false, false);
		d.addInterface("J4ExtRel", null, "J4Pkg").setScope(List.of("J4Part"), List.of("J4Link"))
			.setFlags(true, false, false, false);
		d.addInterface("J4ExtCusto", null, "J4Pkg").setScope(List.of("J4Part"), List.<String>of());
		// The MQL side of the same model: the dictionary's classes are the server's public types;
		// the private types and the interfaces are the server's own.
		ServerState s = ServerState.get();
		s.addType("J4Priv", "J4Part", "J4Pkg");
		s.addType("J4Priv2", "J4Priv", "J4Pkg").setProperty("CustomerExposition", "None");
		s.addType("J4Mixed", "J4Part", "J4Pkg");
		s.addType("J4MixedPub", "J4Mixed", "J4Pkg").setProperty("CustomerExposition", "Programmer");
		s.addType("J4MixedPriv", "J4Mixed", "J4Pkg");
		s.addType("J4Root", "", "J4Pkg");
		s.addType("J4NoPkg", "J4Part", "");
		s.getAdmin("relationship", "J4Link").setProperty("OptionalRelationPrefix", "Relation");
		s.addInterface("J4Ext", List.of("J4Part"), List.of());
		s.addInterface("J4ExtBoth", List.of("J4Part", "J4Tool"), List.of());
		s.addInterface("J4ExtRel", List.of("J4Part"), List.of("J4Link"));
	}

	private static IKweDictionary dico()
	{
		return KweInterfacesServices.getKweDictionary();
	}

	@Test
	void plmClassIsFoundAsTypeWithItsAttributes() throws Exception
	{
		IKweType t = dico().findType(_ctx, "J4Part");
		assertTrue(t instanceof KweTypeForPLMNew);
		assertEquals("J4Base", t.getFatherType().getName());
		assertEquals("BusinessType", t.getFatherType().getFatherType().getName());
		Map<String, IKweAttribute> attrs = t.getAttributes(true);
		assertEquals("Integer", attrs.get("J4_Count").getType().getName());
		assertEquals(5, attrs.get("J4_Count").getDefaultValue(_ctx).intValue());
		assertEquals("none", attrs.get("J4_Label").getDefaultValue(_ctx).asString());
	}

	@Test
	void attributeKindsAndPropertiesComeFromTheDictionary() throws Exception
	{
		IKweType t = dico().findType(_ctx, "J4Part");
		Map<String, IKweAttribute> a = t.getAttributes(false);
		// a default equal to the type's own is dropped; no default gives the EKL null
		assertEquals(KweAttributePLM.class, a.get("J4_Zero").getClass());
		assertEquals(0, a.get("J4_Zero").getDefaultValue(_ctx).intValue());
		assertTrue(a.get("J4_Count") instanceof KweAttributePLMExplicitDefaultValue);
		assertFalse(a.get("J4_Flag").hasDefaultValue(_ctx));
		assertEquals("Boolean", a.get("J4_Flag").getType().getName());
		// authorized values: a derived enumeration type named after the enum
		IKweType color = a.get("J4_Color").getType();
		assertEquals("J4Color", color.getName());
		assertEquals(List.of("Red", "Green"), ((IKweEnumType) color).getValues());
		assertEquals("Green", a.get("J4_Color").getDefaultValue(_ctx).asString());
		assertEquals(color, dico().findType(_ctx, "J4Color"));
		// without an enum name, RangeAsEnumName after its first dot names it
		assertEquals("J4Shape", a.get("J4_Shape").getType().getName());
		// multi-valued: List; dimension: its magnitude; binary: dropped
		assertEquals("List", a.get("J4_Tags").getType().getName());
		assertEquals("LENGTH", a.get("J4_Len").getType().getName());
		assertEquals(2.5, a.get("J4_Len").getDefaultValue(_ctx).realValue(), 1e-12);
		assertFalse(a.containsKey("J4_Data"));
		// protection 4 keeps the attribute read-only, 1 does not
		assertTrue(a.get("J4_Locked").isReadOnly());
		assertFalse(a.get("J4_Count").isReadOnly());
		// a volatile gets the accessor named by ServerAccessor
		assertTrue(((KweAttributeWithAccessor) a.get("J4_Up")).getAttributeAccess() instanceof KweFeatureType.KweFeatureType_Owner);
		// a class outside PLMEntity/PLMInstance keeps only IPML. properties, without the prefix
		assertEquals("Part", ((KweType) t).findPropertyByName(_ctx, "J4Kind").asString());
		assertNull(((KweType) t).findPropertyByName(_ctx, "J4Plain"));
	}

	@Test
	void eklProgramReadsAndSetsAttributesOfANewObject() throws Exception
	{
		IKweType t = dico().findType(_ctx, "J4Part");
		// KweNew_InstanciationMethod names the host's delegate (the stand-in knowledge_instantiation.InMemoryPLMNew)
		IKweInstance inst = t.createNewObject(_ctx, null, "p1", null);
		assertEquals(t, inst.getType());
		KweExpression e = KweDictionary.createVolatileExpression(_ctx,
			"#Prog J4P(p : #In J4Part, r : #Out Integer, c : #Out String) : VoidType {\n r = p.J4_Count + 1\n c = p.J4_Color\n p.J4_Label = \"abc\"\n p.J4_Count = 9\n}");
		IKweValue[] args = { new KweFeatureType(_ctx, t, inst), KweInterfacesServices.getKweValueFactory().createInteger(_ctx, 0),
			KweInterfacesServices.getKweValueFactory().createString(_ctx, "") };
		assertTrue(e.canBeEvaluated(_ctx));
		e.evaluate(_ctx, args);
		assertEquals(6, args[1].intValue());
		assertEquals("Green", args[2].asString());
		assertEquals("abc", inst.getValue(_ctx, "J4_Label").asString());
		assertEquals(9, inst.getValue(_ctx, "J4_Count").intValue());
	}

	@Test
	void relationClassesAndInterfacesGetTheirFathers()
	{
		assertEquals("RelationType", dico().findType(_ctx, "J4Link").getFatherType().getName());
		assertEquals("DatabaseObjectType", dico().findType(_ctx, "BusinessType").getFatherType().getName());
		// an OOTB interface: father from its scope (MQL print interface + dictionary types)
		IKweType ext = dico().findType(_ctx, "J4Ext");
		assertTrue(((KweTypeBase) ext).isExtension());
		assertEquals("J4Part", ext.getFatherType().getName());
		assertEquals("Yes", ((KweType) ext).findPropertyByName(_ctx, "J4ItfProp").asString());
		assertTrue(ext.getAttributes(false).containsKey("J4_Note"));
		// two classes in scope: their nearest common ancestor
		assertEquals("J4Base", dico().findType(_ctx, "J4ExtBoth").getFatherType().getName());
		// a class and a relation class in scope: their common ancestor
		assertEquals("DatabaseObjectType", dico().findType(_ctx, "J4ExtRel").getFatherType().getName());
		// a customer interface: no scope computation
		assertEquals("DatabaseObjectType", dico().findType(_ctx, "J4ExtCusto").getFatherType().getName());
		assertNull(dico().findType(_ctx, "J4Unknown"));
	}

	@Test
	void publicTypenamesComeFromDictionaryAndPackages()
	{
		List<String> all = KweInterfacesServices.getPublicTypenamesForExpert(_ctx);
		assertTrue(all.containsAll(List.of("Integer", "J4Base", "J4Part", "J4Ext", "Relation.J4Link")), all.toString());
		assertFalse(all.contains("J4Link"));
		assertFalse(all.contains("J4DocOut"));
		List<String> store = KweInterfacesServices.getPublicTypenamesForManageBusinessRules(_ctx, "INFRAStoreSelection");
		assertTrue(store.containsAll(List.of("Document", "J4Doc")), store.toString());
		assertFalse(store.contains("J4DocOut") || store.contains("J4Part") || store.contains("Integer"), store.toString());
	}

	@Test
	void privateTypesComeWithTheirNearestPublicAncestor()
	{
		Map<String, String> priv = KweDictionary.getPrivateTypesAndDerivedForExpert(_ctx).stream()
			.filter(p -> p[0].startsWith("J4")).collect(Collectors.toMap(p -> p[0], p -> p[1]));
		assertEquals(Map.of("J4Priv", "J4Part", "J4Priv2", "J4Priv", "J4MixedPriv", "J4Part", "J4Root", "DatabaseObjectType"), priv);
	}
}
