/*
 * Runs the business-rule services end to end. Fact types are defined on the fly, facts and opening
 * contexts are built, and openings are run through the rule, computation, consolidation and
 * validation services. The tests check the return codes and the values the scripts write back.
 * type asks the dictionary for a type through a builder, fact makes a volatile instance with a
 * V_Name, and context builds the opening parameters with an optional Mode. Codes seen here: 0 for
 * a run, -1 for a script error, -2 when no script applies, -4 for an empty opening id and -5 when
 * hasOpening finds nothing.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;
import matrix.db.ServerState;

/**
 * Business rules as the host runs them. The knowledge directory is the classpath directory
 * resources/knowledge (src/test/resources/resources/knowledge), which KweBRServices.getKnowledgePath
 * finds by itself, whatever test touches it first: its scripts/ hold the BRTest* CATRule files and
 * BRTest.CATRuleExit, its AppResourceSetDescriptions/QUCBusinessLogicResources.xml the BRTest*
 * openings.
 */
class KweBRServicesTest extends KweTryTest
{

	/**
	 * When the builder is used, it makes a child of father with a single String attribute, V_Name.
	 * The tests call this again and again with the same names and expect the same hierarchy each
	 * time.
	 */
	private IKweType type(String name, String father)
	{
		IKweDictionary d = KweInterfacesServices.getKweDictionary();
		return ((KweDictionary)d).findTypeWithBuilder(_ctx, name, c -> new KweType(name, d.findType(c, father),
			new IKweAttribute[] { new KweAttribute("V_Name", d.findType(c, "String")) }));
	}

	private IKweInstance fact(String typeName, String father, String name)
	{
		IKweInstance i = new KweInstanceVolatile(_ctx, type(typeName, father), true, false);
		i.setValue(_ctx, "V_Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, name));
		return i;
	}

	private IKweInstance context(IKweBRServices br, String opening, String mode)
	{
		// The security context is built from the role, then Company, then Standard, and reads back
		// as Designer.Company.Standard.
		IKweInstance parms = br.generateContext(_ctx, "Alice", opening, "uid", "Designer", "Standard", "Company");
		// A null mode leaves Mode unset. An empty mode sets it to "", which matches no "special"
		// condition.
		if (mode != null)
			parms.setValue(_ctx, "Mode", KweInterfacesServices.getKweValueFactory().createString(_ctx, mode));
		return parms;
	}

	private static String name(IKweInstance i)
	{
		return i.getValue(null, "V_Name").asString();
	}

	@Test
	void factOfAPLMType()
	{
		// The PLM class is added only when the in-memory dictionary lacks it, so running the test
		// again does not add it twice; V_Name defaults to "initial".
		InMemoryDictionary d = InMemoryDictionary.get();
		d.addPackage("BRTestPkg", InMemoryDictionary.REGULAR);
		if (d.getClass(null, "BRTestPLMPart") == null)
			d.addClass("BRTestPLMPart", null, "BRTestPkg").addAttribute(new InMemoryDictionary.Attribute("V_Name", "String").setDefault("initial"));
		IKweType t = KweInterfacesServices.getKweDictionary().findType(_ctx, "BRTestPLMPart");
		IKweInstance part = new KweInstanceVolatile(_ctx, t, true, false);
		IKweBRServices br = KweInterfacesServices.getBRServices();
		// 0 from hasOpening means a script exists for this opening on the PLM type; running it
		// then renames the part.
		assertEquals(0, br.hasOpening(_ctx, "BRTestExecute", t, null));
		assertEquals(0, br.executeRuleService(_ctx, "BRTestExecute", part, context(br, "BRTestExecute", "")));
		assertEquals("renamed", name(part));
	}

	@Test
	void conditionsAndRedirectionByType()
	{
		IKweBRServices br = KweInterfacesServices.getBRServices();
		IKweInstance base = fact("BRTestPart", "VolatileInstance", "initial");
		assertEquals(0, br.executeRuleService(_ctx, "BRTestExecute", base, context(br, "BRTestExecute", "")));
		assertEquals("renamed", name(base));
		// the subtype's script holds only for Mode == "special"; otherwise the father's script runs
		IKweInstance sub = fact("BRTestSubPart", "BRTestPart", "initial");
		// With Mode "special" the subtype's own script sets the name to "special"; with "plain"
		// its condition fails and the script of BRTestPart renames it.
		assertEquals(0, br.executeRuleService(_ctx, "BRTestExecute", sub, context(br, "BRTestExecute", "special")));
		assertEquals("special", name(sub));
		assertEquals(0, br.executeRuleService(_ctx, "BRTestExecute", sub, context(br, "BRTestExecute", "plain")));
		assertEquals("renamed", name(sub));
		// a type with no script for the opening, and an opening with no script at all
		IKweInstance other = fact("BRTestOther", "VolatileInstance", "initial");
		// BRTestOther has no script for either opening, so both services return -2 and the name
		// stays "initial".
		assertEquals(-2, br.executeRuleService(_ctx, "BRTestExecute", other, context(br, "BRTestExecute", "special")));
		assertEquals(-2, br.executeComputationService(_ctx, "BRTestValidate", other, context(br, "BRTestValidate", null)));
		assertEquals("initial", name(other));
		// a fact supporting BRTestPart besides its own type: only the privileged axis reaches its script
		IKweType part = type("BRTestPart", "VolatileInstance");
		// The main type of multi is BRTestOther, and it also supports BRTestPart. The plain rule
		// service looks only at BRTestOther and returns -2; naming BRTestPart as the privileged
		// axis reaches the rename script.
		IKweInstance multi = new KweInstanceVolatile(_ctx, type("BRTestOther", "VolatileInstance"), new IKweType[] { part }, true, false);
		assertEquals(-2, br.executeRuleService(_ctx, "BRTestExecute", multi, context(br, "BRTestExecute", "plain")));
		assertEquals(0, br.executeRuleServiceOnPrivilegedAxis(_ctx, "BRTestExecute", part, multi, context(br, "BRTestExecute", "plain")));
		assertEquals("renamed", name(multi));
		// The computation service on the BRTestPart axis still picks the subtype script for sub,
		// because Mode is "special".
		assertEquals(0, br.executeComputationServiceOnPrivilegedAxis(_ctx, "BRTestExecute", part, sub, context(br, "BRTestExecute", "special")));
		assertEquals("special", name(sub));
		// a script bound to a solution runs in a project of that solution (the server's), not in another
		ServerState.get().addProject("BRTestProject", "BRTestSolution");
		Context inSolution = new Context("Alice", "ctx::Designer.Company.BRTestProject", "vplm", null);
		assertEquals(List.of(0, -2), Stream.of(inSolution, _ctx)
			.map(c -> KweInterfacesServices.getBRServicesWithCacheForCtx(c).executeRuleService(c, "BRTestExecute", fact("BRTestSolPart", "VolatileInstance", "initial"), context(br, "BRTestExecute", "plain"))).toList());
	}

	@Test
	void consolidationRunsTheScriptsOfTheTypeAndItsSubtypes()
	{
		IKweBRServices br = KweInterfacesServices.getBRServices();
		IKweInstance part = fact("BRTestPart", "VolatileInstance", "initial");
		// Registers the subtype before consolidation so that its script is counted even when this
		// test runs first.
		type("BRTestSubPart", "BRTestPart");
		List<String> modes = new ArrayList<>();
		IKweBRServices.IAccumulator acc = p -> modes.add(p.getValue(_ctx, "Mode").asString());
		// With "special" the accumulator is called twice, once for the type's script and once for
		// the subtype's, and both calls see the same Mode. With "plain" only the base script
		// holds, so it is called once.
		assertEquals(0, br.executeConsolidationService(_ctx, "BRTestExecute", part, context(br, "BRTestExecute", "special"), acc));
		assertEquals(List.of("special", "special"), modes);
		modes.clear();
		assertEquals(0, br.executeConsolidationService(_ctx, "BRTestExecute", part, context(br, "BRTestExecute", "plain"), acc));
		assertEquals(List.of("plain"), modes);
		assertEquals("renamed", name(part));
	}

	@Test
	void consolidationRunsTheDirectScriptAndTheRedirections()
	{
		IKweBRServices br = KweInterfacesServices.getBRServices();
		IKweInstance part = fact("BRTestPart", "VolatileInstance", "initial");
		List<String> names = new ArrayList<>();
		// The accumulator reads the part's name after each script: "renamed" after the direct
		// BRTestRename script, then "special" after the redirection, in that order.
		assertEquals(0, br.executeConsolidationService(_ctx, "BRTestRename", part, context(br, "BRTestRename", null), p -> names.add(name(part))));
		assertEquals(List.of("renamed", "special"), names);
	}

	@Test
	void validationReportsMessageAndSeverity()
	{
		IKweBRServices br = KweInterfacesServices.getBRServicesWithCache();
		IKweInstance good = fact("BRTestPart", "VolatileInstance", "good");
		IKweInstance parms = context(br, "BRTestValidate", null);
		// 1 means the fact passed and Message stays empty; 2 means it failed, with Message and
		// Severity written by the script and Severity reading back as the text "2".
		assertEquals(1, br.executeValidationService(_ctx, "BRTestValidate", good, parms));
		assertEquals("", parms.getValue(_ctx, "Message").asString());
		IKweInstance bad = fact("BRTestPart", "VolatileInstance", "bad");
		parms = context(br, "BRTestValidate", null);
		assertEquals(2, br.executeValidationService(_ctx, "BRTestValidate", bad, parms));
		assertEquals("bad name", parms.getValue(_ctx, "Message").asString());
		assertEquals("2", parms.getValue(_ctx, "Severity").asString());
	}

	@Test
	void ruleWithSyntaxErrorReportsItsLine() throws InterruptedException
	{
		IKweBRServices br = KweInterfacesServices.getBRServicesWithoutCache();
		IKweInstance part = fact("BRTestPart", "VolatileInstance", "initial");
		assertEquals(-1, br.executeRuleService(_ctx, "BRTestError", part, context(br, "BRTestError", null)));
		// The last error is read through getBRServices, not through the object that ran the rule,
		// and it still holds the BRTestError failure.
		KweBRServicesAdapter.KweBRErrorImpl err = (KweBRServicesAdapter.KweBRErrorImpl)KweInterfacesServices.getBRServices().getLastErrorMessage();
		assertEquals("BRTestError", err.getOpeningId());
		assertEquals(1, err.getErrors().size());
		assertEquals(2, ((KweBRServicesAdapter.KweBRErrorImpl.KweBRSimpleError)err.getErrors().get(0)).line());
		assertEquals("initial", name(part));
		// compileExpression only parses: the error is recorded, nothing runs
		IKweBRServicesInternal bri = (IKweBRServicesInternal)KweInterfacesServices.getBRServices();
		bri.compileExpressionWithClean(_ctx, KweDictionary.createVolatileExpression(_ctx, "#Prog P(r : #Out Real) : VoidType {\n r = (1 +\n}"));
		assertEquals(1, bri.getLastErrorMessage().getErrors().size());
		// another thread's run keeps its errors apart
		Thread other = new Thread(() -> bri.compileExpressionWithClean(_ctx, KweDictionary.createVolatileExpression(_ctx, "#Prog P(r : #Out Real) : VoidType {\n r = 1\n}")));
		other.start();
		other.join();
		assertEquals(1, bri.getLastErrorMessage().getErrors().size());
		bri.compileExpressionWithClean(_ctx, KweDictionary.createVolatileExpression(_ctx, "#Prog P(r : #Out Real) : VoidType {\n r = 1\n}"));
		assertEquals(0, bri.getLastErrorMessage().getErrors().size());
	}

	@Test
	void hasOpeningWithTypeAndWithInstance()
	{
		IKweBRServices br = KweInterfacesServices.getBRServicesWithCacheForCtx(_ctx);
		// With a type, the result is 0 when a script exists, -5 for a type without a script or for
		// an unknown opening, and -4 for an empty opening id.
		assertEquals(0, br.hasOpening(_ctx, "BRTestExecute", type("BRTestPart", "VolatileInstance"), null));
		assertEquals(-5, br.hasOpening(_ctx, "BRTestExecute", type("BRTestOther", "VolatileInstance"), null));
		assertEquals(-5, br.hasOpening(_ctx, "BRTestNoSuchOpening", type("BRTestPart", "VolatileInstance"), null));
		assertEquals(-4, br.hasOpening(_ctx, "", type("BRTestPart", "VolatileInstance"), null));
		// without a type only the untyped scripts count, with their conditions on the instance
		assertEquals(0, br.hasOpening(_ctx, "BRTestExecute", context(br, "BRTestExecute", "special")));
		assertEquals(-5, br.hasOpening(_ctx, "BRTestExecute", context(br, "BRTestExecute", "plain")));
	}

	@Test
	void openingSetsAndPerContextCache()
	{
		IKweBRServices br = KweInterfacesServices.getBRServicesWithCacheForCtx(_ctx);
		// The same Context gives the same cached object, another Context gives another object, and
		// any non-Context argument gives null.
		assertSame(br, KweInterfacesServices.getBRServicesWithCacheForCtx(_ctx));
		assertNotSame(br, KweInterfacesServices.getBRServicesWithCacheForCtx(new Context("Alice", "ctx::Designer.Company.Standard", "vplm", null)));
		assertNull(KweInterfacesServices.getBRServicesWithCacheForCtx("not a context"));
		List<IKweOpeningSet> sets = ((IKweSetupDataXMLParser)br).getOpeningSets(_ctx);
		IKweOpeningSet set = sets.stream().filter(s -> s.getId().equals("QUCBusinessLogicResources")).findAny().orElseThrow();
		KweBRServices.KweOpeningSet.KweBROpening op = (KweBRServices.KweOpeningSet.KweBROpening)set.getOpenings().stream().filter(o -> o.getId().equals("BRTestValidate")).findAny().orElseThrow();
		// BRTestValidate has execution type 1, and its parameters are listed in order: FactType,
		// then Mode.
		assertEquals(1, op.getExecutionType());
		assertEquals(List.of("FactType", "Mode"), op.getParameters().stream().map(p -> ((KweBRServices.KweOpeningSet.KweOpening.KweBROpeningParameter)p).getName()).collect(Collectors.toList()));
		assertTrue(sets.stream().anyMatch(s -> s.getId().equals("CATPLMBusinessLogic")));
		// The unfiltered opening sets have the same count as the filtered ones, so no set is
		// filtered out here.
		assertEquals(sets.size(), ((IKweSetupDataXMLParserInternal)br).getUnfilteredBusinessRuleOpeningSets(_ctx).size());
		// the rule context of an opening carries its parameters
		IKweInstance parms = context(br, "BRTestExecute", "special");
		assertEquals("special", parms.getValue(_ctx, "Mode").asString());
		assertEquals("Designer.Company.Standard", parms.getValue(_ctx, "SecurityContext").asString());
	}

	@Test
	void bundleAndGraphOfTheRules()
	{
		KweBRServices brs = (KweBRServices)KweInterfacesServices.getBRServicesWithoutCache();
		KweBRServicesAdapter.BusinessRulesRoot root = new KweBRServicesAdapter.BusinessRulesRoot();
		// A null filter fills the root with the openings. The bundle then shows BRTestExecute
		// redirecting BRTestSubPart to BRTestSpecial under the single condition Mode = "special".
		brs.fillWithOpenings(_ctx, root, null);
		KweBRServicesAdapter.BusinessRulesRoot.Bundle bundle = root.getBundle(_ctx);
		KweBRServicesAdapter.BusinessRulesRoot.Opening exec = bundle.openings().stream().filter(o -> o.opening().equals("BRTestExecute")).findAny().orElseThrow();
		KweBRServicesAdapter.BusinessRulesRoot.Redirection sub = exec.redirections().stream().filter(r -> r.typename().equals("BRTestSubPart")).findAny().orElseThrow();
		KweBRServicesAdapter.BusinessRulesRoot.ConditionedScript cs = sub.conditionedScripts().get(0);
		assertEquals("BRTestSpecial", cs.script().scriptname());
		assertEquals("Mode", cs.conditions().get(0).get(0).name());
		assertEquals("special", cs.conditions().get(0).get(0).value());
		// In the graph the script is a resource named "script_catrule_" followed by the script
		// name.
		assertNotNull(root.getAsGraph(_ctx).getResource("script_catrule_BRTestSpecial"));
	}
}
