/*
 * Builds customisations with ExportBuilder, packs them into a ZIP with exportToBytes and imports
 * and deploys them through the engine's Deploy, then runs the deployed rules through the execution
 * manager or a DeployRuntime. getDocumentFromZip is checked on its own against hand-made ZIPs, and
 * the tests confirm that a refused ZIP deploys nothing. Deploy and undeploy results are read back
 * from ServerState with MQL print commands through mql(), so each test starts from a reset server
 * with a few known types and triggers. Further tests cover a rule with a syntax error, which must
 * fail the deploy and report its line, and runInPushedCtx, which must restore the user when the
 * work fails.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.iPLMDictionaryPublicItf.InMemoryDictionary;
import com.lanvebex.knowledge_itfs.IKweExecutionManager;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.plmfactory.InMemoryPLMKweFactory;

import matrix.db.ServerState;

/**
 * A customisation exported to a ZIP, imported and deployed on the stand-in server, run, undeployed.
 * Each test deploys at its own timestamp: the deployed runtime is cached by timestamp.
 */
class KweExportImportTest extends KweTryTest
{

	@BeforeEach
	void open()
	{
		// The reset comes first so that the triggers and program properties left by an earlier
		// test's deploy cannot show up in the trigger lists that this test reads back.
		ServerState.reset();
		// ExiSubPart is declared under ExiPart and already has a delete check through
		// emxTriggerManager. A later test checks that deploying adds its input to that check and
		// that undeploying removes it, leaving OtherDeleteCheck in place.
		ServerState.get().addType("ExiSubPart", "ExiPart", "ExiPkg").addTrigger("delete", "check", "emxTriggerManager", "OtherDeleteCheck");
		// ExiOther holds a trigger of another program, and this trigger must survive undeploy
		// unchanged.
		ServerState.get().addType("ExiOther", "", "ExiPkg").addTrigger("modify", "precommit", "OtherProgram", "x");
		ServerState.get().addRelationship("ExiLink", "");
		// ExiPart is also declared in the dictionary, so the Kwe dictionary can resolve it when a
		// test creates an ExiPart instance.
		InMemoryDictionary.get().addPackage("ExiPkg", InMemoryDictionary.REGULAR);
		InMemoryDictionary.get().addClass("ExiPart", null, "ExiPkg");
	}

	/** A customisation with one rule per body, each for ExiPart under its opening, at time ts. */
	private KweExportImport.ExportBuilder custo(long ts, String... openingNameBody) throws Exception
	{
		// The builder is tied to the test context; exportToBytes or importAndDeploy later consume
		// everything that set() and check() add to it.
		KweExportImport.ExportBuilder eb = new KweExportImport.ExportBuilder(_ctx);
		KweExportImport.ExportBuilder.RSet set = eb.set("PrecommitTriggerOpenings", "Set", "ExiSet", "", new Date(ts));
		// The varargs come in triples of opening, rule name and EKL body. A length that is not a
		// multiple of three makes the index i + 1 or i + 2 run past the end of the array.
		for (int i = 0; i < openingNameBody.length; i += 3) {
			KweExportImport.ExportBuilder.Rule r = eb.check(openingNameBody[i], openingNameBody[i + 1], openingNameBody[i + 1], "", new Date(ts), "ExiPart", openingNameBody[i + 2]);
			// Each opening is redirected, for ExiPart, to the uuid of the rule just built, at the
			// same ts. For example, custo(91003, "create", "ExiOnCreate", ..., "delete",
			// "ExiOnDelete", ...) gives two rules and two redirected openings in one set.
			set.op(openingNameBody[i]).redir(Optional.of("ExiPart"), Optional.of(r.uuid), ts);
		}
		return eb;
	}

	private static KweExportImport.Engine.Deploy deploy()
	{
		// Uses the engine for getDeploy(). The business-logic test builds its own engine from
		// getDeployForBL instead.
		return KweExportImport.getEngine(KweExportImport.getDeploy()).getDeploy();
	}

	private String mql(String cmd, String... args) throws Exception
	{
		// Runs the command against ServerState under the test context, with $1, $2 and so on
		// filled from args. Tests compare the returned text, which is "" when nothing is selected.
		return ServerState.get().execute(_ctx, cmd, args);
	}

	@Test
	void exportedRuleDeploysAndRunsThroughTheExecutionManager() throws Exception
	{
		byte[] zip = KweExportImport.exportToBytes(_ctx, custo(91001, "create", "ExiCreateCheck", "Validation = false"));
		// importAndDeployInProd returns an Either; right() holds the Try of the pair (deployed?,
		// timestamp). x1 is true because nothing was deployed before, and x2 echoes the set's
		// timestamp, 91001.
		KweUtils.Try<KweUtils.Tuple.Pair<Boolean, Long>> res = deploy().importAndDeployInProd(_ctx, zip).right().get();
		assertTrue(res.get().x1);
		assertEquals(91001L, res.get().x2.longValue());

		KweExecutionManager em = (KweExecutionManager) KweInterfacesServices.getExecutionManager();
		// The parameter takes the same "$Blob/[type][rule]" form that deploy writes into the
		// EKLProgramJPO trigger input.
		IKweExecutionManager.IKweScript s = em.getScriptFromParameter("create", "$Blob/[ExiPart][ExiCreateCheck]");
		IKweInstance part = KweInterfacesServices.getKweDictionary().findType(_ctx, "ExiPart").createNonNullValue(_ctx, null).instanceValue();
		// The rule sets Validation to false, and the result code expected from execute is 1.
		assertEquals(1, em.execute(_ctx, List.of(part), List.of(), s, new HashMap<>(), null).hr());
	}

	@Test
	void businessLogicRunsThroughTheRuntimeWhenItsConditionHolds() throws Exception
	{
		KweExportImport.ExportBuilder eb = new KweExportImport.ExportBuilder(_ctx);
		KweExportImport.ExportBuilder.Rule r = eb.rule("ExiBLOpening", "R", "ExiBLRule", "", new Date(91005), "ExiPart", "ThisObject.Name = \"bl \" + Parameters.Name");
		// cond("Name", "go") guards the redirection, so the rule runs only when the rule context's
		// Name equals "go".
		eb.set("PrecommitTriggerOpenings", "Set", "ExiBLSet", "", new Date(91005)).op("ExiBLOpening")
			.redir(Optional.of("ExiPart"), Optional.of(r.uuid), 91005).cond("Name", "go");
		// A separate deploy built by getDeployForBL("ExiBL") keeps this business-logic deployment
		// apart from the production one that the other tests use.
		KweExportImport.Engine.Deploy d = KweExportImport.getEngine(KweExportImport.getDeployForBL("ExiBL")).getDeploy();
		assertTrue(d.importAndDeploy(_ctx, eb).get().x1);

		IKweInstance part = new InMemoryPLMKweFactory().createReference(_ctx, "ExiPart");
		IKweInstance rc = KweInterfacesServices.getKweDictionary().findType(_ctx, "RuleContext").createNonNullValue(_ctx, null).instanceValue();
		// The runtime is read back from the deploy's persistency, so it sees exactly what
		// importAndDeploy just stored.
		KweExportImport.Engine.DeployRuntime rt = KweExportImport.getDeployRuntime(d.persistency());
		rc.setValue(_ctx, "Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "stop"));
		String before = part.getValue(_ctx, "Name").asString();
		rt.executeBL(_ctx, "ExiBLOpening", part, rc);
		// With Name "stop" the condition fails and the part keeps its name.
		assertEquals(before, part.getValue(_ctx, "Name").asString());
		rc.setValue(_ctx, "Name", KweInterfacesServices.getKweValueFactory().createString(_ctx, "go"));
		rt.executeBL(_ctx, "ExiBLOpening", part, rc);
		// With Name "go" the body gives "bl " + "go" = "bl go".
		assertEquals("bl go", part.getValue(_ctx, "Name").asString());
	}

	@Test
	void uploadedZipIsCheckedBeforeImport() throws Exception
	{
		byte[] zip = KweExportImport.exportToBytes(_ctx, custo(91002, "create", "ExiZipCheck", "Validation = true"));
		// An untouched export passes all the checks and yields the document.
		assertTrue(KweExportImport.getDocumentFromZip(zip).isRight());
		// content.xml changed after the key was computed
		assertEquals(KweExportImport.INCONSISTENT_ZIP_FILE, KweExportImport.getDocumentFromZip(
			zip("content.xml", "<Custo/>", "key.bin", keyOf(zip))).left().get());
		// a foreign entry, or a missing key
		assertEquals(KweExportImport.INCONSISTENT_ZIP_FILE, KweExportImport.getDocumentFromZip(zip("other.txt", "x")).left().get());
		// The content is well-formed XML, but without key.bin the ZIP counts as inconsistent.
		assertEquals(KweExportImport.INCONSISTENT_ZIP_FILE, KweExportImport.getDocumentFromZip(zip("content.xml", "<Custo/>")).left().get());
		// Here content.xml has no key either, yet the result is INVALID_XML_FILE. This shows that
		// the XML is parsed before the key is checked.
		assertEquals(KweExportImport.INVALID_XML_FILE, KweExportImport.getDocumentFromZip(zip("content.xml", "<Custo>")).left().get());
		// A ZIP cut to 60 bytes can no longer be read as a ZIP, which is a different error from a
		// readable ZIP with the wrong entries.
		assertEquals(KweExportImport.INVALID_ZIP_FILE, KweExportImport.getDocumentFromZip(Arrays.copyOf(zip, 60)).left().get());
		// a refused ZIP deploys nothing
		assertEquals(KweExportImport.INCONSISTENT_ZIP_FILE, deploy().importAndDeployInProd(_ctx, zip("other.txt", "x")).left().get());
		// The PreCommit_TS property of emxDataSetupProgram stays empty, so no deployment was
		// recorded.
		assertEquals("", mql("print program $1 select $2 dump $3", "emxDataSetupProgram", "property[PreCommit_TS].value", "|"));
	}

	private static String keyOf(byte[] zip) throws Exception
	{
		// Scans the entries in order and returns the key.bin content as UTF-8 text, or null when
		// there is no such entry. This lets a genuine key be paired with changed content.
		java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip));
		for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry())
			if (e.getName().equals("key.bin"))
				return new String(z.readAllBytes(), StandardCharsets.UTF_8);
		return null;
	}

	private static byte[] zip(String... nameContent) throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			// The arguments are pairs of entry name and text content, each written as one UTF-8
			// entry.
			for (int i = 0; i < nameContent.length; i += 2) {
				z.putNextEntry(new ZipEntry(nameContent[i]));
				z.write(nameContent[i + 1].getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
		// The bytes are taken only after try-with-resources has closed the ZipOutputStream,
		// because closing writes the ZIP's central directory; without it the archive would be
		// unreadable.
		return bo.toByteArray();
	}

	@Test
	void deployKeepsTriggerBookkeepingAndUndeployRemovesIt() throws Exception
	{
		KweExportImport.Engine.Deploy d = deploy();
		KweExportImport.ExportBuilder eb = custo(91003, "create", "ExiOnCreate", "Validation = true", "delete", "ExiOnDelete", "Validation = true");
		// The first deploy of this authoring reports x1 true, meaning something was deployed.
		assertTrue(d.importAndDeploy(_ctx, eb).get().x1);
		// the same authoring again: already up to date
		assertFalse(d.importAndDeploy(_ctx, eb).get().x1);

		// Deploy records its timestamp, 91003, as the PreCommit_TS property of
		// emxDataSetupProgram.
		assertEquals("91003", mql("print program $1 select $2 dump $3", "emxDataSetupProgram", "property[PreCommit_TS].value", "|"));
		String partTriggers = mql("print type $1 select $2 dump $3", "ExiPart", "immediatetrigger", "|");
		// Each redirected opening becomes a precommit trigger on ExiPart whose input names the
		// rule as $Blob/[ExiPart][rule].
		assertTrue(partTriggers.contains("CreatePrecommit:EKLProgramJPO($Blob/[ExiPart][ExiOnCreate] ${OBJECTID} ${EVENT})"), partTriggers);
		assertTrue(partTriggers.contains("DeletePrecommit:EKLProgramJPO($Blob/[ExiPart][ExiOnDelete] ${OBJECTID} ${EVENT})"), partTriggers);
		// The delete precommit also brings an ExiPart delete check through emxTriggerManager with
		// the input TypeAllDeleteCheckForPrecommitDelete.
		assertTrue(partTriggers.contains("DeleteCheck:emxTriggerManager(TypeAllDeleteCheckForPrecommitDelete)"), partTriggers);
		// a derived type's own delete check gets the input added; another program's trigger stays
		assertEquals("OtherDeleteCheck TypeAllDeleteCheckForPrecommitDelete", mql("print type $1 select $2 dump $3", "ExiSubPart", "immediatetrigger.input", "|"));
		// the stored ZIP comes back and passes the checks
		assertTrue(KweExportImport.getDocumentFromZip(d.exportBytes(_ctx).get()).isRight());

		// only the current deployment is removed
		assertFalse(d.undeploy(_ctx, KweUtils.Either.m.right(Long.valueOf(1))).get());
		// TS.Current picks whatever is deployed now. Afterwards the property, the ExiPart triggers
		// and the added ExiSubPart input are all gone, while ExiOther's trigger is untouched.
		assertTrue(d.undeploy(_ctx, KweUtils.Either.m.left(KweExportImport.Engine.Deploy.TS.Current)).get());
		assertEquals("", mql("print program $1 select $2 dump $3", "emxDataSetupProgram", "property[PreCommit_TS].value", "|"));
		assertEquals("", mql("print type $1 select $2 dump $3", "ExiPart", "immediatetrigger", "|"));
		assertEquals("OtherDeleteCheck", mql("print type $1 select $2 dump $3", "ExiSubPart", "immediatetrigger.input", "|"));
		assertEquals("ModifyPrecommit:OtherProgram(x)", mql("print type $1 select $2 dump $3", "ExiOther", "immediatetrigger", "|"));
		// With nothing deployed, undeploying Current again returns false.
		assertFalse(d.undeploy(_ctx, KweUtils.Either.m.left(KweExportImport.Engine.Deploy.TS.Current)).get());
	}

	@Test
	void ruleWithSyntaxErrorFailsTheDeployWithItsLine() throws Exception
	{
		KweUtils.Try<KweUtils.Tuple.Pair<Boolean, Long>> res = deploy().importAndDeploy(_ctx,
			custo(91004, "create", "ExiBroken", "Validation = true\nValidation = (1 + )\n"));
		assertFalse(res.isSuccess());
		KweExportImport.EKLCheckException ex = assertInstanceOf(KweExportImport.EKLCheckException.class, res.exc());
		assertEquals(1, ex.lErrors.size());
		assertEquals("ExiBroken", ex.lErrors.get(0).x1);
		assertEquals(2, ex.lErrors.get(0).x2.intValue());
	}

	@Test
	void pushedContextIsPoppedWhenTheWorkFails()
	{
		// The work returns a failed Try, so the result is not a success.
		assertFalse(KweUtils.runInPushedCtx(_ctx, org.slf4j.LoggerFactory.getLogger("test"), c -> KweUtils.Try.m.err("failed")).isSuccess());
		// The context's user is still Alice from KweTryTest, so the pushed context was popped even
		// though the work failed.
		assertEquals("Alice", _ctx.getUser());
	}
}
