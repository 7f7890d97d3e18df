/*
 * Moves rule customizations between an authoring model, an exported zip and deployed program
 * properties, and serves the deployed rules at runtime. ExportBuilder writes an XML document,
 * exportToBytes zips it with a key entry derived from it, and getDocumentFromZip checks that key
 * before AuthoringFromXML reads the document back into the in-memory model. Deploy.deploy compares
 * the model's highest timestamp with the persisted one, and only when they differ serializes the
 * model to JSON, which the JPO subclasses gzip, base64-encode and store on a program object with
 * the timestamp, then set or remove database triggers. DeployRuntime reads that property back
 * through an SLRU cache keyed by the persisted timestamp and picks rule bodies by opening, type
 * inheritance and context conditions.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryStringUtilities;
import com.lanvebex.knowledge_impls.KweBasicSLRUCache.CacheFiller;
import com.lanvebex.knowledge_impls.KweDictionary.SplitElement;
import com.lanvebex.knowledge_impls.KweExportImport.Engine.AuthoringMemoryCache;
import com.lanvebex.knowledge_impls.KweExportImport.Engine.Deploy;
import com.lanvebex.knowledge_impls.KweExportImport.Engine.DeployPersistency;
import com.lanvebex.knowledge_impls.KweExportImport.Engine.DeployRuntime;
import com.lanvebex.knowledge_impls.KweExportImport.Engine.Timestamped;
import com.lanvebex.knowledge_impls.KweUtils.Either;
import com.lanvebex.knowledge_impls.KweUtils.Maybe;
import com.lanvebex.knowledge_impls.KweUtils.Try;
import com.lanvebex.knowledge_impls.KweUtils.Tuple;
import com.lanvebex.knowledge_impls.KweUtils.Tuple.Pair;
import com.lanvebex.knowledge_impls.KweUtils.Tuple.Quadruple;
import com.lanvebex.knowledge_impls.KweUtils.Tuple.Triple;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweExecutionManager;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Static factories at the end choose the deploy variant: precommit triggers for all or restricted
 * types, init/compute rules, or a named BL configuration. The variants differ in deployJson,
 * undeploy and the property names they write.
 */
public class KweExportImport {
	public static final Logger log = LoggerFactory.getLogger("KweExportImport");

	/**
	 * Names of the two zip entries; getDocumentFromZip requires both and rejects a zip holding any
	 * other entry name.
	 */
	private static final String zipXMLEntry = "content.xml";
	private static final String zipKEYEntry = "key.bin";

	/**
	 * Left values returned by getDocumentFromZip: an unreadable zip stream, wrong or missing
	 * entries or a key mismatch, and an XML parse that returns no document.
	 */
	public static final String INVALID_ZIP_FILE = "INVALID_ZIP_FILE";
	public static final String INCONSISTENT_ZIP_FILE = "INCONSISTENT_ZIP_FILE";
	public static final String INVALID_XML_FILE = "INVALID_XML_FILE";

	/**
	 * Carries every non-evaluable script found by _checkKweScripts in one throw. Each quadruple is
	 * (expression name, line in the authored body, column, cause message); the list is wrapped in
	 * an unmodifiable view without copying the caller's list.
	 */
	public static class EKLCheckException extends Exception {
		public final List<Tuple.Quadruple<String,Integer,Integer,String>> lErrors;
		private EKLCheckException(List<Tuple.Quadruple<String,Integer,Integer,String>> l) {
			super("EKLERROR");
			lErrors = Collections.unmodifiableList(l);
		}
	}


	public static interface Engine {
		// Blobbed rules support
		// ---------------------

		public static final String type_substitution_marker = "<<real_type>>";

		public Deploy getDeploy();

		public static interface Timestamped {
			/**
			 * The Try holds a lookup failure; a Maybe with nothing means no timestamp is recorded,
			 * which the JPO persistency returns when its property is empty.
			 */
			public KweUtils.Try<KweUtils.Maybe<Long>> getTS(matrix.db.Context ctx);
		}
		public static interface AuthoringMemoryCache extends Timestamped {
			/**
			 * body(trueTypeName) returns the full script text with trueTypeName as the type of its
			 * input object.
			 */
			public static interface Rule extends Timestamped {
				public String name();
				public String trigger();
				public String typename();
				public String body(String trueTypeName);
			}
			/**
			 * Link from one opening of a set to an optional rule, with the type it applies to and
			 * the context values it requires.
			 */
			public static interface ResourceSet2Rule extends Timestamped {
				public Optional<Rule> rule();
				public String redirectionTypename(); // selector = Type
				public Map<String,Object> condition(); // selector = Cond
			}
			public static interface ResourceSet extends Timestamped {
				public String name();
				public String revision();
				public String id();
				public Map<String, List<ResourceSet2Rule>> rules(); // selector = Opening
			}
			public List<ResourceSet> rsets();

			// Default impl: latest TS among the sets, redirections and rules
			public default KweUtils.Try<KweUtils.Maybe<Long>> getTS(matrix.db.Context ctx) {
				// A failed lookup makes the whole result failed and a nothing makes it nothing,
				// because each fold step flatMaps both values; the seed of 0 gives 0 for an empty
				// model. Example: a set at 5, a redirection at 7 and its rule at 3 give 7; deploy
				// compares this value with the persisted one.
				return rsets().stream().flatMap(rset -> Stream.concat( Stream.of( rset.getTS(ctx))
																					  ,rset.rules().values().stream().flatMap(l -> l.stream()).flatMap(r2r -> {
																					        // Redirections without a rule contribute only their
																					        // own timestamp.
																					        if (r2r.rule().isPresent())
																							return Stream.of( r2r.getTS(ctx), r2r.rule().get().getTS(ctx));
																						else
																					  		return Stream.of( r2r.getTS(ctx));
																					   })
																			) )
											  .reduce( KweUtils.Try.m.of( KweUtils.Maybe.m.of( Long.valueOf(0))), (acc,cu) ->
													acc.flatMap( m1 -> cu.map( m2 -> m1.flatMap( v1 -> m2.flatMap( v2 -> KweUtils.Maybe.m.of( Math.max( v1.longValue(), v2.longValue())))))));
			}

			/**
			 * Logs the model only at debug level, listing each element with its timestamp as
			 * returned by getTS.
			 */
			public default void dump(matrix.db.Context ctx) {
				if ( ! log.isDebugEnabled() )
					return;
				log.debug("Dump authoring model: {}", this);
				rsets().stream()
					   .forEach( rs -> {
						 log.debug("  resource set: {}/{}/{} (TS={})", rs.name(), rs.revision(), rs.id(), rs.getTS(ctx));
						 List<Map.Entry<String,List<ResourceSet2Rule>>> lrules = new ArrayList<>(rs.rules().entrySet());
						 // Sorted by opening name so the dump order does not follow the map's
						 // iteration order.
						 lrules.sort((m1,m2) -> m1.getKey().compareTo(m2.getKey()));
						 lrules.stream()
						 	   .forEach( kv -> {
						 		 log.debug("    trigger: {}", kv.getKey());
								 kv.getValue()
								   .stream()
								   .forEach( r2r -> {
									 log.debug("      redirection (TS={})", r2r.getTS(ctx));
									 log.debug("        rule: {}/{} (TS={})", r2r.rule().map( r -> r.name()), r2r.redirectionTypename(), r2r.rule().map( r -> r.getTS(ctx)));
									 if ( ! r2r.condition().isEmpty() )
										log.debug("          cond: {}", r2r.condition());
								   });
							   });
						});
			}
		}



		// Deployment persistency
		// ======================
		public static abstract class DeployPersistency implements Timestamped {
			protected DeployPersistency() {
			}
			public abstract KweUtils.Try<KweUtils.Maybe<JsonObject>> getCache(matrix.db.Context ctx);
			/**
			 * String form of the stored JSON; a failure or a nothing passes through unchanged.
			 */
			public final KweUtils.Try<KweUtils.Maybe<String>> getCacheAsString(matrix.db.Context ctx) {
				return getCache(ctx).map( omo -> omo.map( o -> o.toString()));
			}

			// Trigger -> (rule name, typename, body, condition)
			public final Map<String, List<Tuple.Quadruple<String,String,String,Map<String,String>>>> deserialize(JsonObject o) {
				// Reads the JSON shape serialize writes: "sets" holds "links" with trigger,
				// typename, optional rule_id and optional cond, and "rules" is the array that
				// rule_id indexes. Links of all sets are merged under their trigger, in set order
				// then link order. A link without rule_id adds no entry, though its trigger still
				// gets a list, which may stay empty.
				Map<String, List<Tuple.Quadruple<String,String,String,Map<String,String>>>> ret = new HashMap<>();
				JsonArray ar = o.getJsonArray("rules");
				JsonArray as = o.getJsonArray("sets");

				for (int i = 0; i < as.size(); i++) {
					JsonArray r = as.getJsonObject(i).getJsonArray("links");
					for (int j = 0; j < r.size(); j++) {
						JsonObject z = r.getJsonObject(j);
						// Condition values are read as JsonString, matching serialize, which
						// writes each one through toString.
						Map<String,String> cond = new HashMap<>();
						JsonObject sub = z.getJsonObject("cond");
						if (null != sub)
							for ( Map.Entry<String,JsonValue> e: sub.entrySet() )
								cond.put( e.getKey(), ((JsonString)e.getValue()).getString());
						String trigger = z.getString("trigger");
						List<Tuple.Quadruple<String,String,String,Map<String,String>>> tup = ret.get(trigger);
						if ( null == tup ) {
							tup = new ArrayList<>();
							ret.put(trigger, tup);
						}
						// -1 stands for a link without a rule.
						int idx = z.getInt("rule_id", -1);
						if (idx >= 0 ) {
							JsonObject zr = ar.getJsonObject(idx);
							// Example: rules[2] named N with the quoted marker in its body, linked
							// with rule_id 2 and typename T, yields (N, T, body with "T" in place
							// of the marker, cond).
							tup.add( Tuple.make( zr.getString("name"), z.getString("typename"), zr.getString("body").replace("\""+type_substitution_marker+"\"","\""+z.getString("typename")+"\""), cond));
						}
					}
				}
				return ret;
			}
		}
		/**
		 * Template for one deployment target: its final methods order timestamp checks,
		 * serialization, script checks and export storage, while subclasses write the JSON
		 * (deployJson), store the export bytes (importValidBytes) and remove a deployment
		 * (undeploy).
		 */
		public static abstract class Deploy {
			private final DeployPersistency _pers;

			protected Deploy(DeployPersistency p) {
				_pers = p;
			}

			public final DeployPersistency persistency() {
				return _pers;
			}

			/**
			 * Builds the deploy JSON: "sets" with one object per resource set listing its links,
			 * "rules" with each distinct rule once, and "deployedBy" with the context user.
			 */
			public final KweUtils.Try<JsonObject> serialize(matrix.db.Context ctx, AuthoringMemoryCache amc) {
				return KweUtils.Try.m.of( () -> {
				JsonObjectBuilder cache = KweUtils.jsonFact.createObjectBuilder();

				// The resource sets
				JsonArrayBuilder sets = KweUtils.jsonFact.createArrayBuilder();

				// The rules, each one once
				List<AuthoringMemoryCache.Rule> lr = new ArrayList<>(amc.rsets().stream()
				                   .flatMap( rs -> rs.rules().values().stream())
				                   .flatMap( l -> l.stream())
				                   .map( r2r -> r2r.rule())
				                   .filter( or -> or.isPresent())
                                   .map( or -> or.get())
                                   .collect( Collectors.toSet()));
				// Rules are deduplicated through a Set, which for the shown Rule classes means by
				// instance; AuthoringFromXML shares one MemoryRule per Uuid. Sorting by name fixes
				// each rule's position, and that position is the rule_id written into links and
				// read back by deserialize.
				lr.sort( (r1,r2) -> r1.name().compareTo(r2.name()));

				amc.rsets().stream()
				   .forEach( rs -> {
					 // new ResourceSet
					 JsonObjectBuilder rset = KweUtils.jsonFact.createObjectBuilder();
					 // id, revision and name are written, but deserialize reads only the links of
					 // each set.
					 rset
					  .add( "id", rs.id()) 
					  .add( "revision", rs.revision())
					  .add( "name", rs.name());
					 // add rules for rset
					 JsonArrayBuilder rules = KweUtils.jsonFact.createArrayBuilder();
					 rs.rules().entrySet()
					   .stream()
					   .forEach( kv -> {
						 kv.getValue()
						   .stream() 
						   .forEach( r2r -> {
								JsonObjectBuilder rule = KweUtils.jsonFact.createObjectBuilder();
								// Each link repeats its opening as trigger so deserialize can
								// group links without the set structure.
								rule.add("trigger", kv.getKey());
								rule.add("typename", r2r.redirectionTypename());
								if ( r2r.rule().isPresent() )
									rule.add( "rule_id", lr.indexOf(r2r.rule().get()));
								// The timestamp is unwrapped by direct get calls and casts, so
								// serialize expects every timestamp lookup to succeed with a
								// value.
								rule.add( "TS", ((Long)((Maybe)r2r.getTS(ctx).get()).get()).longValue());

								// Conditions are written only when present; an empty map leaves
								// out "cond".
								Map<String,Object> cond = r2r.condition();
								if ( ! cond.isEmpty() ) {
									JsonObjectBuilder zCond = KweUtils.jsonFact.createObjectBuilder();
									for ( Map.Entry<String,Object> c: cond.entrySet() )
										zCond.add(c.getKey(), c.getValue().toString()); // values stored as strings
									rule.add("cond", zCond);
								}
								rules.add(rule);
						   });
					   });
					 rset.add( "links", rules);

					 // The set timestamp is unwrapped the same way as the link timestamp.
					 rset.add( "TS", ((Long)((Maybe)rs.getTS(ctx).get()).get()).longValue());
					 sets.add(rset);
				});
				cache.add( "sets", sets);

				JsonArrayBuilder ar = KweUtils.jsonFact.createArrayBuilder();
				for (AuthoringMemoryCache.Rule r: lr) {
					JsonObjectBuilder jr = KweUtils.jsonFact.createObjectBuilder();
					// The body carries the marker instead of a real type; deserialize substitutes
					// it per link.
					jr.add( "name", r.name())
					  .add( "trigger", r.trigger())
					  .add( "typename", r.typename())
					  .add( "body", r.body(type_substitution_marker))
					  .add( "TS", ((Long)((Maybe)r.getTS(ctx).get()).get()).longValue());
					ar.add(jr);
				}
				cache.add("rules", ar);

				// Records the user who ran the deployment; deserialize does not read it.
				cache.add("deployedBy",ctx.getUser());

				return cache.build();
				});
			}

			/**
			 * Forces each deferred compile in list order. A compile failure is rethrown at once as
			 * an Exception; scripts that compile but are not evaluable are collected and thrown
			 * together as one EKLCheckException after the loop.
			 */
			private void _checkKweScripts( matrix.db.Context ctx, List<Supplier<KweUtils.Try<KweExpression>>> lam) throws Exception {
				log.debug("Plugged scripts: {}", lam);
				KweErrorManager mgr = KweErrorManager.getManager();
				List<KweUtils.Tuple.Quadruple<String,Integer,Integer,String>> loe = new ArrayList<>();
				for ( Supplier<KweUtils.Try<KweExpression>> s: lam) {
					KweUtils.Try<KweExpression> mke = s.get();
					if ( ! mke.isSuccess() )
						throw new Exception(mke.exc());
					KweExpression e = mke.get();
					// tryAndSearch runs canBeEvaluated and returns its boolean together with the
					// errors the manager gathered during the call.
					KweUtils.Tuple.Pair<Boolean,List<KweError>> eb = mgr.tryAndSearch( () -> e.canBeEvaluated(ctx));
					// Only a false result with at least one error counts; the first error is taken
					// as the parse error to report.
					if ( ! eb.x1 && ! eb.x2.isEmpty() ) {
						KweParseError pe = (KweParseError)eb.x2.get(0);
						String msg = pe.getMessage();
						log.debug("    Not evaluable: {}", msg);
						loe.add( Tuple.make( e.getExprBody().getExprName(), Integer.valueOf( pe.getLine()-2), Integer.valueOf( pe.getColumn()), pe.getKweCause().getMessage()));
					}
				}
				if ( ! loe.isEmpty() )
					throw new EKLCheckException(loe);
			}
			/**
			 * Full authoring path from an ExportBuilder: load the library, parse the builder's XML
			 * into an AuthoringFromXML, deploy it, and when deploy reports a change check the
			 * scripts, dump the model and store the zipped export. The result pairs whether a
			 * deployment happened with the model's timestamp. The script check runs after
			 * deployJson has written properties and triggers, and the export bytes are stored only
			 * after the check passes.
			 */
			public final KweUtils.Try<KweUtils.Tuple.Pair<Boolean,Long>> importAndDeploy(matrix.db.Context ctx, KweExportImport.ExportBuilder eb) {
				return KweUtils.Try.m.of( () -> {
					KweInterfacesServices.getKweDictionary().loadLibrary(ctx, "BehaviorServerCustomization");
					// Get the XML
					String xml = eb.getXML();
					// Parse it using the JSystem XML parser
					com.matrixone.jsystem.xml.XMLReader reader = new com.matrixone.jsystem.xml.XMLReader();
					org.xml.sax.InputSource src = new org.xml.sax.InputSource( new StringReader(xml));
					Document doc = reader.parseDocument(src);
					// The cast fixes the Try's type to the interface that deploy expects.
					return (AuthoringMemoryCache)new KweExportImport.AuthoringFromXML(doc);
				}).flatMap( amc -> deploy(ctx, amc)
									.map( r -> {
										if ( r.x1 ) {
											_checkKweScripts( ctx, r.x2);
											amc.dump(ctx);
										}
										// The authoring timestamp is returned even when nothing
										// was deployed, so callers see which version is current.
										return Tuple.make( r.x1, (Long)((Maybe)amc.getTS(ctx).get()).get());
									})) // deploy
						 .flatMap( r -> {
							// Once deployed, the export bytes are stored as well
							if ( r.x1 ) {
								// exportToBytes rebuilds the zip from the same builder, so the
								// stored bytes carry the XML and its key; getXML stamps the
								// current time on each call, so these bytes can differ from an
								// earlier export of the same builder.
								return KweUtils.Try.m.of( () -> KweExportImport.exportToBytes( ctx, eb))
													 .flatMap( buf -> KweUtils.runInPushedCtx( ctx, log, pctx -> importValidBytes(pctx,buf))
																					   .map( v -> Tuple.make(Boolean.TRUE,r.x2))
																								)
								;
							}
							else {
								return KweUtils.Try.m.of( Tuple.make( Boolean.FALSE, r.x2));
							}
						   });
			} // importAndDeploy


			/**
			 * Production path from exported bytes: getDocumentFromZip validates the zip and its
			 * key, and a Left string from it is returned as is, with nothing deployed. Otherwise
			 * the flow matches importAndDeploy, except that the received bytes are stored
			 * unchanged instead of being rebuilt.
			 */
			public final Either<String,Try<Tuple.Pair<Boolean,Long>>> importAndDeployInProd(matrix.db.Context ctx, byte[] exportBytes) {
				return KweExportImport.getDocumentFromZip(exportBytes)
					.map( doc -> KweUtils.Try.m.of( () -> {
										KweInterfacesServices.getKweDictionary().loadLibrary(ctx, "BehaviorServerCustomization");
										return (AuthoringMemoryCache)new KweExportImport.AuthoringFromXML(doc);
									})
									.flatMap( amc -> deploy(ctx, amc)
														.map( r -> {
															if ( r.x1 ) {
																_checkKweScripts( ctx, r.x2);
																amc.dump(ctx);
															}
															return Tuple.make( r.x1, (Long)((Maybe)amc.getTS(ctx).get()).get());
														})
                                 )// deploy
						 .flatMap( r -> {
							// Once deployed, the export bytes are stored as well
							if ( r.x1 ) {
								 return KweUtils.runInPushedCtx( ctx, log, pctx -> {
																	   return importValidBytes(pctx,exportBytes);
										 })
																	  .map( x -> Tuple.make(Boolean.TRUE, r.x2));
							}
							else {
								return KweUtils.Try.m.of( Tuple.make( Boolean.FALSE, r.x2));
							}
						   })
								);
			} // importAndDeployInProd

			protected abstract Try<Void> importValidBytes(matrix.db.Context pctx, byte[] bytes);
			public abstract Try<byte[]> exportBytes(matrix.db.Context ctx);
			/**
			 * Deploys only when the stored timestamp is absent or differs from the model's.
			 * Example: stored 1000 and model 1200 serialize the model and call deployJson with
			 * 1200; stored 1200 and model 1200 return (false, empty list). The returned suppliers
			 * compile the deployed scripts later, as _checkKweScripts does.
			 */
			public final Try<Tuple.Pair<Boolean, List<Supplier<KweUtils.Try<KweExpression>>>>> deploy(matrix.db.Context ctx, AuthoringMemoryCache amc) {
				return             persistency().getTS(ctx)
								.flatMap( pts -> amc.getTS(ctx)
													.flatMap( ats -> {
														// ats.get() needs the model to have a timestamp;
														// AuthoringMemoryCache.getTS gives one whenever all
														// its parts have theirs.
														if ( pts.isEmpty() || pts.get().longValue() != ats.get().longValue()) {
															log.debug("deploy: TS={} --> TS={}", pts, ats);
															 return serialize(ctx,amc)
																	.flatMap( o -> {
																			String ser = o.toString();
																			if ( log.isTraceEnabled()  )
																				log.trace("JSON deploy (taille={}): {}", ser.length(), ser);
																			else
																				log.debug("JSON deploy: taille={}", ser.length());
																			// deployJson runs with the context that
																			// KweUtils.runInPushedCtx supplies and receives the
																			// model timestamp to store next to the JSON.
																			return KweUtils.runInPushedCtx( ctx, log, pctx -> deployJson( pctx, o, ats.get().longValue()).map( l -> Tuple.make( Boolean.TRUE, l)));
																	   });
		
														}
														else {
															log.debug("deploy: already up-to-date");
															return KweUtils.Try.m.of( Tuple.make( Boolean.FALSE, Collections.emptyList()));
														}
													})
								   );
			}
			protected abstract Try<List<Supplier<KweUtils.Try<KweExpression>>>> deployJson(matrix.db.Context ctx, JsonObject o, long ts);

			/**
			 * Current selects the deployed version whatever its timestamp.
			 */
			public static enum TS { Current };
			/**
			 * Undeploys only when something is deployed and the request names it: Left(Current)
			 * always matches, Right(ts) only when ts equals the stored timestamp. Example: stored
			 * 1200 with Right(1000) returns false and changes nothing. Otherwise the result is the
			 * subclass undeploy result.
			 */
			public final Try<Boolean> undeploy( matrix.db.Context ctx, Either<TS,Long> ets) {
				return             persistency().getTS(ctx)
										.flatMap( pts -> {
												if ( pts.isEmpty()) {
													log.debug("undeploy: nothing to do");
													return KweUtils.Try.m.of(Boolean.FALSE);
												}
												else if ( ets.isRight() ? pts.get().longValue() != ets.right().get().longValue() : ets.left().get() != TS.Current ) {
													log.debug("undeploy: not the latest deployment, TS={}, curTS={}", ets, pts.get());
													return KweUtils.Try.m.of(Boolean.FALSE);
												}
												else {
													log.debug("undeploy: TS={}", ets);
													return KweUtils.runInPushedCtx( ctx, log, pctx -> undeploy( pctx));
												}
											});
			}
			protected abstract Try<Boolean> undeploy( matrix.db.Context ctx);
		} // Deploy

		/**
		 * Read side of a deployment: loads the stored JSON once per stored timestamp and chooses
		 * rule bodies for an opening and an object type. Only getDeployRuntime creates it.
		 */
		final public static class DeployRuntime {
			private final DeployPersistency _pers;
			private DeployRuntime(DeployPersistency p) {
				_pers = p;
			}

			/**
			 * One SLRU cache per persistency class name, created with probation size 10 and
			 * protected size 30 on first use. The key is the stored timestamp, so a new deployment
			 * brings a new key and the next call loads the new JSON. With no stored timestamp the
			 * result is nothing and the cache is not touched.
			 */
			public final Try<Maybe<Map<String, List<Quadruple<String,String,String,Map<String,String>>>>>> getLoadedCache(matrix.db.Context ctx) {
				String name = "BlobbedDeployedModels_" + _pers.getClass().getName();
				KweBasicSLRUCache c = KweBasicSLRUCacheManager.get(name);
				if ( null == c ) {
					Map<String,Object> cacheSizes = new HashMap<>();
					cacheSizes.put( "PROBATION", 10);
					cacheSizes.put( "PROTECTED", 30);
					c = KweBasicSLRUCacheManager.getOrCreate( name, cacheSizes);
				}

				CacheFiller<Long,Try<Maybe<Map<String, List<Quadruple<String,String,String,Map<String,String>>
																													>>>>> filler 
								   = new CacheFiller<Long,Try<Maybe<Map<String, List<Quadruple<String,String,String,Map<String,String>>
																													>>>>>() {
							// The filler ignores its key and reads the currently stored JSON, then
							// turns it into the trigger map with deserialize.
							@Override public Try<Maybe<Map<String, List<Quadruple<String,String,String,Map<String,String>>>>>> compute(Long l) {
								return _pers.getCache(ctx).map( jo -> jo.map( o -> _pers.deserialize(o)));
							 }
				};
				final KweBasicSLRUCache finalC = c;
				return _pers.getTS(ctx)
							.flatMap( mts -> mts.isEmpty() ? Try.m.of( Maybe.m.nothing())
																		  : (Try) finalC.getCachedValue( mts.get(), filler));
			}

			/**
			 * Runs one blobbed rule for an opening: candidates are the opening's entries whose
			 * typename resolves to a type that thisObject's type is a kind of and whose conditions
			 * all match ctxInstance. Only the body of the first candidate after sorting runs; load
			 * failures, an empty cache and evaluation errors are logged and the method returns
			 * normally.
			 */
			public final void executeBL( matrix.db.Context ctx, String opening, IKweInstance thisObject, IKweInstance ctxInstance) {
				log.debug("Engine.Runtime.execute (TS={}): {}/{}", _pers.getTS(ctx), opening, thisObject.getType().getName());

				Try<Maybe<Map<String, List<Quadruple<String,String,String,Map<String,String>>>>>> loadedCache = getLoadedCache(ctx);
				if ( ! loadedCache.isSuccess()) {
					log.debug("System error at runtime load: {}", loadedCache.exc().getMessage());
					return;
				}
				if ( loadedCache.get().isEmpty() ) {
					log.debug("Nothing to load at runtime");
					return;
				}
				// Resolve type
				IKweDictionary dico = KweInterfacesServices.getKweDictionary();
				IKweType theTy = thisObject.getType();
				List<Quadruple<String,String,String,Map<String,String>>> lAppRule = loadedCache.get().get()
					.getOrDefault( opening, Collections.emptyList())
					.stream()
					.filter( t -> theTy.isaKindOf( dico.findType( ctx, t.x2)))
					// keep only the rules whose conditions match the context values
					.filter( t -> {
						if ( t.x4.isEmpty() ) // no condition to test
							return true;
						// Every condition must hold; once the accumulator is false the rest are
						// skipped. A missing context value or an exception from asString counts as
						// a mismatch. Example: cond {Status: Draft} matches when ctxInstance's
						// Status value reads "Draft" and fails for "Released".
						return t.x4.entrySet().stream().reduce( Boolean.TRUE,
																(a,v) -> {
																	if ( Boolean.FALSE == a )
																		return a;
																	IKweValue kwv = ctxInstance.getValue(ctx, v.getKey());
																	if ( null == kwv ) {
																		log.debug("In rule: {}, no context value for: {}", t.x1, v.getKey());
																		return Boolean.FALSE;
																	}
																	try {
																		if ( v.getValue().equals(kwv.asString()) )
																		return Boolean.TRUE;
																		else {
																			log.debug("In rule: {}, expected context value: {}, actual: {}", t.x1, v.getValue(), kwv.asString());
																			return Boolean.FALSE;
																		}
																	}
																	catch (Exception _ex) { return Boolean.FALSE; }
																},
																(a,b) -> a && b);
					})
					.collect( Collectors.toList());
				// sort by inheritance, most derived type first
				lAppRule.sort( (r1,r2) -> {
										// A rule whose type is a kind of the other's type sorts
										// first, and equal types tie. Example: for an object of
										// type Sub derived from Base, a Sub rule sorts before a
										// Base rule.
										IKweType z1 = dico.findType( ctx, r1.x2);
										IKweType z2 = dico.findType( ctx, r2.x2);
										if ( z1 == z2 )
											return 0;
										else
											return z1.isaKindOf(z2) ? -1 : 1;
								});
				if ( lAppRule.isEmpty() ) {
					log.debug("nothing to execute");
				}
				else {
					log.debug("possible executions: {}", lAppRule.stream().map( r -> r.x1).collect( Collectors.toList()));
					final IKweValueFactory fac = KweInterfacesServices.getKweValueFactory();
 					// Only the first rule runs; other matches, even on the same type, are ignored
 					// here, while _getInitOrComputeScript reports them as an error.
 					String sbody = lAppRule.get(0).x3;
					final KweExpressionFactory _fac = KweConfiguration.get(KweExpressionFactory.class);
					// The two values follow the #Prog signature: thisObject as ThisObject,
					// ctxInstance as Parameters. Errors gathered by the error manager during
					// evaluation are only logged below.
					Tuple.Pair<?,List<KweError>> eb = (Tuple.Pair<?,List<KweError>>) 
											KweErrorManager.getManager()
														   .tryAndSearchNoExc( () -> {
																_fac.create(new KweBodyVolatile("??", sbody))
																	.evaluate( ctx, new IKweValue[] { fac.createValueFromInstance( ctx, thisObject), fac.createValueFromInstance( ctx, ctxInstance) });
																return null;
														   });
					if ( eb.x2.size() > 0 ) {
						for (KweError err: eb.x2) {
							log.debug("Error: {}", err);
						}

					}
				}
			} // executeBL

			/**
			 * Init scripts are looked up under the fixed key init_create; a null type gives a Left
			 * message instead of a lookup.
			 */
			public final Either<String,Optional<KweBodyPersistence>> getInitScript( Context ctx, IKweType ty) {

				if ( null == ty )
					return Either.m.left("No type for init BL");

				String kind = "init_create";
				log.debug("Engine.Runtime.init (TS={}): {}/{}", _pers.getTS(ctx), kind, ty.getName());
				return _getInitOrComputeScript( ctx, kind, ty);
			}
			/**
			 * Looks up the key named by prop; compute scripts share their selection with init
			 * scripts through _getInitOrComputeScript.
			 */
			public final Either<String,Optional<KweBodyPersistence>> getComputeScript( Context ctx, String prop, IKweType ty) {

				if ( null == ty )
					return Either.m.left("No type for compute BL");


				log.debug("Engine.Runtime.compute (TS={}): {}/{}", _pers.getTS(ctx), prop, ty.getName());
				return _getInitOrComputeScript( ctx, prop, ty);
			}
			/**
			 * Looks up the key named by attrName, with the same selection as compute scripts.
			 */
			public final Either<String,Optional<KweBodyPersistence>> getInitForUXScript( Context ctx, String attrName, IKweType ty) {

				if ( null == ty )
					return Either.m.left("No type for UX init BL");

				log.debug("Engine.Runtime.initForUX (TS={}): {}/{}", _pers.getTS(ctx), attrName, ty.getName());
				return _getInitOrComputeScript( ctx, attrName, ty);
			}

			/**
			 * Returns Left for a load failure or an ambiguous match, Right(empty) when nothing is
			 * deployed or no rule fits, and Right(body) otherwise. Candidates are entries under
			 * kind whose typename resolves to a type that ty is a kind of; conditions are not
			 * tested.
			 */
			private final Either<String,Optional<KweBodyPersistence>> _getInitOrComputeScript( Context ctx, String kind, IKweType ty) {

				Try<Maybe<Map<String, List<Quadruple<String,String,String,Map<String,String>>>>>> loadedCache = getLoadedCache(ctx);
				if ( ! loadedCache.isSuccess()) {
					log.debug("System error at runtime load: {}", loadedCache.exc().getMessage());
					return Either.m.left("Loading error: " + loadedCache.exc().getMessage());
				}
				if ( loadedCache.get().isEmpty() ) {
					log.debug("Nothing to load at runtime");
					return Either.m.right(Optional.empty());
				}
				// Resolve type
				IKweDictionary dico = KweInterfacesServices.getKweDictionary();
				List<Quadruple<String,String,String,Map<String,String>>> lAppRule = loadedCache.get().get()
					.getOrDefault( kind, Collections.emptyList())
					.stream()
					.filter( t -> ty.isaKindOf( dico.findType( ctx, t.x2)))
					.filter( t -> {
													return true; // conditions are not used here
					})
					.collect( Collectors.toList());
				// sort by inheritance, most derived type first
				lAppRule.sort( (r1,r2) -> {
										IKweType z1 = dico.findType( ctx, r1.x2);
										IKweType z2 = dico.findType( ctx, r2.x2);
										if ( z1 == z2 )
											return 0;
										else
											return z1.isaKindOf(z2) ? -1 : 1;
								});
				if ( lAppRule.isEmpty() ) {
					log.debug("nothing to execute");
					return Either.m.right(Optional.empty());
				}
				else {
					// keep the rules of the most derived matching type; more than one is an error
					final List<Quadruple<String,String,String,Map<String,String>>> l = new ArrayList<>();
					Quadruple<String,String,String,Map<String,String>> head = null;

					// Keeps the leading run of rules sharing the first rule's typename. Example:
					// sorted [A on Sub, B on Sub, C on Base] gives [A, B] and a Left listing both;
					// [A on Sub, C on Base] gives [A] and A's body.
					for (int i = 0; i < lAppRule.size(); i++) {
						Quadruple<String,String,String,Map<String,String>> r = lAppRule.get(i);
						if ( 0 == i ) {
							head = r;
						}
						else if ( ! head.x2.equals(r.x2) ) {
							break;
						}
						l.add(r);
					}
					if ( l.size() > 1 ) {
						String sr = l.stream().map( r -> r.x1).collect( Collectors.toList()).toString();
					    log.debug("too many rules to execute: {}", sr);
						return Either.m.left("too many rules to execute: " + sr);
					}
					log.debug("possible execution: {}", l.get(0).x1);
					String sbody = l.get(0).x3;
					// The body is wrapped under the name "??" and compiled by the caller, not
					// here.
					KweBodyVolatile dyn = new KweBodyVolatile("??", sbody);
					return Either.m.right(Optional.of(dyn));
				}
			} // _getInitOrComputeScript
		} // DeployRuntime
	} // Engine

	/**
	 * Stores a deployment as properties on one program object: an export property with the zip, an
	 * RTV property with the gzipped base64 JSON and a TS property with the deployment timestamp. A
	 * non-null config prefix is put before each property name, so several deployments can share
	 * one program.
	 */
	protected static class JPODeployPersistency extends DeployPersistency {
		private final String _propProgName;
		private final String _propExport;
		private final String _propRTV;
		private final String _propTS;
		private final String _confPrefix;
		
		protected JPODeployPersistency( String propProgName, String propExport, String propRTV, String propTS, String confPrefix) {
			_propProgName = propProgName;
			_propExport = propExport;
			_propRTV = propRTV;
			_propTS = propTS;
			_confPrefix = confPrefix;
		}

		protected String progName() { return _propProgName; }
		/**
		 * Example: prefix X and name PreCommit_TS give X_PreCommit_TS; a null prefix leaves the
		 * name unchanged. The same rule holds for the RTV and TS names.
		 */
		protected String propExport() { return _confPrefix != null ? _confPrefix + "_" + _propExport : _propExport; }
		protected String propRTV() { return _confPrefix != null ? _confPrefix + "_" + _propRTV : _propRTV; }
		protected String propTS() { return _confPrefix != null ? _confPrefix + "_" + _propTS : _propTS; }
		protected String config() { return _confPrefix; }

		@Override public  Try<Maybe<Long>> getTS(matrix.db.Context ctx) {
			return Try.m.of( () -> {
						// An empty value means the property is not set and yields nothing; a value
						// that is not a number makes Long.parseLong throw inside the Try.
						String ts_l = MQLCommand.exec( ctx, "print program $1 select $2 dump $3", new String[] { progName(), "property[" + propTS() + "].value", "|" });
						if ( "".equals( ts_l))
							return Maybe.m.nothing();
						else
							return Maybe.m.of( Long.parseLong(ts_l));
			});
		}

		@Override public Try<Maybe<JsonObject>> getCache( matrix.db.Context ctx) {
			return Try.m.of( () -> {
				// "<gzipped base64 JSON>|<TS>"
				String t_l = MQLCommand.exec( ctx, "print program $1 select $2 $3 dump $4", new String[] { progName(), "property[" + propRTV() + "].value", "property[" + propTS() + "].value", "|" });
				// lastIndexOf finds the separator, since base64 text holds no '|'. An index of 0
				// or below means the RTV value is empty, which yields nothing; the TS part after
				// the separator is not used here.
				int i = t_l.lastIndexOf('|');
				if ( i > 0) {
					// Decodes base64, then gunzips and reads as UTF-8, reversing
					// _deployJsonOnProps.
					byte[] bytes = Base64.getDecoder().decode(t_l.substring(0, i));
					ByteArrayInputStream btes = new ByteArrayInputStream(bytes);
					GZIPInputStream gzis = new GZIPInputStream(btes);
					InputStreamReader reader = new InputStreamReader(gzis, "UTF-8");
					String line, zjson = "";
					try (BufferedReader in = new BufferedReader(reader)) {
					// Lines are rejoined with a newline; JSON written by toString escapes newlines
					// inside strings, so only whitespace between tokens is affected.
					while((line=in.readLine())!=null)
						zjson += line + "\n";
					}

					JsonObject jo = Json.createReader(new StringReader(zjson)).readObject();
					log.debug("cache for JPORuntime");
					return Maybe.m.of(jo);
				}
				else {
					return Maybe.m.nothing();
				}
			});
		}

	} // JPODeployPersistency



	// Deploy - setting up BL/for blobbed rules
	protected static abstract class JPODeploy extends Deploy {

		protected JPODeploy(JPODeployPersistency dp)  {
			super(dp);
		}

		/**
		 * The constructor only accepts a JPODeployPersistency, so this cast holds for every
		 * instance.
		 */
		protected JPODeployPersistency _persistency() {
			return (JPODeployPersistency) persistency();
		}

		/**
		 * Saves the zip bytes, base64-encoded, in the export property, where exportBytes reads
		 * them back.
		 */
		@Override protected final Try<Void> importValidBytes(matrix.db.Context pctx, byte[] bytes) {
			String _PROG = _persistency().progName();
			String _IMPORT = _persistency().propExport();
			String enc_bytes = Base64.getEncoder().encodeToString(bytes);
			return Try.m.of( () -> {
								MQLCommand.exec( pctx, "mod program $1 property $2 value $3", new String[] { _PROG, _IMPORT, enc_bytes });
								return (Void) null;
							});
		}

		/**
		 * Returns the stored export zip, decoded from the base64 text importValidBytes wrote.
		 */
		@Override public final Try<byte[]> exportBytes(matrix.db.Context ctx) {
			String _PROG = _persistency().progName();
			String _IMPORT = _persistency().propExport();

			return Try.m.of( () -> {
								String benc_bytes = MQLCommand.exec( ctx, "print program $1 select $2 dump $3", new String[] { _PROG, "property[" + _IMPORT + "].value", "|" });
								return Base64.getDecoder().decode(benc_bytes);
				});
		}

		/**
		 * Writes the JSON as gzip then base64 into the RTV property and the timestamp into the TS
		 * property with one MQL command, so both are set by the same call; getCache and getTS read
		 * them back.
		 */
		protected Try<Void> _deployJsonOnProps( matrix.db.Context ctx, JsonObject o, long ats) {
			String _PROG = _persistency().progName();
			String _RTV = _persistency().propRTV();
			String _TS = _persistency().propTS();
			String _PREFIX = _persistency().config();

			return Try.m.of( () -> {
						// gzipped then base64 encoded
						String ser = o.toString();
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						OutputStream z = new GZIPOutputStream(bo);
						z.write(ser.getBytes("UTF-8"));
						// Closing the gzip stream writes its trailer; taking the bytes before
						// close would leave the gzip data incomplete.
						z.close();
						byte[] bytes = bo.toByteArray();
						bo.close();

						String b64 = Base64.getEncoder().encodeToString(bytes);
						if ( log.isTraceEnabled() )
							log.trace("Base64 (prefix={}, taille={}): {}", _PREFIX, b64.length(), b64);
						else
							log.debug("Base64 (prefix={}): taille={}", _PREFIX, b64.length());
						MQLCommand.exec( ctx, "mod program $1 property $2 value $3 property $4 value $5", new String[] { _PROG, _RTV, b64, _TS, Long.toString(ats) });
						return (Void) null;
			});
		}

		/**
		 * Removes the RTV and TS properties; afterwards getTS yields nothing, so deploy treats the
		 * next model as new and DeployRuntime loads nothing. The export property stays.
		 */
		protected Try<Boolean> _undeployOnProps( Context ctx) {
			String _PROG = _persistency().progName();
			String _RTV = _persistency().propRTV();
			String _TS = _persistency().propTS();
			return Try.m.of( () -> {
						MQLCommand.exec( ctx, "mod program $1 remove property $2 remove property $3", new String[] {_PROG, _RTV, _TS});
						return Boolean.TRUE;
						 });
		}
	}
	

	// Precommit persistency and blob script mapping
	// ---------------------------------------------
	static class JPODeployPersistencyForPrecommit extends JPODeployPersistency {
		/**
		 * With no argument the prefix is the ADL_ODT_UUID environment value; without that variable
		 * the property names are unprefixed.
		 */
		private JPODeployPersistencyForPrecommit() {
			super( "emxDataSetupProgram", "PreCommit_Auth", "PreCommit_RTV", "PreCommit_TS", System.getenv("ADL_ODT_UUID"));
		}
		private JPODeployPersistencyForPrecommit(String s) {
			super( "emxDataSetupProgram", "PreCommit_Auth", "PreCommit_RTV", "PreCommit_TS", s);
		}

		/**
		 * Script body for a precommit trigger, read from the deployed JSON rather than from a
		 * file. The first getFullBody call looks it up and keeps the result, failure included, in
		 * _s for the life of the instance. getTS always returns -1.
		 */
		private static class KweBodyBlobbedProperty extends KweBodyPersistence {
			private final String _opening;
			private final String _n /*n*ame*/;
			private final String _ty /*p*e*/;
			private final String _c /*o*nfig*/;
			private Try<Maybe<String>> _s = null;

			private KweBodyBlobbedProperty( String opening, String script, String type, String config) {
				super(); _opening = opening; _n = script; _ty = type; _c = config;
			}

			@Override public String getExprName() {
				return _n;
			}
			
			@Override public long getTS(Object obj) {
				return -1;
			}

			// The body is fetched once from the deployed runtime cache
			@Override public String getFullBody(Object obj) {
				if ( null == _s ) {
					// Builds a runtime over a fresh persistency with the same config, loads the
					// cached trigger map and takes the body of the first entry under the
					// lower-cased opening whose rule name equals _n.
					_s = KweExportImport.getDeployRuntime( _c == null ? new JPODeployPersistencyForPrecommit() : new JPODeployPersistencyForPrecommit(_c))
									  .getLoadedCache((matrix.db.Context)obj)
  									  .map( omapo -> omapo.flatMap( mapo -> Maybe.m.ofOpt(
									                                         mapo.getOrDefault( _opening.toLowerCase(), Collections.emptyList())
		  								                                                           .stream() 
												                                                   .filter( z -> _n.equals(z.x1))
																								   .map( z -> z.x3)
																								   .findFirst()
																							)
															)
									   );

					log.debug("Body for {}/{}/{} = {}", _opening, _n, _ty, _s);
				}
				KweLogger.newBLSelect( obj, _opening, _n, _ty);
				// Unwraps the kept result, passing the first message at the Try level and the
				// second at the Maybe level.
				return _s.get("Error while fetching script").get("No matching script");
			}
		} // KweBodyBlobbedProperty

		static class KweBlobScriptMapper implements KweScriptMappers.Blob {
			// param: "[type][script]" or "[type][script][config]", or a plain script name
			@Override public IKweExecutionManager.IKweScript getScriptFromParameter(String opening, String param) {
				// Example: "[Part][Check][X]" gives type Part, script Check and config X;
				// "[Part][Check]" leaves config null; a value not starting with '[' is the script
				// name with an empty type. This is the bracket form deployJson writes into trigger
				// inputs.
				String script = param;
				String type = "";
				String config = null;
				if ( script.startsWith("[") ) {
					int i = script.indexOf("][");
					type = script.substring( 1, i);
					int e = script.indexOf(']',i+2);
					script = script.substring( i + 2, e);
                    // Text remaining past the "][" after the script name means a config group,
                    // which runs up to the next ']'.
                    if ( param.length() > e+2 ) {
						int e2 = param.indexOf(']', e+2);
						config = param.substring(e+2,e2);
					}
				}
				// The script is named "$Blob/" plus the rule name, and its body comes from
				// KweBodyBlobbedProperty.
				return new KweScriptImpl( opening, "$Blob/" + script, Either.m.right(new KweBodyBlobbedProperty( opening, script, type, config)));
			}
		}
	} // JPODeployPersistencyForPrecommit (end)


	// Deploy
	// ------
	private static class JPODeployForPrecommit extends JPODeploy {

		/**
		 * Program named in each precommit trigger this class adds; _triggerUndeploy removes only
		 * precommit triggers whose program part starts with this name and '('.
		 */
		private static final String _triggerProgName = "EKLProgramJPO";
		/**
		 * Delete check triggers are recognized by this opening together with this manager program,
		 * whose input lists the check names to run.
		 */
		private static final String _triggerDeleteOpening = "DeleteCheck";
		private static final String _triggerManagerName = "emxTriggerManager";
		/**
		 * Input names put in the manager's input: the plain name when an item gets the check
		 * directly, the consolidated name when an item's input is copied from an ancestor; types
		 * and relationships each have their own pair.
		 */
		private static final String _triggerDeleteTypeObjectName = "TypeAllDeleteCheckForPrecommitDelete";
		private static final String _triggerDeleteTypeConsolidatedObjectName = "TypeAllDeleteCheckForPrecommitDeleteWithoutInheritance";
		private static final String _triggerDeleteRelationshipObjectName = "RelationshipAllDeleteCheckForPrecommitDelete";
		private static final String _triggerDeleteRelationshipConsolidatedObjectName = "RelationshipAllDeleteCheckForPrecommitDeleteWithoutInheritance";

		/**
		 * Names of types or relationships to touch when removing triggers; an empty list means all
		 * of them.
		 */
		private final List<String> _restrictedTypesOrRelationships;

		private JPODeployForPrecommit(List<String> restrictedTypesOrRelationships, String config)  {
			super((JPODeployPersistency)(config == null ? new JPODeployPersistencyForPrecommit() : new JPODeployPersistencyForPrecommit(config)));
			_restrictedTypesOrRelationships = restrictedTypesOrRelationships;
		}

		// Removes the precommit triggers set by this program, then the delete check triggers
		private Try<Void> _triggerUndeploy( matrix.db.Context ctx, List<String> openings) {
			// Runs three passes: precommit triggers on types, then on relationships, then delete
			// check inputs. In the first two, a trigger is removed when its opening, lower-cased,
			// is in openings and its program part starts with EKLProgramJPO( on an item allowed by
			// the restriction list; triggers of other programs are only warned about. The reduce
			// keeps the first failure in list order.
			return
				// Precommit triggers
				// ------------------
				// Types
				KweUtils.Try.m.of(() -> MQLCommand.exec(ctx, "list type $1 select $2 $3 dump $4",
											            new String[] { "*", "name", "immediatetrigger", "tcl" }))
					.flatMap( sr -> KweDictionary.SplitElement.split(sr)
													 .stream()
													 .map( e -> {
															// Each split element holds the name first and the
															// trigger list second. A trigger reads
															// <opening>Precommit:<program>(...), so
															// "deletePrecommit:EKLProgramJPO(...)" gives opening
															// delete.
															String ty = e.liste.get(0).liste.get(0).chaine;

															List<String> lrmTrigs = new ArrayList<>(); 
															SplitElement sse = e.liste.get(1);
															for ( SplitElement e2: sse.liste) {
																String trig = e2.chaine;
																if (null == trig || "".equals(trig))
																	continue;
																int i = trig.indexOf("Precommit:");
																if (i == -1)
																	continue;
																String openTy = trig.substring(0, i);
																String openLow1 = openTy.toLowerCase();
																if ( ! openings.contains(openLow1)) {
																	log.debug( "Precommit trigger ignored: {}", openTy);
																	continue;
																}

																String rest = trig.substring( i + "Precommit:".length()); // the string after "Precommit:"
																// We don't overwrite a trigger programmed by someone else
																if ( ! rest.startsWith(_triggerProgName + "("))
																	log.warn("Precommit trigger already used by another program: {}/{}", ty, e2);
																else
																	lrmTrigs.add(openLow1);
															}
															return Tuple.make( ty, lrmTrigs);
													})
													.filter( p -> (_restrictedTypesOrRelationships.isEmpty() || _restrictedTypesOrRelationships.contains( p.x1)) && ! p.x2.isEmpty())
													.flatMap( p -> p.x2.stream().map( o -> Try.m.of( () -> {
																	log.debug("Removing trigger on type: {}/{}", p.x1, o);
																	MQLCommand.exec( ctx, "mod type $1 remove trigger $2 precommit", new String[] { p.x1, o});
																	return (Void) null;
											 })))
											 .reduce( KweUtils.Try.m.of ( () -> (Void) null),
													  (itry,ctry) -> itry.flatMap( ig -> ctry)))
				// Relationships
				.map( ig -> MQLCommand.exec(ctx, "list relationship $1 select $2 $3 dump $4",
											            new String[] { "*", "name", "immediatetrigger", "tcl" }))
				.flatMap( sr -> KweDictionary.SplitElement.split(sr)
													 .stream()
													 .map( e -> {
															String ty = e.liste.get(0).liste.get(0).chaine;

															List<String> lrmTrigs = new ArrayList<>(); 
															SplitElement sse = e.liste.get(1);
															for ( SplitElement e2: sse.liste) {
																String trig = e2.chaine;
																if (null == trig || "".equals(trig))
																	continue;
																int i = trig.indexOf("Precommit:");
																if (i == -1)
																	continue;
																String openTy = trig.substring(0, i);
																String openLow1 = openTy.toLowerCase();
																if ( ! openings.contains( openLow1)) {
																	log.debug( "Precommit trigger ignored: {}", openTy);
																	continue;
																}

																String rest = trig.substring( i + "Precommit:".length()); // the string after "Precommit:"
																// We don't overwrite a trigger programmed by someone else
																if ( ! rest.startsWith(_triggerProgName + "("))
																	log.warn("Precommit trigger already used by another program: {}/{}", ty, e2);
																else
																	lrmTrigs.add(openLow1);
															}
															return Tuple.make( ty, lrmTrigs);
													})
													.filter( p -> (_restrictedTypesOrRelationships.isEmpty() || _restrictedTypesOrRelationships.contains( p.x1)) && ! p.x2.isEmpty())
													.flatMap( p -> p.x2.stream().map( o -> Try.m.of( () -> {
																	log.debug("Removing trigger on relationship: {}/{}", p.x1, o);
																	MQLCommand.exec( ctx, "mod relationship $1 remove trigger $2 precommit", new String[] { p.x1, o});
																	return (Void) null;
											 })))
											 .reduce( KweUtils.Try.m.of ( () -> (Void) null),
													  (itry,ctry) -> itry.flatMap( ig -> ctry)))
				// Delete check triggers
				// ---------------------
				.map( ig -> {
					// For each kind, gathers per item the input words of its delete check manager
					// triggers. When an item has two such triggers, the list holding the plain
					// name is kept with that name switched to the consolidated one; otherwise the
					// later list wins.
					for ( String kind: new String[] { "type", "relationship" }) {
						String triggerToFind = "type".equals(kind)
                                                     ? _triggerDeleteTypeObjectName
						                             : _triggerDeleteRelationshipObjectName;
						String triggerConsolidated = "type".equals(kind)
                                                     ? _triggerDeleteTypeConsolidatedObjectName
						                             : _triggerDeleteRelationshipConsolidatedObjectName;
						String sr2 = MQLCommand.exec(ctx, "list $1 $2 select $3 $4 $5 $6 dump $7",
				                                  new String[] { kind, "*", "name", "immediatetrigger.name", "immediatetrigger.opening", "immediatetrigger.input", "tcl" });
						Map<String,Pair<String,List<String>>> triggerInput = new HashMap<>();
						for ( SplitElement s2: KweDictionary.SplitElement.split(sr2) ) {
							String tyn = s2.liste.get(0).liste.get(0).chaine;
							if ( ! _restrictedTypesOrRelationships.isEmpty() && ! _restrictedTypesOrRelationships.contains(tyn))
								continue;
							Pair<String, List<String>> ret = null;

							List<SplitElement> mn2n = s2.liste.get(1).liste; // names
							List<SplitElement> mn2t = s2.liste.get(2).liste; // openings
							List<SplitElement> mn2i = s2.liste.get(3).liste; // inputs

							// no trigger gives a single empty value
							if ( ! "".equals(mn2t.get(0).chaine) )
								for ( int k = 0; k < mn2t.size(); k++ ) {
									if ( _triggerDeleteOpening.equals(mn2t.get(k).chaine) 
                                             && _triggerManagerName.equals(mn2n.get(k).chaine)) {
										List<String> args = new ArrayList<>(Arrays.asList( mn2i.get(k).chaine.split(" ")));
										ret = triggerInput.put( tyn, Tuple.make( tyn, args)); // returns the previously stored value
										if ( ret != null) {
											List<String> to_e = null;
											if ( ret.x2.contains(triggerToFind) )
												to_e = ret.x2; // previous value contained the trigger to be unmanaged, clean it
											else if ( args.contains(triggerToFind) )
												to_e = args; // current value contained the trigger to be unmanaged, clean it
											if ( to_e != null ) {
												List<String> cf = new ArrayList<>(to_e);
												cf.set( cf.indexOf(triggerToFind), triggerConsolidated);
												triggerInput.put( tyn, Tuple.make( tyn, cf));
											} // to_e
										} // ret
									}
								} // k
					} // s2
	
					if ( log.isDebugEnabled() )
						log.debug( "#{} to be cleaned: {}", kind, triggerInput.values()
																			 .stream()
																			 .filter( p -> p.x2.contains(triggerConsolidated) || p.x2.contains(triggerToFind))
                                                                             .collect( Collectors.counting()));
	
					// Consolidated name present: the whole delete check trigger is removed;
					// deployJson adds that name only when it creates the item's trigger from an
					// ancestor's input. Plain name alone: the trigger is removed. Plain name among
					// others: the manager is set again with the other words, so [Other,
					// TypeAllDeleteCheckForPrecommitDelete] becomes input Other.
					for ( Pair<String, List<String>> p: triggerInput.values()) {
						if ( p.x2.contains(triggerConsolidated) ) {
							log.debug("  {} to trigger remove (consolidated): {}", kind, p.x1);
							MQLCommand.exec( ctx, "mod $1 $2 remove trigger delete check", new String[] { kind, p.x1});
						}
						else if ( p.x2.contains(triggerToFind) ) {
							if ( p.x2.size() == 1 ) {
								log.debug("  {} to trigger remove (only one): {}", kind, p.x1);
								MQLCommand.exec( ctx, "mod $1 $2 remove trigger delete check", new String[] { kind, p.x1});
							}
							else {
								log.debug("  {} to trigger modify: {}", kind, p.x1);
								String input = p.x2.stream().filter( s -> ! triggerToFind.equals(s)).collect( Collectors.joining(" "));
								MQLCommand.exec( ctx, "mod $1 $2 add trigger delete check $3 input $4", new String[] { kind, p.x1, "emxTriggerManager", input });
							}
						}
					}
				} // kind
				return (Void) null;
			}); // map
		} // _triggerUndeploy

	  	/**
	  	 * Deploys the precommit variant: writes the properties, removes this program's earlier
	  	 * precommit triggers for the openings, then adds one precommit trigger per deployed rule
	  	 * and sets up delete checks for rules under the delete opening. Returns one deferred
	  	 * compile per trigger added.
	  	 */
	  	@Override
		protected Try<List<Supplier<KweUtils.Try<KweExpression>>>> deployJson(matrix.db.Context ctx, JsonObject o, long ats) {
			// Only the precommit openings are handled here, not the init/compute ones
			List<String> openings = Collections.emptyList();
			// Without the setup service the opening list stays empty, so no old trigger is removed
			// and every entry is skipped below.
			IKweSetupDataXMLParser sss = (IKweSetupDataXMLParser)KweInterfacesServices.getBRServicesWithCache();
			if ( null != sss ) { 
				// Openings come from precommit opening sets; ids starting with init_, compute_ or
				// ux_init_ are left out.
				openings = sss.getOpeningSets(ctx).stream()
										   .filter( os -> KweBRServices.isPrecommitOpeningSet(os.getId()))
										   .flatMap( os -> os.getOpenings().stream())
										   .map( op -> op.getId())
										   .filter( s -> ! s.startsWith("init_") && ! s.startsWith("compute_") && ! s.startsWith("ux_init_"))
										   .collect( Collectors.toList());
			}
			final List<String> fOpenings = openings;

			// Old triggers are removed before new ones are added, so a rule dropped from the model
			// loses its precommit trigger.
			return _deployJsonOnProps( ctx, o, ats).flatMap( u -> _triggerUndeploy( ctx, fOpenings))
												   .flatMap( u -> Try.m.of( () -> {
												   	Map<String, List<Quadruple<String,String,String,Map<String,String>>>> m = persistency().deserialize(o);
				
													String prefix = _persistency().config();

													// scripts are compiled on demand
													List<Supplier<KweUtils.Try<KweExpression>>> lam = new ArrayList<>();
													Set<String> lDelTypRels = new HashSet<>();
													for ( Map.Entry<String,List<Quadruple<String,String,String,Map<String,String>>>> e: m.entrySet() ) {
											
														// Trigger keys are compared as they come from the
														// JSON, without lower-casing.
														if ( ! fOpenings.contains( e.getKey() )) {
															log.debug("Trigger not supported yet: {}", e.getKey());
															continue;
														}
											
														for ( Quadruple<String,String,String,Map<String,String> > g: e.getValue()) {
															String addTrigger = "type";
															String objectId = "${OBJECTID}";
															String to = g.x2;
															// Typenames under the delete opening are collected
															// for the delete check setup after this loop.
															if ( "delete".equals(e.getKey()) )
																lDelTypRels.add(g.x2);

										 					// A "Relation." prefix marks a relationship and is
										 					// stripped from the target name. Other names count
										 					// as types only when a type listing for that name
										 					// contains it; otherwise they are treated as
										 					// relationships. The object macro follows:
										 					// ${OBJECTID} for types, ${RELID} for relationships.
										 					if ( g.x2.startsWith("Relation.") ) {
																addTrigger = "relationship";
																objectId = "${RELID}";
																to = to.substring("Relation.".length());
															}
															else {
																String remsg = MQLCommand.exec( ctx, "list type $1 select $2 dump", new String[] { g.x2, "name" });
																if ( ! remsg.contains( g.x2 ) ) {
																	// it's a relationship
																	addTrigger = "relationship";
																	objectId = "${RELID}";
																}
															}
				
															log.debug("Adding trigger on {}: {}/{}/{}", addTrigger, g.x2, e.getKey(), g.x1);
															// Example: rule Check on type Part with prefix X
															// gives "[Part][Check][X]" and input
															// "$Blob/[Part][Check][X] ${OBJECTID} ${EVENT}",
															// which KweBlobScriptMapper parses back. For
															// relationships the typename keeps its "Relation."
															// prefix here while the MQL target drops it.
															String realBL = "[" + g.x2 + "][" + g.x1 + "]" + (prefix == null ? "" : "[" + prefix + "]");
															String realBLInput = "$Blob/" + realBL + " " + objectId + " ${EVENT}";
															MQLCommand.exec( ctx, "mod $1 $2 add trigger $3 precommit $4 input $5",
															 new String[] { addTrigger, to,
																		   e.getKey(),
																		   _triggerProgName, realBLInput});
				
														// Deferred compile: resolves the configured Blob
														// mapper, builds the script for this opening and
														// bracket string and asks it for its expression; a
														// missing mapper or a Left result throws inside the
														// Try.
														lam.add( () -> Try.m.of(() -> {
															  KweScriptMappers.Blob sm = KweConfiguration.get(KweScriptMappers.Blob.class);
	
															  if (sm == null)
																	throw new Exception("No blob mapper");
															  Either<String,?> eb = ((KweScriptImpl)sm.getScriptFromParameter( e.getKey(), realBL)).expr(ctx);

															  log.debug("  Plugged script: {}", eb);
															  if ( ! eb.isRight() )
																throw new Exception(eb.left().get());
															  return (KweExpression) eb.right().get();
																			})
														);
														}
													}

													// Delete check setup, run only when some rule uses
													// the delete opening. Each kind is listed once into
													// a map: name to (name, parent name or null, delete
													// check trigger as (program, opening, input words)
													// or null). When an item lists several DeleteCheck
													// triggers, the last one is kept.
													if ( ! lDelTypRels.isEmpty() ) {
														Map<String, Triple<String,String,Triple<String,String,List<String>>>> mRels = new HashMap<>();
														Map<String, Triple<String,String,Triple<String,String,List<String>>>> mTypes = new HashMap<>();

														// name -> (name, derived, delete check trigger (name, opening, inputs))
														for ( String kind: new String[] { "type", "relationship" }) {
															Map<String, Triple<String,String,Triple<String,String,List<String>>>> mTypeRels = "type".equals(kind) ? mTypes : mRels;
															String sr = MQLCommand.exec( ctx, "list $1 $2 select $3 $4 $5 $6 $7 dump $8",
																				  new String[] { kind, "*", "name", "derived", "immediatetrigger.name", "immediatetrigger.opening", "immediatetrigger.input", "tcl"});
															for ( SplitElement e: KweDictionary.SplitElement.split(sr) ) {
																String ty = e.liste.get(0).liste.get(0).chaine;
																// An empty derived value means the item has no
																// parent.
																String tyder = e.liste.get(1).liste.get(0).chaine;
																if ( "".equals(tyder) )
																	tyder = null;
																
																Triple<String,String,List<String>> deleteTrigMn = null;
																List<SplitElement> mn2n = e.liste.get(2).liste; // names
																List<SplitElement> mn2t = e.liste.get(3).liste; // openings
																List<SplitElement> mn2i = e.liste.get(4).liste; // inputs
																if ( ! "".equals(mn2t.get(0).chaine) )
																	for ( int k = 0; k < mn2t.size(); k++ ) {
																		if ( _triggerDeleteOpening.equals(mn2t.get(k).chaine) )
																			deleteTrigMn = Tuple.make( mn2n.get(k).chaine, _triggerDeleteOpening, new ArrayList<>(Arrays.asList( mn2i.get(k).chaine.split(" "))));
																	}
																mTypeRels.put( ty, Tuple.make( ty, tyder, deleteTrigMn));
															} // e
															log.debug("#{}: {}", kind, mTypeRels.size());
														} // kind

														// For each typename under the delete opening: give
														// the item the check, directly or from its nearest
														// ancestor's input, then add the plain name to every
														// descendant that has its own delete check.
														for ( String type: lDelTypRels ) {
															String to = type;
															String _triggerDeleteObjectName = _triggerDeleteTypeObjectName;
															String _triggerDeleteConsolidatedObjectName = _triggerDeleteTypeConsolidatedObjectName;
															String kind = "type";
							
															if (to.startsWith("Relation.")) {
																kind = "relationship";
																to = to.substring("Relation.".length());
																_triggerDeleteObjectName = _triggerDeleteRelationshipObjectName;
																_triggerDeleteConsolidatedObjectName = _triggerDeleteRelationshipConsolidatedObjectName;
															}
															else {
																String ret = MQLCommand.exec( ctx, "list type $1 select $2 dump", new String[] { to, "name" });
																if ( ! ret.contains( to ) ) {
																	// it's a relationship
																	kind = "relationship";
																	_triggerDeleteObjectName = _triggerDeleteRelationshipObjectName;
																	_triggerDeleteConsolidatedObjectName = _triggerDeleteRelationshipConsolidatedObjectName;
																}
															}

															Map<String, Triple<String,String,Triple<String,String,List<String>>>> mTypeRels = "type".equals(kind) ? mTypes : mRels;
															Triple<String,String,Triple<String,String,List<String>>> ttt = mTypeRels.get(to);
															log.debug("{}: {}", kind, ttt);

															// nearest ancestor (or itself) having a delete check trigger
															Triple<String,String,Triple<String,String,List<String>>> parentTT = ttt;
															Triple<String,String,Triple<String,String,List<String>>> parentTTTestDelete = null;
															// Walks parent links from the item itself until one
															// has a delete check or the chain ends.
															while ( null != parentTT && null == parentTTTestDelete ) {
																if ( null != parentTT.x3 )
																	parentTTTestDelete = parentTT;
																else {
																	String ss = parentTT.x2;
																	parentTT = null;
																	if ( null != ss ) {
																		parentTT = mTypeRels.get(ss);
																	}
																}
															}
															log.debug("  Parent type with delete check: {}", parentTTTestDelete);
															if ( null == ttt.x3 ) { // no delete check on the type itself
																if ( null == parentTTTestDelete ) {
																	// No check anywhere up the chain: the manager is
																	// added with the plain name as its only input.
																	ttt = Tuple.make( ttt.x1, ttt.x2, Tuple.make( _triggerManagerName, _triggerDeleteOpening, new ArrayList(Collections.singletonList(_triggerDeleteObjectName))) );
																	log.debug("    Add trigger manager, with new input: {}", _triggerDeleteObjectName);
																	MQLCommand.exec(ctx, "mod $1 $2 add trigger delete check $3 input $4", new String[] { kind, ttt.x1, _triggerManagerName, _triggerDeleteObjectName});
																}
																else {
																	// Only manager triggers can be extended; any other
																	// program on the ancestor stops the deployment with
																	// an exception.
																	if ( ! parentTTTestDelete.x3.x1.equals(_triggerManagerName))
																		throw new Exception("Parent " + kind + ": " + parentTTTestDelete.x1 + " with unsupported trigger name: " + parentTTTestDelete.x3.x1);
																	// The ancestor's input words are copied, and the
																	// consolidated name is added when neither name is
																	// there. Example: ancestor input [A] gives the item
																	// [A, consolidated name].
																	List<String> tlInputs = new ArrayList<>(parentTTTestDelete.x3.x3);
																	if ( ! parentTTTestDelete.x3.x3.contains(_triggerDeleteObjectName)
																		 && ! parentTTTestDelete.x3.x3.contains(_triggerDeleteConsolidatedObjectName) ) {
																		tlInputs.add(_triggerDeleteConsolidatedObjectName);
																		log.debug("    Add trigger manager, with modified input: {}", tlInputs);
																	}
																	else {
																		log.debug("    Add trigger manager, with same input: {}", tlInputs);
																	}
																	ttt = Tuple.make( ttt.x1, ttt.x2, Tuple.make( parentTTTestDelete.x3.x1, parentTTTestDelete.x3.x2, tlInputs) );
																	// modify the current type with the modified input from the trigger of its parent
																	MQLCommand.exec(ctx, "mod $1 $2 add trigger delete check $3 input $4", new String[] { kind, ttt.x1, _triggerManagerName, tlInputs.stream().collect( Collectors.joining(" ")) });
																}
															}
															else {
																if ( ! ttt.x3.x1.equals(_triggerManagerName))
																	throw new Exception("Deploy " + kind + ": " + ttt.x1 + " with unsupported trigger name: " + ttt.x3.x1);
																if ( ! ttt.x3.x3.contains(_triggerDeleteObjectName)
																	 && ! ttt.x3.x3.contains(_triggerDeleteConsolidatedObjectName) ) {
																	// Mutates the list held in the map, so a later
																	// typename reaching this item finds the name already
																	// there and leaves it.
																	ttt.x3.x3.add(_triggerDeleteObjectName);
																	log.debug("    Modify current trigger input, with {}", ttt.x3.x3);
																	MQLCommand.exec(ctx, "mod $1 $2 add trigger delete check $3 input $4", new String[] { kind, ttt.x1, _triggerManagerName, ttt.x3.x3.stream().collect( Collectors.joining(" ")) });
																}
																else {
																	log.debug("    Nothing to modify");
																}
															}
															// Stored back so later typenames in this loop see
															// the item's new trigger when they search ancestors
															// or descendants.
															mTypeRels.put( ttt.x1, ttt); // the name/derived don't change

															Map<String, Triple<String,String,Triple<String,String,List<String>>>> derivedTypes = new HashMap<>();

															derivedTypes.put( ttt.x1, ttt);
															// getting the derived, given the data
															boolean cont = true;
															// Fixed-point pass: keeps adding items whose parent
															// is already collected until a whole pass adds
															// nothing; put returns null only for a new key.
															// Example: Base, Sub of Base and Leaf of Sub all end
															// up collected even if Leaf is iterated before Sub.
															while ( cont ) {
																cont = false;
																for ( Map.Entry<String, Triple<String,String,Triple<String,String,List<String>>>> kv: mTypeRels.entrySet()) {
																	if ( ! derivedTypes.keySet().contains(kv.getValue().x2)) {
																		continue;
																	}
																	if ( null == derivedTypes.put( kv.getKey(), kv.getValue())  ) {
																		cont = true;
																	}
																}
															}
															// The item itself is removed, leaving only its
															// descendants.
															derivedTypes.remove(ttt.x1);

															log.debug("  Derived {}s: {}", kind, derivedTypes.keySet());
															// Only descendants with their own delete check are
															// updated; each must be a manager trigger or the
															// deployment stops.
															List<Triple<String,String,Triple<String,String,List<String>>>> lderivWithDel = derivedTypes.values().stream().filter( t -> null != t.x3).collect(Collectors.toList());
															log.debug("  Derived {}s with delete check: {}", kind, lderivWithDel);

															for (int i = 0; i < lderivWithDel.size(); i++) {
																Triple<String,String,Triple<String,String,List<String>>> dtt = lderivWithDel.get(i);
																log.debug("    {}: {}", kind, dtt.x1);
																if ( ! dtt.x3.x1.equals(_triggerManagerName))
																	throw new Exception("Derived " + kind + ": " + dtt.x1 + " with unsupported trigger name: " + dtt.x3.x1);
																if ( ! dtt.x3.x3.contains(_triggerDeleteObjectName)
																	 && ! dtt.x3.x3.contains(_triggerDeleteConsolidatedObjectName) ) {
																	dtt.x3.x3.add(_triggerDeleteObjectName);
																	log.debug("      Modify trigger input, with {}", dtt.x3.x3);
																	MQLCommand.exec(ctx, "mod $1 $2 add trigger delete check $3 input $4", new String[] { kind, dtt.x1, _triggerManagerName, dtt.x3.x3.stream().collect( Collectors.joining(" ")) });
																}
																else {
																	log.debug("      Unchanged trigger input: {}", dtt.x3.x3);
																}
															}
														}
													}
				
													log.debug("deploy successful");
													return lam;
		  										  		}));


		}
		/**
		 * Builds the same opening list as deployJson; the properties are removed first, then this
		 * program's precommit triggers and delete check inputs.
		 */
		@Override  protected Try<Boolean> undeploy(matrix.db.Context ctx) {
			List<String> openings = Collections.emptyList();
			IKweSetupDataXMLParser sss = (IKweSetupDataXMLParser)KweInterfacesServices.getBRServicesWithCache();
			if ( null != sss ) { 
				openings = sss.getOpeningSets(ctx).stream()
										   .filter( os -> KweBRServices.isPrecommitOpeningSet(os.getId()))
										   .flatMap( os -> os.getOpenings().stream())
										   .map( o -> o.getId())
										   .filter( s -> ! s.startsWith("init_") && ! s.startsWith("compute_") && ! s.startsWith("ux_init_"))
										   .collect( Collectors.toList());
			}
			final List<String> fOpenings = openings;

			return _undeployOnProps( ctx)
				.flatMap( u -> _triggerUndeploy( ctx, fOpenings))
				.map( b -> {
										 	log.debug("undeploy successful");
											return Boolean.TRUE;
				});
		}
	} // JPODeploy for precommit

	// Deploy for program linked to init/compute BL
	// -------------------------------------------
	private static class JPODeployForInitOrCompute extends JPODeploy {

		/**
		 * Uses the same default precommit persistency as getDeploy, so both read and write the
		 * same property names.
		 */
		private JPODeployForInitOrCompute()  {
			super(new JPODeployPersistencyForPrecommit());
		}

		@Override
	  	protected Try<List<Supplier<KweUtils.Try<KweExpression>>>> deployJson( matrix.db.Context ctx, JsonObject o, long ats) {

			// Writes the properties only and sets no triggers. Each deferred compile builds the
			// rule body straight from the deserialized JSON, whose marker is already replaced.
			return _deployJsonOnProps( ctx, o, ats).map( x -> {
				Map<String, List<Quadruple<String,String,String,Map<String,String>>>> m = persistency().deserialize(o);
				// scripts are compiled on demand
				List<Supplier<KweUtils.Try<KweExpression>>> lam = new ArrayList<>();
				for ( Map.Entry<String,List<Quadruple<String,String,String,Map<String,String>>>> e: m.entrySet() )
					for ( Quadruple<String,String,String,Map<String,String>> g: e.getValue()) {
									lam.add( () -> Try.m.of(() -> {
										  KweExpression ee = KweConfiguration.get(KweExpressionFactory.class)
																							.create(new KweBodyVolatile("??", g.x3));
										  log.debug("  Plugged script: {}", g.x1);
										  return ee;
																	}));
									}
	
										log.debug("deploy successful");
										return lam;
										});
	
		}

		/**
		 * Removes the RTV and TS properties; this variant sets no triggers to remove.
		 */
		@Override  protected Try<Boolean> undeploy(matrix.db.Context ctx) {
			return _undeployOnProps( ctx);
		}
	}





	// Deploy - specific BL
	// --------------------
	private static class JPODeployPersistencyForBL extends JPODeployPersistency {
		/**
		 * BL_ property names, prefixed by the given config when it is not null.
		 */
		private JPODeployPersistencyForBL( String c) {
			super( "emxDataSetupProgram", "BL_Auth", "BL_RTV", "BL_TS", c);
		}
	}
	private static class JPODeployForBL extends JPODeploy {
		private JPODeployForBL(String config)  {
			super(new JPODeployPersistencyForBL(config));
		}

		@Override
	  	protected Try<List<Supplier<KweUtils.Try<KweExpression>>>> deployJson( matrix.db.Context ctx, JsonObject o, long ats) {

			// Same as the init/compute variant: properties only, and one deferred compile per
			// deserialized rule body.
			return _deployJsonOnProps( ctx, o, ats).map( x -> {
				Map<String, List<Quadruple<String,String,String,Map<String,String>>>> m = persistency().deserialize(o);
				// scripts are compiled on demand
				List<Supplier<KweUtils.Try<KweExpression>>> lam = new ArrayList<>();
				for ( Map.Entry<String,List<Quadruple<String,String,String,Map<String,String>>>> e: m.entrySet() )
					for ( Quadruple<String,String,String,Map<String,String>> g: e.getValue()) {
									lam.add( () -> Try.m.of(() -> {
										  KweExpression ee = KweConfiguration.get(KweExpressionFactory.class)
																							.create(new KweBodyVolatile("??", g.x3));
										  log.debug("  Plugged script: {}", g.x1);
										  return ee;
																	})
									);
									}
	
										return lam;
										});
	
		}

		@Override  protected Try<Boolean> undeploy(matrix.db.Context ctx) {
			return _undeployOnProps(ctx);
		}
	}


	// --
	// Engine creation helpers
	// --

	private static class EngineImpl implements Engine {
		/**
		 * The engine only hands back the Deploy it was built with.
		 */
		private final Deploy _deploy;

		private EngineImpl( Deploy d) {
			_deploy = d;
		}
		@Override public Deploy getDeploy() {
			return _deploy;
		}
	}

	// In-memory authoring model
	// ------
    public static class MemoryAuthoring implements AuthoringMemoryCache {
		/**
		 * The private constructor leaves filling this list to subclasses such as AuthoringFromXML.
		 * The inner classes are non-static, so each instance belongs to the model that created it.
		 */
		protected final List<MemoryResourceSet> _rsets = new ArrayList<>();

		/**
		 * Fixed timestamp that always returns a successful value.
		 */
		public class BasicTimestamped implements Timestamped {
			private long _ts;
			public BasicTimestamped(long ts) {
				_ts = ts;
			}
			public KweUtils.Try<KweUtils.Maybe<Long>> getTS(matrix.db.Context ctx) {
				return KweUtils.Try.m.of( KweUtils.Maybe.m.of( Long.valueOf(_ts)));
			}
		}

		public class MemoryRule extends BasicTimestamped implements Rule {
			private final String _name;
			private final String _title;
			private final String _trigger;
			private final String _type;
			protected final String _body;

			private MemoryRule( long ts, String n, String t, String trig, String ty, String b) {
				super(ts);
				_name = n; _title = t; _trigger = trig; _type = ty; _body = b;
			}

			@Override public String name() { return _name; }
			public String title() { return _title; }
			@Override public String trigger() { return _trigger; }
			@Override public String typename() { return _type; }
			/**
			 * Wraps the authored body in a #Prog header and braces, with trueType quoted as the
			 * ThisObject type. The header and "{" take two lines, which _checkKweScripts subtracts
			 * from error lines.
			 */
			@Override public  String body(String trueType) {
							String body = String.join("\n",
									"#Prog EKL(ThisObject : #In \"" + trueType + "\", Parameters: #In RuleContext) : VoidType",
									"{",
									_body ,
									"}");
				return body;
			}
		}
		public class MemoryRuleCheck extends MemoryRule {
			private MemoryRuleCheck( long ts, String n, String t, String trig, String ty, String b) {
				super( ts, n, t, trig, ty, b);
			}

			/**
			 * Same wrapping with an extra Validation output Boolean, used for rules exported with
			 * validation true.
			 */
			@Override public  String body(String trueType) {
							String body = String.join("\n",
								"#Prog EKL(ThisObject : #In \"" + trueType + "\", Parameters: #In RuleContext, Validation : #Out Boolean) : VoidType", "{", _body , "}");
				return body;
			}
		}

		public class MemoryCond extends BasicTimestamped implements ResourceSet2Rule {
			private final Optional<Rule> _r;
			private final String _typename;
			private final Map<String,Object> _cond;

			private MemoryCond( long ts, Optional<Rule> r, String t, Map<String,Object> o) {
				super(ts);
				// The condition map is wrapped as an unmodifiable view of the caller's map.
				_r = r; _typename = t; _cond = Collections.unmodifiableMap(o);
			}
			@Override public Optional<Rule> rule() { return _r; }
			@Override public String redirectionTypename() { return _typename; }
			@Override public Map<String,Object> condition() { return _cond; }
		}

		public class MemoryResourceSet extends BasicTimestamped implements ResourceSet {
			private final String _name;
			private final String _version;
			private final String _id;
			private final Map<String, List<ResourceSet2Rule>> _rules;

			private MemoryResourceSet( long ts, String n, String v, String i, Map<String, List<ResourceSet2Rule>> r) {
				super(ts);
				_name = n; _version = v; _id = i; _rules = Collections.unmodifiableMap(r);
			}
			@Override public String name() { return _name; }
			@Override public String revision() { return _version; }
			@Override public String id() { return _id; }
			@Override public Map<String, List<ResourceSet2Rule>> rules() { return _rules; }
		}


		private MemoryAuthoring() {
		}
		/**
		 * Unmodifiable view typed to the interface; later additions to _rsets show through it.
		 */
		@Override public List<ResourceSet> rsets() {
			return Collections.unmodifiableList(_rsets);
		}
	}

	// Authoring model read from the exported XML
	public static class AuthoringFromXML extends MemoryAuthoring {
        /**
         * Reads the document in two passes: every /Custo/Rules/Rule into a map by Uuid, then every
         * /Custo/Sets/Set with its openings and redirections, linking each redirection to a rule
         * by Uuid. A set's name comes from its Title and its revision is fixed at A.1. Timestamps
         * are parsed as the long milliseconds ExportBuilder writes.
         */
        public AuthoringFromXML( Document xmlDoc) throws XPathExpressionException {
			XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
			xpath.evaluate("/Custo/Header/Version", xmlDoc.getDocumentElement());

			Map<String,/*UUID*/MemoryRule> rules = new HashMap<>();
					org.w3c.dom.NodeList l = (org.w3c.dom.NodeList) xpath.evaluate("/Custo/Rules/Rule", xmlDoc.getDocumentElement(), XPathConstants.NODESET);
					for ( int i = 0; i < l.getLength(); i++) {
						org.w3c.dom.Element _r = (org.w3c.dom.Element) l.item(i);
						String trigger = _r.getAttribute("opening");

						// Uuid, Name, Title, Comment, Validation, TS, Script, ObjectType and Body
						// must be present: XPath returns null for a missing node and
						// getTextContent then throws, ending the constructor.
						String _uuid = ((org.w3c.dom.Element)xpath.evaluate("Uuid", _r, XPathConstants.NODE)).getTextContent();
						String _name = ((org.w3c.dom.Element)xpath.evaluate("Name", _r, XPathConstants.NODE)).getTextContent();
						String title = ((org.w3c.dom.Element)xpath.evaluate("Title", _r, XPathConstants.NODE)).getTextContent();
						String comment = ((org.w3c.dom.Element)xpath.evaluate("Comment", _r, XPathConstants.NODE)).getTextContent();
						boolean validate = Boolean.parseBoolean( ((org.w3c.dom.Element)xpath.evaluate("Validation", _r, XPathConstants.NODE)).getTextContent());
						long ts = Long.parseLong( ((org.w3c.dom.Element)xpath.evaluate("TS", _r, XPathConstants.NODE)).getTextContent());
					
						org.w3c.dom.Element script = (org.w3c.dom.Element)xpath.evaluate("Script", _r, XPathConstants.NODE);
						String type = ((org.w3c.dom.Element)xpath.evaluate("ObjectType", script, XPathConstants.NODE)).getTextContent();
						String body = ((org.w3c.dom.Element)xpath.evaluate("Body", script, XPathConstants.NODE)).getTextContent();

						// Validation true selects MemoryRuleCheck; a second rule with the same
						// Uuid replaces the first.
						rules.put( _uuid, validate ? new MemoryRuleCheck( ts, _name, title, trigger, type, body) : new MemoryRule( ts, _name, title, trigger, type, body));
					}

				List<MemoryResourceSet> lset = new ArrayList<>();
					org.w3c.dom.NodeList ls = (org.w3c.dom.NodeList) xpath.evaluate("/Custo/Sets/Set", xmlDoc.getDocumentElement(), XPathConstants.NODESET);
					for (int i = 0; i < ls.getLength(); i++) {
						org.w3c.dom.Element _rs = (org.w3c.dom.Element) ls.item(i);
						String id = ((org.w3c.dom.Element)xpath.evaluate("OpeningSet", _rs, XPathConstants.NODE)).getTextContent();
						String title = ((org.w3c.dom.Element)xpath.evaluate("Title", _rs, XPathConstants.NODE)).getTextContent();
						String comment = ((org.w3c.dom.Element)xpath.evaluate("Comment", _rs, XPathConstants.NODE)).getTextContent();
						long ts = Long.parseLong( ((org.w3c.dom.Element)xpath.evaluate("TS", _rs, XPathConstants.NODE)).getTextContent());
						Map<String, List<ResourceSet2Rule>> map = new HashMap<>();
							org.w3c.dom.NodeList os = (org.w3c.dom.NodeList) xpath.evaluate("Opening", _rs, XPathConstants.NODESET);
							for (int j = 0; j < os.getLength(); j++) {
								org.w3c.dom.Element _o = (org.w3c.dom.Element) os.item(j);
								String opening = _o.getAttribute("name");
								List<ResourceSet2Rule> l_r2r = new ArrayList<>();
								org.w3c.dom.NodeList red = (org.w3c.dom.NodeList) xpath.evaluate("Redirection", _o, XPathConstants.NODESET);

								for (int k = 0; k < red.getLength(); k++) {
									org.w3c.dom.Element _red = (org.w3c.dom.Element) red.item(k);
									long rts = Long.parseLong( ((org.w3c.dom.Element)xpath.evaluate("TS", _red, XPathConstants.NODE)).getTextContent());
									String factType = "";
									// Type is optional and defaults to an empty typename.
									org.w3c.dom.Element fty = ((org.w3c.dom.Element)xpath.evaluate("Type", _red, XPathConstants.NODE));
									if ( null != fty )
										factType = fty.getTextContent();

									Map<String,Object> cond = new HashMap<>();
									org.w3c.dom.NodeList conds = (org.w3c.dom.NodeList) xpath.evaluate("Cond", _red, XPathConstants.NODESET);
									// Attribute and Value are paired by position, extra unpaired
									// entries are ignored, and several Cond elements merge into
									// one map with later keys winning.
									for (int l2 = 0; l2 < conds.getLength(); l2++) {
										org.w3c.dom.Element _cond = (org.w3c.dom.Element) conds.item(l2);
										// a Cond holds a sequence of Attribute/Value pairs
										org.w3c.dom.NodeList attrs = (org.w3c.dom.NodeList) xpath.evaluate("Attribute", _cond, XPathConstants.NODESET);
										org.w3c.dom.NodeList vals = (org.w3c.dom.NodeList) xpath.evaluate("Value", _cond, XPathConstants.NODESET);
										for (int a = 0; a < attrs.getLength() && a < vals.getLength(); a++)
											cond.put( attrs.item(a).getTextContent(), vals.item(a).getTextContent());
									}

									Optional<Rule> orule = Optional.empty();
									org.w3c.dom.Element ur = ((org.w3c.dom.Element)xpath.evaluate("Uuid", _red, XPathConstants.NODE));
									// A missing Uuid, or one with no matching rule, leaves the
									// redirection without a rule, and serialize then writes no
									// rule_id for it.
									if (ur != null) {
										MemoryRule _rule = rules.get((ur).getTextContent());
										if ( null != _rule)
											orule = Optional.of(_rule);
									}
									l_r2r.add( new MemoryCond( rts, orule, factType, cond));
								}
								// A repeated opening name replaces the earlier list.
								map.put( opening, l_r2r);
							}
					    lset.add( new MemoryResourceSet( ts, title, "A.1", id, map));
					}

			   _rsets.addAll(lset);
		}
	} // AuthoringFromXML



	/**
	 * Builds the XML that AuthoringFromXML reads. Rules and sets are created through rule, check
	 * and set, which also register them; each piece renders its own fragment, and getXML joins
	 * them under Custo with a header.
	 */
	public static class ExportBuilder {
		private final SimpleDateFormat _df;
		private final String _user;
		private final List<Rule> _rules = new ArrayList<>();
		private final List<RSet> _sets = new ArrayList<>();

		// escapes text placed in XML element content
		private static String _xmlText(String s) {
			// "&" is replaced first so the entities added after it are not escaped again. Example:
			// "a<b&c" gives "a&lt;b&amp;c". Only condition attributes and values pass through
			// here; other text is appended raw or inside CDATA, so it must not hold markup or
			// "]]>".
			return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		// ---
		// Rules
		// -----

		public class Rule {
			/**
			 * Random per rule; a redirection points to the rule when this uuid is passed to redir.
			 */
			public final UUID uuid = UUID.randomUUID();
			private final String _xml;

			private Rule(
					String opening,
					String title,
					String name,
					String comment,
					Date ts,
					String type,
					String body,
					boolean validate) {
				// The XML is fixed here; nothing renders the rule again later.
				StringBuffer sb = new StringBuffer();
				sb.append("<Rule opening=\"")
						.append(opening)
						.append("\">\n");
				sb.append("<Uuid>")
						.append(uuid.toString())
						.append("</Uuid>\n");
				sb.append("<Title><![CDATA[")
						.append(title)
						.append("]]></Title>\n");
				sb.append("<Name><![CDATA[")
						.append(name)
						.append("]]></Name>\n");
				sb.append("<Comment><![CDATA[")
						.append(comment)
						.append("]]></Comment>\n");
				sb.append("<Validation>")
						.append(Boolean.toString(validate))
						.append("</Validation>\n");
				// Time in milliseconds, which the reader parses; the formatted date follows in an
				// XML comment after the element, outside the TS text.
				sb.append("<TS>")
						.append(ts.getTime())
						.append("</TS>")
						.append("<!-- ")
						.append(_df.format(ts))
						.append(" -->")
						.append('\n');
				sb.append("<Script>")
						.append('\n')
						.append("<ObjectType>")
						.append(type)
						.append("</ObjectType>")
						.append('\n')
						.append("<Body><![CDATA[")
						.append(body)
						.append("]]></Body>\n")
						.append("</Script>")
						.append('\n');
				sb.append("</Rule>")
						.append('\n');
				_xml = sb.toString();
			}
			public String getXML() {
				return _xml;
			}
		} // Rule
		public Rule rule( String opening,
		                  String title,
						  String name,
						  String comment,
					      Date ts,
			              String type,
						  String body) {
			// Plain rule: validation false, so the reader builds a MemoryRule.
			Rule r = new Rule(opening, title, name, comment, ts, type, body, false);
			_rules.add(r);
			return r;
		}
		public Rule check( String opening,
		                  String title,
						  String name,
						  String comment,
					      Date ts,
			              String type,
						  String body) {
			// Validation rule: the reader builds a MemoryRuleCheck with the extra Validation
			// output.
			Rule r = new Rule(opening, title, name, comment, ts, type, body, true);
			_rules.add(r);
			return r;
		}




		// ----
		// Sets
		// ----
		public class RSetRedirection {
			private final Optional<String> _optFactType; // can be empty for cond-only redirection
			private final Optional<UUID> _optRule;
			private final List<Tuple.Pair<String,String>> _condition = new ArrayList<>();
			private final long _time;
			
			private RSetRedirection( Optional<String> typ, Optional<UUID> oRule, long ts) {
				_optFactType = typ;
				_optRule = oRule;
				_time = ts;
			}
			/**
			 * Conditions keep insertion order and render as Attribute/Value pairs inside one Cond
			 * element.
			 */
			public void cond( String attribute, String val) {
				_condition.add(Tuple.make(attribute,val));
			}

			/**
			 * Type, Cond and Uuid are each written only when present; an absent Uuid gives a
			 * redirection with no rule.
			 */
			public String getXML() {
				StringBuffer sb = new StringBuffer();
				sb.append("<Redirection>\n");
				if (_optFactType.isPresent())
					sb.append("<Type>").append(_optFactType.get()).append("</Type>\n");
				if (! _condition.isEmpty()) {
					sb.append("<Cond>\n");
					for ( Tuple.Pair<String,String> p: _condition)
						sb.append("<Attribute>").append(_xmlText(p.x1)).append("</Attribute><Value>").append(_xmlText(p.x2)).append("</Value>\n");
					sb.append("</Cond>\n");
				}
				if ( _optRule.isPresent() )
					sb.append("<Uuid>").append(_optRule.get().toString()).append("</Uuid>\n");
				sb.append("<TS>").append(_time).append("</TS>").append("<!-- ").append(_df.format(_time)).append(" -->").append('\n');
				sb.append("</Redirection>\n");
				return sb.toString();
			}
		} // Set::RSetRedirection
		public class RSetOpening {
			private final String _op;
		    private final List<RSetRedirection> _redirs = new ArrayList<>();

			private RSetOpening(String op) {
				_op = op;
			}

			public RSetRedirection redir(Optional<String> typ, Optional<UUID> oU, long ts) {
				RSetRedirection rr = new RSetRedirection( typ, oU, ts);
				_redirs.add(rr);
				return rr;
			}

			public String getXML() {
				StringBuffer sb = new StringBuffer();
				sb.append("<Opening name=\"").append(_op).append("\">\n");
				for (RSetRedirection r: _redirs) {
					sb.append(r.getXML());
				}
				sb.append("</Opening>\n");
				return sb.toString();
			}
		} // Set::RSetOpening
		public class RSet {
			private final String _header;
			private final List<RSetOpening> _openings = new ArrayList<>();

			/**
			 * The header is fixed at construction; the reader uses OpeningSet as the set id and
			 * Title as its name.
			 */
			private RSet(String opening, String title, String name, String comment, Date ts) {
				StringBuffer sb = new StringBuffer();
				sb.append("<OpeningSet>").append(opening).append("</OpeningSet>").append('\n')
				  .append("<Title><![CDATA[").append(title).append("]]></Title>").append('\n')
				  .append("<Name><![CDATA[").append(name).append("]]></Name>").append('\n')
				  .append("<Comment><![CDATA[").append(comment).append("]]></Comment>").append('\n')
				  .append("<TS>").append(ts.getTime()).append("</TS>").append("<!-- ").append(_df.format(ts)).append(" -->").append('\n');
				_header = sb.toString();
			}

			public RSetOpening op(String op) {
				RSetOpening ro = new RSetOpening(op);
				_openings.add(ro);
				return ro;
			}

			public String getXML() {
				StringBuffer sb = new StringBuffer();
				sb.append("<Set>").append('\n').append(_header);
				for (RSetOpening ro: _openings) {
					sb.append(ro.getXML());
				}
				sb.append("</Set>\n");
				return sb.toString();
			}
		}	// RSet
		public RSet set(String opening, String title, String name, String comment, Date ts) {
			RSet rs = new RSet(opening, title, name, comment, ts);
			_sets.add(rs);
			return rs;
		}

		/**
		 * Each call stamps the current time in the header, so two calls on the same builder give
		 * different text. The reader finds Sets and Rules by path, so their order here does not
		 * matter to it.
		 */
		public String getXML() {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<Custo>").append('\n');
			Date ts = new Date();
			long nts = ts.getTime();
			sb.append("<Header>").append('\n')
			  .append("<Version>").append(1).append("</Version>\n")
			  .append("<Comment><![CDATA[...]]></Comment>\n")
			  .append("<ExportedBy>").append('\n')
			  .append("<User>").append(_user).append("</User>").append('\n')
			  .append("<TS>").append(nts).append("</TS>").append("<!-- ").append(_df.format(ts)).append(" -->").append('\n')
			  .append("</ExportedBy>").append('\n')
			  .append("</Header>").append('\n');

			sb.append("<Sets>").append('\n');
			for (RSet rs: _sets) {
				sb.append(rs.getXML());
			}
			sb.append("</Sets>").append('\n');

			sb.append("<Rules>").append('\n');
			for (Rule r: _rules) {
				sb.append(r.getXML());
			}
			sb.append("</Rules>").append('\n');

			sb.append("</Custo>").append('\n');
			return sb.toString();
		}


		/**
		 * Needs the context for the date format of the XML comments and for the exporting user.
		 */
		public ExportBuilder( matrix.db.Context ctx) throws Exception {
			_df = DateFormatUtil.initDateFormat(ctx);
			_user = ctx.getUser();
		}
	} // ExportBuilder



	// ----
	// Bytes available
	// ---

	// Zip with the XML content and a key computed from it
	public static byte[] exportToBytes(matrix.db.Context ctx, ExportBuilder eb) throws Exception {
		// Writes content.xml with the UTF-8 XML, then key.bin with the key derived from those same
		// bytes; getDocumentFromZip recomputes the key from content.xml and rejects a mismatch.
		final Logger log = KweExportImport.log;
	
		log.debug("Creation du zip memoire");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);

		log.debug("Ajout entree dans zip memoire: {}", zipXMLEntry);
		z.putNextEntry(new ZipEntry(zipXMLEntry));
		byte[] bytes = eb.getXML().getBytes(StandardCharsets.UTF_8);
		z.write(bytes);
		z.closeEntry();

		log.debug("Ajout entree dans zip memoire: {}", zipKEYEntry);
		z.putNextEntry(new ZipEntry(zipKEYEntry));
		// The key comes from the exact bytes written to the entry, so any change to content.xml
		// makes the check fail.
		z.write( _keyFromBytes(bytes));
		z.closeEntry();

		// Closing writes the zip's central directory before the bytes are taken.
		z.close();
		return bo.toByteArray();
	}

	private static byte[] _keyFromBytes(byte[] bxml) throws Exception {
		// The key is the UTF-8 form of the string hashToStampedKey returns for the XML bytes;
		// export and import both derive it here.
		String key =  IPLMDictionaryStringUtilities.hashToStampedKey(bxml);
		return key.getBytes(StandardCharsets.UTF_8);
	}



    /**
     * Reads until read returns -1; on a ZipInputStream that is the end of the current entry, not
     * of the whole zip.
     */
    public static byte[] InputStream_readAllBytes(InputStream is) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024]; int r = 0;

        while ( ( r = is.read( buf, 0, buf.length)) != -1 )
            baos.write( buf, 0, r);

        baos.flush();
        return baos.toByteArray();
    }


	/**
	 * Validates an export zip: each entry must be content.xml or key.bin, both must be present,
	 * the XML must parse, and key.bin must equal the key recomputed from content.xml. Example: a
	 * zip with an extra entry returns INCONSISTENT_ZIP_FILE. An IOException gives
	 * INVALID_ZIP_FILE, and any other exception the text "Unable to check validity".
	 */
	public static KweUtils.Either<String,Document> getDocumentFromZip(byte[] bytes) {
		final Logger log = KweExportImport.log;

		try {
			Document xmlDoc = null;
			byte[] bxmlContent = null, key = null;

			log.debug("Lecture du zip memoire");
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			try (ZipInputStream z = new ZipInputStream(bi)) {
			ZipEntry e = z.getNextEntry();
			while( null != e) {
				String n = e.getName();
				log.debug("Lecture entree du zip memoire: {}", n);
				if ( zipXMLEntry.equals(n) ) {
					bxmlContent = InputStream_readAllBytes(z);
					com.matrixone.jsystem.xml.XMLReader reader = new com.matrixone.jsystem.xml.XMLReader();
					// Decodes as UTF-8, matching exportToBytes.
					org.xml.sax.InputSource src = new org.xml.sax.InputSource( new InputStreamReader( new ByteArrayInputStream(bxmlContent), StandardCharsets.UTF_8));

					xmlDoc = reader.parseDocument(src);
					if ( null == xmlDoc ) {
						return KweUtils.Either.m.left(INVALID_XML_FILE);
					 }
				}
				else if ( zipKEYEntry.equals(n)) {
					key = InputStream_readAllBytes(z);
				}
				else {
					return KweUtils.Either.m.left(INCONSISTENT_ZIP_FILE);
				}
				e = z.getNextEntry();
			}
			z.close();
			}
			bi.close();

			// Checked after the loop because the entries can come in either order.
			if ( null == key || null == xmlDoc )
				return KweUtils.Either.m.left(INCONSISTENT_ZIP_FILE);
			if ( ! Arrays.equals( key, _keyFromBytes(bxmlContent)))
				return KweUtils.Either.m.left(INCONSISTENT_ZIP_FILE);

			return KweUtils.Either.m.right(xmlDoc);
		}
		catch (IOException _iox) {
			return KweUtils.Either.m.left(INVALID_ZIP_FILE);
		}
		catch (Exception _ex) {
			return KweUtils.Either.m.left("Unable to check validity");
		}
	}


	// Engine for specific program(s):
	public static Engine getEngine( Deploy d) { 
		// Wraps a Deploy so callers reach it through Engine.getDeploy.
		return new EngineImpl( d);
	}

	// Deploys for standard programs
	//============================
	public static Deploy getDeploy() { 
		// Precommit deploy over all types and relationships with the default persistency prefix.
		return new JPODeployForPrecommit(Collections.emptyList(), null);
	}
	public static Deploy getDeployForODT(List<String> restrictedTypesOrRelationships) {
		// Both environment variables are required, and the config becomes prefix_suffix. Example:
		// run and u1 give run_u1, so the TS property is run_u1_PreCommit_TS.
		String prefix = System.getenv("ODT_LOG_NAME");
		String suffix = System.getenv("ADL_ODT_UUID");
		if (prefix == null || suffix == null)
			throw new RuntimeException("Not in ODT context (missing ODT_LOG_NAME or ADL_ODT_UUID)");
		return new JPODeployForPrecommit(restrictedTypesOrRelationships, prefix + "_" + suffix);
	}
	public static Deploy getDeployInitOrComputeForODT() {
		// Init/compute deploy over the default precommit persistency.
		return new JPODeployForInitOrCompute();
	}
	public static Deploy getDeployForBL( String config) {
		// BL deploy whose property names carry the given config prefix, or none when it is null.
		return new JPODeployForBL(config);
	}

	public static Engine.DeployRuntime getDeployRuntime( DeployPersistency dp) {
		// Each call builds a new runtime; loaded JSON is shared through the named SLRU cache, not
		// through this object.
		return new DeployRuntime(dp);
	}

} // KweExportImport
