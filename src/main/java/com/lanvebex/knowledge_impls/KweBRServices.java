/*
 * Hands out business-rule service objects and builds the opening catalogue they use. Factory
 * methods return either an unbound wrapper or a direct instance. A wrapper binds, on its first
 * call, to a service object kept in a shared SLRU cache. The cache key is built from the context's
 * identity, a dictionary timestamp read through MQL, the tenant and the role. Each service object
 * reflectively loads a PRM implementation that some calls delegate to. fillWithOpenings reads
 * CATRule and CATRuleExit resources from the knowledge path and the classpath, then replays each
 * exit XML tree into a BusinessRulesRoot. getOpeningSets serves opening sets parsed once from
 * AppResourceSet XML descriptions, with a filtered copy for cloud contexts.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweBROpening;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweOpening;
import com.lanvebex.knowledge_itfs.IKweOpeningParameter;
import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweBRError;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.matrixone.jdom.input.SAXBuilder;
import com.matrixone.jsystem.xml.SAXReader;
import com.matrixone.jsystem.xml.XMLReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementation of business rules and opening mechanisms for
 * the handling of BusinessRules and their associated services
 */
public class KweBRServices extends KweBRServicesAdapter
implements IKweBRServicesInternal, IKweSetupDataXMLParserInternal {
  public static final String strJPOforCATRule_Prefix = "kweBR_";
  /**
   * BR Opening Set name of preCommit Triggers
   */
  public static final String preCommitOpeningSet = "PrecommitTriggerOpenings";
  /**
   * Calls equals on the constant, so a null set name returns false instead of throwing.
   */
  public static boolean isPrecommitOpeningSet(String openingSetName) {
    return preCommitOpeningSet.equals(openingSetName);
  }
  /**
   * Prefix used for Initialization Opening names
   */
  public static final String newInitOpeningPrefix = "init_";
  /**
   * Prefix used for Computation Opening names
   */
  public static final String newComputeOpeningPrefix = "compute_";
  /**
   * Prefix used for Initialization Opening names for UX
   */
  public static final String newInitForUXOpeningPrefix = "ux_init_";
  /**
   * BRServices Opening Set name of typing Business Rules
   */
  public static final String forTypingOpeningSet = "CATPLMBusinessLogicForTyping";
  /**
   * Id of the typing opening whose isUsingAllTypes answers true.
   */
  public static final String forTypingVaultsOpening = "INFRAVaultsSelection";
  /**
   * Id of the typing opening that cloneForCloud drops from the typing set.
   */
  public static final String forTypingStoreOpening = "INFRAStoreSelection";
  /**
   * BRServices Opening Set name of main Business Rules
   */
  public static final String forMainOpeningSet = "CATPLMBusinessLogic";
  /**
   * Id of the main-set opening that cloneForCloud replaces with a client-only copy.
   */
  public static final String forMainAuthoringPropagationOpening = "PLMAuthoringDefaultPropagationScope";
  /**
   * Files whose names start with this prefix may keep parameters of unsupported types. The two
   * derived file names are added to the read list only when ADL_ODT_IN is set.
   */
  private static final String forODTOpeningSet_prefix = "CATPLMBusinessLogicForODT";
  private static final String forODTOpeningSet = forODTOpeningSet_prefix + ".xml";
  private static final String forODTOpeningSet2 = forODTOpeningSet_prefix + "2.xml";
  /**
   * Delegate created by reflection in the constructor. It stays null when loading fails or the
   * cache choice is not 0, 1 or 2.
   */
  private KweBRServicesAdapter _PRM_BRServices;
  static final boolean _proto = true;
  /**
   * Shared across all wrappers so that each one gets a distinct index, which shows up in its
   * toString and in traces.
   */
  static final AtomicLong _br_counter = new AtomicLong();
  /**
   * getBRServicesWithCacheForCtx first looks the cache up through an equal literal, and creates it
   * under this name when it is absent.
   */
  private final static String sBRServicesCache = "BRServicesCache"; 
  /**
   * Unbound facade returned by the token-gated factories. It binds lazily to the cached services
   * of the first context it is called with, and then forwards every interface call to them.
   */
  static class BRServicesWrapper implements IKweBRServicesInternal, IKweSetupDataXMLParserInternal  {
    /**
     * Set once, together with _ctx, on the first call; never replaced afterwards.
     */
    private IKweBRServices _brservices = null;
    private Object _ctx = null;
    /**
     * Taken from the shared counter when the wrapper is constructed, so the first wrapper prints
     * as [brsw-0], the next as [brsw-1], and so on.
     */
    private final long _br_idx = _br_counter.getAndIncrement();
    /**
     * On the first call it fetches the cached services for ctx and remembers both. Later calls
     * return them only when the same context object is passed again; any other context gets a
     * trace and a null result.
     */
    private IKweBRServices _getBRservices(final Object ctx) {
      IKweBRServices br = null;
      if (_ctx != null) { // verify context
        // Compares by reference, not equals, so an equal but distinct context object counts as a
        // different context.
        if (_ctx == ctx) {
          br = _brservices;
        } else {
          printBusinessRulesTrace(CKE_PRMCACHE_TRACES , "Same BRServicesWrapper {} called on different context !! IT IS FORBIDDEN", this);
        }
      } else {
        _brservices = KweInterfacesServices.getBRServicesWithCacheForCtx(ctx);
        br = _brservices;
        _ctx = ctx;
        printBusinessRulesTrace(CKE_PRMCACHE_TRACES , "{} plugged to {}", this, br);
      }
      return br;
    }
    @Override
    public String toString() {
      return "[brsw-"+_br_idx+"]";
    }
    @Override
    public int hasOpening(Object context, String openingRef, IKweType triggeredFactType,
        IKweInstance triggeredFactInstance) {
      return _getBRservices(context).hasOpening(context, openingRef, triggeredFactType, triggeredFactInstance);
    }
    @Override
    public int hasOpening(Object context, String openingRef, IKweInstance ctxKWEInstance) {
      return _getBRservices(context).hasOpening(context, openingRef, ctxKWEInstance);
    }
    @Override
    public KweBRError getLastErrorMessage() {
      // Does not go through the bound services. It builds a fresh instance with cache choice 0,
      // which reflectively calls getBRServices on the PRM class, and returns that instance's last
      // error.
      KweBRServices brs = new KweBRServices(0);
      return brs.getLastErrorMessage();
    }
    @Override
    public IKweInstance generateContext(Object context, String openingRef, String rsd_name, String rsd_type, String rsd_id, String criterionName,
        String parameterName) {
      return _getBRservices(context).generateContext(context, openingRef, rsd_name, rsd_type, rsd_id, criterionName, parameterName);
    }
    @Override
    public int executeValidationService(Object context, String openingRef, IKweInstance ctxKWEInstance,
        IKweInstance factKweInstance) {
      return _getBRservices(context).executeValidationService(context, openingRef, ctxKWEInstance, factKweInstance);
    }
    @Override
    public int executeRuleServiceOnPrivilegedAxis(Object context, String openingRef, IKweType triggeredFactType, IKweInstance ctxKWEInstance, IKweInstance axisKWEInstance) {
      return _getBRservices(context).executeRuleServiceOnPrivilegedAxis(context, openingRef, triggeredFactType, ctxKWEInstance, axisKWEInstance);
    }
    @Override
    public int executeRuleService(Object context, String openingRef, IKweInstance ctxKWEInstance, IKweInstance factKweInstance) {
      return _getBRservices(context).executeRuleService(context, openingRef, ctxKWEInstance, factKweInstance);
    }
    @Override
    public int executeComputationService(Object context, String openingRef, IKweInstance ctxKWEInstance, IKweInstance factKweInstance) {
      return _getBRservices(context).executeComputationService(context, openingRef, ctxKWEInstance, factKweInstance);
    }
    @Override
    public int executeComputationServiceOnPrivilegedAxis(Object context, String openingRef, IKweType triggeredFactType, IKweInstance ctxKWEInstance, IKweInstance factKweInstance) {
      return _getBRservices(context).executeComputationServiceOnPrivilegedAxis(context, openingRef, triggeredFactType, ctxKWEInstance, factKweInstance);
    }
    @Override 
    public int executeConsolidationService(Object context, String openingRef, IKweInstance ctxKWEInstance, IKweInstance factKweInstance, IKweBRServices.IAccumulator accumulator) {
      return _getBRservices(context).executeConsolidationService(context, openingRef, ctxKWEInstance, factKweInstance, accumulator);
    }
    @Override
    public int compileExpression(Object context, KweExpression expr) {
      // The casts here and in the methods below require the bound object to implement the internal
      // interfaces; otherwise a ClassCastException is raised at the call.
      return ((IKweBRServicesInternal)_getBRservices(context)).compileExpression(context, expr);
    }
    @Override
    public int compileExpressionWithClean(Object context, KweExpression expr) {
      return ((IKweBRServicesInternal)_getBRservices(context)).compileExpressionWithClean(context, expr);
    }
    @Override
    public List<IKweOpeningSet> getOpeningSets(Object context) {
      // Opening sets still depend on the context passed, because cloud contexts get filtered
      // copies.
      return ((IKweSetupDataXMLParser)_getBRservices(context)).getOpeningSets(context);
    }
    @Override
    public List<IKweOpeningSet> getUnfilteredBusinessRuleOpeningSets(Object context) {
      return ((IKweSetupDataXMLParserInternal)_getBRservices(context)).getUnfilteredBusinessRuleOpeningSets(context);
    }
  }
  /**
   * A non-null token is the only check. Each call returns a new unbound wrapper, so separate
   * callers never share binding state.
   */
  public static IKweBRServices getBRServices(KweInterfacesServices.Token token) {
    if (token == null) {
      throw new RuntimeException("Unauthorized use");
    }
    BRServicesWrapper w = new BRServicesWrapper();
    printBusinessRulesTraceWithStack(CKE_CUSTO_TRACES , "BRServicesWrapper(classic) cree : {}" , w);
    return w;
  }
  /**
   * Returns a service object directly, built with cache choice 1. No wrapper and no context
   * binding are involved.
   */
  public static IKweBRServices getBRServicesWithoutCache(KweInterfacesServices.Token token) {
    if (token == null) {
      throw new RuntimeException("Unauthorized use");
    }
    KweBRServices w = new KweBRServices(1);
    printBusinessRulesTraceWithStack(CKE_CUSTO_TRACES , "BRServicesWrapper(no cache) cree : {}" , w);
    return w;
  }
  /**
   * Same result as getBRServices: a new unbound wrapper. The caching happens when the wrapper
   * first binds to a context.
   */
  public static IKweBRServices getBRServicesWithCache(KweInterfacesServices.Token token) {
    if (token == null) {
      throw new RuntimeException("Unauthorized use");
    }
    BRServicesWrapper w = new BRServicesWrapper();
    printBusinessRulesTraceWithStack(CKE_CUSTO_TRACES , "BRServicesWrapper(with cache) cree : {}" , w);
    return w;
  }

  /**
   * Cache key wrapping the composite string built in getBRServicesWithCacheForCtx.
   */
  public static class BRServicesKey {
    public final String tenant_user_role;
    public BRServicesKey(String tenant_user_role) {
      this.tenant_user_role = tenant_user_role;
    }
    public boolean equals(Object o) {
      if ( o instanceof BRServicesKey == false ) return false;
      BRServicesKey other = (BRServicesKey)o;
      // String concatenation turns a null field into "null", so new BRServicesKey(null) equals new
      // BRServicesKey("null"), and their hash codes agree as well.
      return (""+this.tenant_user_role).equals(""+other.tenant_user_role);
    }
    public int hashCode() {
      return (""+this.tenant_user_role).hashCode();
    }
    public String toString() {
      return "["+tenant_user_role+"]";
    }
  }
  /**
   * Value handler for the BRServices cache. It marks an entry stale once its stored time is more
   * than maxAge milliseconds old, and asks for the age to be reset whenever the entry is read.
   */
  public static class TimeAndResetValueUpdate extends KweBasicSLRUCacheManager.ValueHandler {
    final long maxAge;
    public TimeAndResetValueUpdate() {
      maxAge = 120000; // 2 minutes
    }
    @Override
    public boolean resetAgeOnAccess() {
      return true;
    }
    @Override
    public Object getCurrentDate() {
      return System.currentTimeMillis();
    }
    @Override
    public boolean isUptodate(Object currentDate, Object storedDate) {
      // Example: with storedDate 1000 and maxAge 120000, a currentDate of 121000 gives 1000 <=
      // 1000, so the entry is up to date; at 121001 it is stale.
      return ((Long)currentDate)-maxAge <= (Long)storedDate;
    }
    @Override
    public void disposeHandler() { }
  }
  /**
   * Returns null for anything that is not a matrix Context. Otherwise it returns the cached
   * service object for a key derived from this context object, the dictionary timestamp, the
   * tenant and the role, building a new one when the key is absent.
   */
  public static IKweBRServices getBRServicesWithCacheForCtx(KweInterfacesServices.Token token, Object ctx) {
    if (token == null) {
      throw new RuntimeException("Unauthorized use");
    }
    if ( ctx instanceof Context == false ) {
      return null;
    }
    // The cache is created on first use with PROBATION 20, PROTECTED 60 and the time-based value
    // handler. The lookup and the creation are two separate calls to the manager.
    KweBasicSLRUCache<BRServicesKey, IKweBRServices> offeredBRCache = KweBasicSLRUCacheManager.get("BRServicesCache");
    if ( offeredBRCache == null ) {
      Map<String, Object> properties = new HashMap<>();
      properties.put("PROBATION", 20);
      properties.put("PROTECTED", 60);
      properties.put("VALUEHANDLER", new TimeAndResetValueUpdate());
      // Statistics are requested only when ODT_LOG_NAME is set in the environment.
      if (System.getenv("ODT_LOG_NAME") != null) properties.put("WITHSTAT", true);
      offeredBRCache = KweBasicSLRUCacheManager.getOrCreate(sBRServicesCache, properties);
    }
    // Called only for a missing key. The key content is ignored, and each new entry is a fresh
    // instance using cache choice 2.
    KweBasicSLRUCache.CacheFiller<BRServicesKey, IKweBRServices> offeredBRFiller = new KweBasicSLRUCache.CacheFiller<BRServicesKey,IKweBRServices>() {
      public IKweBRServices compute(BRServicesKey useage) {
        KweBRServices w = new KweBRServices(2);
        return w;
      }
    };
    Context context = (Context)ctx;
    String result = null;
    String MQL_TS = "";
    try {
      String defaultText ="DataSetupTimeStamp"; 
      boolean needStoreSuffix = System.getenv("ODT_LOG_NAME") != null;
      String uuidODT = System.getenv("ADL_ODT_UUID");
      // When ODT_LOG_NAME is set, a second property whose name is suffixed with ADL_ODT_UUID is
      // read as well. A change in either value then produces a different key.
      if ( needStoreSuffix ) {
        String defaultText2 =defaultText +"_" + uuidODT;
        result = MQLCommand.exec(context, "print prog $1 select $2 $3 dump", new String[] {"emxPLMDictionaryProgram", "property["+defaultText+"].value", "property["+defaultText2+"].value"} );
      } else { 
        result = MQLCommand.exec(context, "print prog $1 select $2 dump", new String[] {"emxPLMDictionaryProgram", "property["+defaultText+"].value"} );
      }
      printBusinessRulesTrace(CKE_CUSTO_TRACES , "Timestamp computation for BRServices = {}" , result);
    } catch (Exception e) {
      // On any failure the key uses this fixed text, so all failing lookups for the same context,
      // tenant and role share one entry.
      result = "not computed";
      e.printStackTrace();
    }
    String defaultTimeStamp = result;
    // Example: identity hash 42, dump output T, null tenant and role R give
    // "ctxHash:42_TS:T_tenant:_R". A changed dictionary timestamp therefore yields a new key and a
    // new service object.
    MQL_TS = "ctxHash:"+System.identityHashCode(ctx)+"_TS:"+defaultTimeStamp;
    String tenant = context.getTenant();
    MQL_TS += "_tenant:"+( tenant != null ? tenant : "" );
    MQL_TS += "_"+context.getRole();
    BRServicesKey brk = new BRServicesKey(MQL_TS);
    return offeredBRCache.getCachedValue( brk , offeredBRFiller );
  }
  /**
   * Loads the PRM class through this class's loader and calls one of its three static factories: 0
   * is getBRServices, 1 is getBRServicesWithoutCache, 2 is getBRServicesWithCache. Any other value
   * leaves the delegate null. Every reflective or cast failure also sets it to null.
   */
  private KweBRServices(int choixCache) {
    Class<?> brServicesClass = null;
    try {
      ClassLoader loader = KweBRServices.class.getClassLoader();
      brServicesClass = loader.loadClass("com.lanvebex.Knowledge_Procs.KweBRServicesForPRM");
      switch(choixCache) {
      case 0 :
        _PRM_BRServices = (KweBRServicesAdapter) brServicesClass.getMethod("getBRServices").invoke(null);
        break;
      case 1 :
        _PRM_BRServices = (KweBRServicesAdapter) brServicesClass.getMethod("getBRServicesWithoutCache").invoke(null);
        break;
      case 2 :
        _PRM_BRServices = (KweBRServicesAdapter) brServicesClass.getMethod("getBRServicesWithCache").invoke(null);
        break;
      }
    } catch(Exception e) {
      _PRM_BRServices = null;
    }
  }
  @Override
  public String toString() {
    return "[br->"+_PRM_BRServices+"]";
  }
  public KweBRServicesAdapter getPRMImplementation() {
    return _PRM_BRServices;
  }

  @Override
  protected int getCacheType() {
    // Dereferences the delegate, so it requires a successful reflective load.
    return getPRMImplementation().getCacheType();
  }
  @Override
  protected String getCurrentProjectSolution(Object context) {
    String projectSolution = "";
    if ( _PRM_BRServices != null && context instanceof Context ) {
      projectSolution = _PRM_BRServices.getCurrentProjectSolution(context);
    }    
    return projectSolution;
  }
  /**
   * SAX error handler used during schema validation. It prints and counts errors and fatal errors
   * but never rethrows, so the caller checks getNbErrors after parsing. Warnings are printed
   * without being counted.
   */
  public static class KweBRErrorHandlerForXMLOpenings implements ErrorHandler {
    private int _nbErrors;
    public KweBRErrorHandlerForXMLOpenings() {
      _nbErrors = 0;
    }
    public int getNbErrors() {
      return _nbErrors;
    }
    public void resetNbErrors() {
      _nbErrors = 0;
    }
    public void error(SAXParseException exception) throws SAXException {
      exception.printStackTrace();
      _nbErrors++;
    }
    public void fatalError(SAXParseException exception) throws SAXException {
      exception.printStackTrace();
      _nbErrors++;
    }
    public void warning(SAXParseException exception) throws SAXException {
      exception.printStackTrace();
    }
  }
  @Override
  protected IKweType createRuleContextTypeForOpeningID(Object context, String openingID) {
    IKweType kweTypeOfOpeningID = null;
    String strDefaultRuleContext = KweRuleContext.EKL_TYPENAME;
    // Example: for openingID "X" the type name is the EKL type name followed by "_X".
    final String strRuleContextTypeForOpeningID = strDefaultRuleContext+"_"+openingID;

    KweDictionary dictionary = (KweDictionary) KweDictionary.getKweDictionary();
    kweTypeOfOpeningID = dictionary.findTypeWithBuilder(context, strRuleContextTypeForOpeningID, 
        new Function<Object, IKweType>() {
      public IKweType apply(Object context) {
        IKweType ruleCtxType = null;
        Optional<IKweBROpening> ruleOpeningI = getOpeningSets(context).stream()
            .flatMap(opening_set -> opening_set.getBusinessRuleOpenings().stream())
            .filter(opening -> strRuleContextTypeForOpeningID.equals(strDefaultRuleContext+"_"+opening.getId()))
            .findAny();
        if ( ruleOpeningI.isPresent() ) {
          // The cast assumes that business-rule openings come from this class's parsed sets, where
          // they are KweBROpening instances.
          KweOpeningSet.KweBROpening ruleOpening = (KweOpeningSet.KweBROpening)ruleOpeningI.get();
          ruleCtxType = ruleOpening.createKweType(context);
        }
        return ruleCtxType;
      }
      public String toString() {
        return "RuleContextBuilder";
      }
    });
    return kweTypeOfOpeningID;
  }
  /**
   * Accepts a file by its name suffix alone; the directory argument is not consulted.
   */
  public static class CATRuleExitFiltername implements FilenameFilter {
    public boolean accept(File pathname, String name) {
      boolean isCATRuleExit = name.endsWith(KweBRServicesAdapter._catruleexit_end);
      return isCATRuleExit;
    }
  }
  /**
   * Receives start and end element callbacks replayed from CATRuleExit DOM trees. A Script start
   * selects the target opening-type scripts and the script name. Nested Condition elements collect
   * simple conditions into one AND condition. The Script end attaches that condition and the
   * script's rule reference to the target. The pools make equal strings and equal simple
   * conditions share one instance across every document this handler processes.
   */
  class CATRuleExitHandler {
    KweBRServicesAdapter.OpeningTypeScripts _currentOpeningTypeScripts = null;
    String _script_name = null;
    KweBRServicesAdapter.ConditionAND _currentANDCondition = null;
    final KweBRServicesAdapter.BusinessRulesRoot _brRoot;
    final Map<String,KweBRServicesAdapter.pairCATRuleTimestamp> _scripts_rules;
    final Map<String,KweBRServicesAdapter.pairCATRuleTimestamp> _exclusive_scripts_rules;

    /**
     * Maps each string to its first seen instance.
     */
    final Map<String,String> _strings_pool = new HashMap<>();
    /**
     * Relies on ConditionSimple's equals and hashCode so that equal attribute/value pairs map to
     * one shared object.
     */
    final Map<KweBRServicesAdapter.ConditionSimple,KweBRServicesAdapter.ConditionSimple> _simple_conds_pool = new HashMap<>();

    public CATRuleExitHandler(KweBRServicesAdapter.BusinessRulesRoot brRoot,
        Map<String,KweBRServicesAdapter.pairCATRuleTimestamp> scripts_rules,
        Map<String,KweBRServicesAdapter.pairCATRuleTimestamp> exclusive_scripts_rules) {
      _brRoot = brRoot;
      _scripts_rules = scripts_rules;
      _exclusive_scripts_rules = exclusive_scripts_rules;
    }
    /**
     * Null-safe attribute read: it returns null when there is no attribute map or no such
     * attribute.
     */
    private String getNamedItem(NamedNodeMap attributes, String key) {
      String result = null;
      if ( attributes != null ) {
        Node node = attributes.getNamedItem(key);
        if ( node != null ) {
          result = node.getNodeValue();
        }
      }
      return result;
    }
    private String getStringFromPool(String strValue) {
      // Null and empty strings are returned unchanged and never pooled. Any other value is
      // replaced by the first equal instance stored.
      if ( strValue == null || "".equals(strValue) ) return strValue;
      if ( !_strings_pool.containsKey(strValue) ) {
        _strings_pool.put(strValue, strValue);
      }
      return _strings_pool.get(strValue);
    }
    public void startDocument() throws SAXException {
    }
    /**
     * Validates and records one element. Scripts is always accepted. Script needs non-empty
     * OpeningID and ScriptName, and either no Type attribute or a non-empty one. Condition needs
     * non-empty Attribute and Value. Anything else ends in a SAXException that aborts the current
     * document.
     */
    public void startElement(String namespaceURI, String localName,
        String qname, NamedNodeMap attributes) throws SAXException {
      boolean ok = false;
      boolean tagKnown = false;
      boolean attributesValid = false;
      if ( "Scripts".equals(qname) ) {
        tagKnown = attributesValid = ok = true;
      } else if ( "Script".equals(qname) ) {
        tagKnown = true;
        String strOpeningID = getNamedItem(attributes, "OpeningID");
        String strScriptName = getNamedItem(attributes, "ScriptName");
        String strSolutionName = getNamedItem(attributes, "Solution");
        if ( strOpeningID != null && !strOpeningID.equals("") && strScriptName != null && !strScriptName.equals("") ) {
          String strType = getNamedItem(attributes, "Type");
          // An absent Type is accepted and treated as an empty type below, but a present and empty
          // Type is rejected as invalid attributes.
          if (strType == null || !"".equals(strType)) {
            tagKnown = attributesValid = ok = true;
            if(strType == null){
              strType = "";
            }
            boolean isSolutionDefined = strSolutionName != null && !"".equals(strSolutionName);
            strOpeningID = getStringFromPool(strOpeningID);
            strType = getStringFromPool(strType);
            strScriptName = getStringFromPool(strScriptName);
            // With a non-empty Solution attribute, the lookup includes it; otherwise the
            // solution-less lookup is used.
            if ( isSolutionDefined ) {
              _currentOpeningTypeScripts = _brRoot.getOpeningTypeScripts(strOpeningID, strSolutionName, "", strType);
            } else {
              _currentOpeningTypeScripts = _brRoot.getOpeningTypeScriptsWithoutSolution(strOpeningID, "", strType);
            }
            _script_name = strScriptName;
            if ( _currentANDCondition != null ) {
            }
            // Clearing here keeps conditions collected before this Script from being attached to
            // it.
            _currentANDCondition = null;
          }
        }
      } else if ( qname.equals("Condition") ) {
        tagKnown = true;
        String attrName = getNamedItem(attributes, "Attribute");
        String attrValue = getNamedItem(attributes, "Value");
        if ( attrName != null && !"".equals(attrName) && attrValue != null && !attrValue.equals("") ) {
          attributesValid = ok = true;
          // The AND condition is created lazily, so a Script with no Condition children keeps a
          // null condition.
          if ( _currentANDCondition == null ) {
            _currentANDCondition = new ConditionAND();
          }
          attrName = getStringFromPool(attrName);
          attrValue = getStringFromPool(attrValue);
          KweBRServicesAdapter.ConditionSimple condSimple = 
              new KweBRServicesAdapter.ConditionSimple(attrName, attrValue);
          boolean isPresent = _simple_conds_pool.containsKey(condSimple);            
          if ( isPresent ) condSimple = _simple_conds_pool.get(condSimple);
          else _simple_conds_pool.put(condSimple, condSimple);
          _currentANDCondition.addSubCondition( condSimple );
        }
      }
      // tagKnown records that the tag was recognised and attributesValid that its attributes
      // were valid. The SAXException text reflects the first check that failed.
      if ( !ok ) {
        String strError = "Erreur";
        // Example: an element named Foo produces "invalid start tag : Foo"; a Script without
        // OpeningID produces "invalid attributes : ..." because the tag was recognised.
        if ( !tagKnown ) strError = "invalid start tag : "+qname;
        else if ( !attributesValid ) strError = "invalid attributes : "+attributes;
        throw new SAXException(strError);
      }
    }
    /**
     * Only Scripts, Condition, and a Script with a selected target are accepted; any other end tag
     * throws. The Script end is where the rule reference and the collected AND condition are
     * handed to the target.
     */
    public void endElement(String namespaceURI, String localName,
        String qname) throws SAXException {
      boolean ok = false;
      if ( "Scripts".equals(qname) ) {
        ok = true;
        // A condition still pending when Scripts closes is only traced, not attached to anything.
        if ( _currentANDCondition != null ) {
          printBusinessRulesTrace( CKE_CUSTO_TRACES, "condition misplaced");
        } 
      } else if ( "Script".equals(qname) ) {
        if ( _currentOpeningTypeScripts != null ) {
          ok = true;
          String name = null;
          KweBRServicesAdapter.CacheNameExpressionBuilderCATRule cnebr = null;
          // The rule file name is the script name plus the CATRule suffix, and it is looked up in
          // the exclusive map first.
          name = _script_name + KweBRServicesAdapter._catrule_end;
          if (_exclusive_scripts_rules.containsKey(name)) {
            cnebr = new KweBRServicesAdapter.CacheNameExpressionBuilderCATRule(_script_name, _exclusive_scripts_rules.get(name), true);
          } else {
            // When the name is in neither map, the builder receives a null timestamp pair.
            cnebr = new KweBRServicesAdapter.CacheNameExpressionBuilderCATRule(_script_name, _scripts_rules.get(name), false);
          }
          _currentOpeningTypeScripts.addANDCondition( cnebr, _brRoot, _currentANDCondition);
          // Reset so that the next Script starts with no conditions.
          _currentANDCondition = null;
        }
      } else if ( "Condition".equals(qname) ) {
        ok = true;
      }
      if ( !ok ) {
        String strError = "invalid end tag : "+qname;
        throw new SAXException(strError);
      }
    }
    public void endDocument() throws SAXException {
    }
  }

  /**
   * Reads the file line by line while the reader reports ready, appending a newline after each
   * line. Any exception is swallowed, so a missing file yields an empty string and a failure
   * mid-way yields the text read so far.
   */
  public static String readFile(String path) {
    StringBuffer strbuff = new StringBuffer();
    try {
      File file = new File(path);
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file.getAbsolutePath())));
      while (in.ready()) {
        strbuff.append(in.readLine());
        strbuff.append('\n');
      }
      in.close();
    } catch(Exception e) { }
    return strbuff.toString(); 
  }
  /**
   * Initialization-on-demand holder: the path is computed once, on the first getKnowledgePath
   * call. It starts from the CATKnowledgePath environment variable, falling back to the system
   * property of the same name. It then appends every classpath resources/knowledge directory, then
   * every resources/knowledge directory found two levels above each vplm resource.
   */
  private static class LazyHolder_KnowledgePath {
    public static final String INSTANCE = getKnowledgePathInit();
    private static String getKnowledgePathInit() {
      String localCKP = System.getenv("CATKnowledgePath");
      if ( localCKP == null ) localCKP = System.getProperty("CATKnowledgePath");
      Enumeration<URL> allKnowledgeURLs = null;
      try {
        allKnowledgeURLs = KweBRServices.class.getClassLoader().getResources("resources/knowledge");
      } catch (IOException e) {
        e.printStackTrace();
      }
      for ( ; allKnowledgeURLs != null && allKnowledgeURLs.hasMoreElements() ; ) {
        URL url = allKnowledgeURLs.nextElement();        
        File f = fromURLtoFile(url);
        if ( f != null && f.exists() && f.isDirectory() )
          localCKP = (localCKP == null ? "" : localCKP + File.pathSeparator) + f ;
      }
      Enumeration<URL> allVPMURLs = null;
      try {
        allVPMURLs = KweBRServices.class.getClassLoader().getResources("vplm");
      } catch (IOException e) {
        e.printStackTrace();
      }
      for ( ; allVPMURLs != null && allVPMURLs.hasMoreElements() ; ) {
        URL vpmURL = allVPMURLs.nextElement();        
        File fvpm = fromURLtoFile(vpmURL);
        if ( fvpm != null ) {
          try {
            // Any exception while deriving this directory, such as a vplm location without two
            // parent levels, only skips that entry.
            File fKnowledge = new File(new File(fvpm.getParentFile().getParentFile(), "resources"),"knowledge");
            if ( fKnowledge != null && fKnowledge.exists() && fKnowledge.isDirectory() )
              localCKP = (localCKP == null ? "" : localCKP + File.pathSeparator) + fKnowledge;
          } catch(Exception e) { };
        }
      }
      // Null when neither the variable nor the property is set and no directory was found.
      return localCKP;
    }
  }
  public static String getKnowledgePath() {
    return LazyHolder_KnowledgePath.INSTANCE;
  }
  /**
   * A parsed CATRuleExit document together with the URL it came from and whether it was found
   * under the exclusive scripts folder.
   */
  static class pairCATRuleExitDocument {
    final URL knowledgeURL;
    final boolean isExclusiveScripts;
    final Document document;
    pairCATRuleExitDocument(URL knowledgeURL, boolean isExclusiveScripts, Document document) {
      this.knowledgeURL = knowledgeURL;
      this.isExclusiveScripts = isExclusiveScripts;
      this.document = document;
    }
  }
  /**
   * Depth-first replay of a DOM element tree as start and end callbacks. Non-element nodes such as
   * text and comments are skipped. A SAXException from the handler stops the walk of the whole
   * document.
   */
  private static void nodeIterator(Node node, CATRuleExitHandler redir_handler) throws SAXException {
    if (!(node instanceof Element)) {
      return;
    }
    String namespaceURI = node.getNamespaceURI();
    String localName = node.getLocalName();
    String qname = node.getNodeName();
    redir_handler.startElement(namespaceURI, localName, qname, node.getAttributes());
    NodeList nl = node.getChildNodes();
    if (nl != null) {
      int length = nl.getLength();
      for (int i = 0; i < length; i++) {
        Node currentNd = nl.item(i);
        nodeIterator(currentNd, redir_handler);
      }
    }
    redir_handler.endElement(namespaceURI, localName, qname);
  }
  @Override
  public void fillWithOpenings(Object context,
      final BusinessRulesRoot brRoot, String resourceSetPath) {
    //read CATKnowledgePath content
    final String strCATKnowledgePath = getKnowledgePath();
    if (strCATKnowledgePath != null) {
      printBusinessRulesTrace(CKE_CUSTO_TRACES , "pseudo-CATKnowledgePath : {}" , strCATKnowledgePath);
      XMLReader builder = new XMLReader();
      org.w3c.dom.Document domFile = null;

      FilenameFilter catRuleExitFilter = new FilenameFilter() {
        public boolean accept(File f, String name) {
          return name.endsWith(_catruleexit_end);
        }
      };

      // split treats the separator as a regular expression; both ":" and ";" match literally.
      String[] directories = strCATKnowledgePath.split(File.pathSeparator);
      int nb_directories = directories.length;

      FilenameFilter catRuleFilter = new FilenameFilter() {
        public boolean accept(File f, String name) {
          return name.endsWith(_catrule_end);
        }
      };
      Map<String,pairCATRuleTimestamp> scripts_rules = new HashMap<>();
      Map<String,pairCATRuleExitDocument> scripts_ruleExits = new HashMap<>();
      for ( int indDir = 0 ; indDir < nb_directories ; indDir++ ) {
        try {
          // Each knowledge directory contributes its scripts subfolder, searched in path order, so
          // earlier directories take precedence for equal file names.
          File directory = new File(directories[indDir], _script_dir);
          if (directory.isDirectory()) {
            File[] filesArr = directory.listFiles(catRuleFilter);
            int rulefiles = filesArr.length;
            for ( int currentRuleFile = 0; currentRuleFile < rulefiles; currentRuleFile++) {
              if ( ! scripts_rules.containsKey( filesArr[currentRuleFile].getName() ) ) { 
                // The timestamp is the file's last-modified time, or -1 when the file no longer
                // exists.
                scripts_rules.put(filesArr[currentRuleFile].getName(), new pairCATRuleTimestamp(filesArr[currentRuleFile].toURI().toURL(),false, filesArr[currentRuleFile].exists() ? filesArr[currentRuleFile].lastModified() : -1));
              }
            }
            File[] filesArr2 = directory.listFiles(catRuleExitFilter);
            int catEntFiles = filesArr2.length;
            for(int currentEntFile = 0; currentEntFile < catEntFiles; currentEntFile++) {
              if ( ! scripts_ruleExits.containsKey( filesArr2[currentEntFile].getName() ) ) {
                // Exit files are parsed immediately. A parse or I/O failure lands in the catch
                // below and skips the rest of that directory, not the remaining directories.
                domFile = builder.parseDocument(new FileInputStream(filesArr2[currentEntFile]));
                scripts_ruleExits.put(filesArr2[currentEntFile].getName(), new pairCATRuleExitDocument(filesArr2[currentEntFile].toURI().toURL(), false, domFile));
              }
            }
          }
        } catch (Exception e) {
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "Error while listing <scripts> CATRule/CATRuleExit files : {}" , e.toString());
          domFile = null;
        }
      }  
      try {
        // Every ls.txt on the classpath lists "name:timestamp" lines. Example: "A.CATRule:123"
        // registers A.CATRule with timestamp 123, unless that name was already found on disk.
        Enumeration<URL> listOfURLs = KweBRServices.class.getClassLoader().getResources("resources/knowledge/scripts/ls.txt");
        for ( ; listOfURLs.hasMoreElements() ; ) {
          URL plannedFilesListURL = listOfURLs.nextElement();
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "Knowledge URLs list file : {}" , plannedFilesListURL);
          // The catch wraps the whole enumeration, so a line without a numeric timestamp, or a
          // parse error, stops processing of all remaining listings in this pass.
          try(Scanner s = new Scanner(plannedFilesListURL.openStream()) ) {
            while ( s.hasNextLine() ) {
              String fLine = s.nextLine();
              String[] foundFileNameTimestamp = fLine.split(":");
              if ( foundFileNameTimestamp != null && foundFileNameTimestamp[0].endsWith(".CATRule") 
                  && !scripts_rules.containsKey(foundFileNameTimestamp[0]) ) {
                // Resolved in the same classpath folder as the listing. Names without a matching
                // resource are ignored.
                URL presentFile = KweBRServices.class.getClassLoader().getResource("resources/knowledge/scripts/"+foundFileNameTimestamp[0]);
                if ( presentFile != null ) {
                  printBusinessRulesTrace(CKE_CUSTO_TRACES , "Existing rule file : <{}>" , presentFile);
                  scripts_rules.put(foundFileNameTimestamp[0], new pairCATRuleTimestamp(presentFile, false, Long.parseLong(foundFileNameTimestamp[1])));
                }
              }
              if ( foundFileNameTimestamp != null && foundFileNameTimestamp[0].endsWith(".CATRuleExit") 
                  && !scripts_ruleExits.containsKey(foundFileNameTimestamp[0]) ) {
                URL presentFile = KweBRServices.class.getClassLoader().getResource("resources/knowledge/scripts/"+foundFileNameTimestamp[0]);
                if ( presentFile != null ) {
                  // Exit documents from listings ignore the timestamp field; only the name is
                  // used.
                  BufferedInputStream stream = new BufferedInputStream(presentFile.openStream());
                  domFile = builder.parseDocument(stream);
                  scripts_ruleExits.put(foundFileNameTimestamp[0], new pairCATRuleExitDocument(presentFile, false, domFile));
                }
              }
            }
          }
        }
      } catch(Exception e) {
        printBusinessRulesTrace(CKE_CUSTO_TRACES , "Error while listing <scripts> CATRule/CATRuleExit URLs : {}" , e.toString());
        domFile = null;          
      }

      // Exclusive rules are kept apart so that endElement can mark their references as exclusive.
      Map<String,pairCATRuleTimestamp> exclusive_scripts_rules = new HashMap<>();      
      for ( int indDir = 0 ; indDir < nb_directories ; indDir++ ) {
        try {
          File directory = new File(directories[indDir], _exclusive_script_dir);
          if (directory.isDirectory()) {
            File[] filesArr = directory.listFiles(catRuleFilter);
            int rulefiles = filesArr.length;
            for ( int currentRuleFile = 0; currentRuleFile < rulefiles; currentRuleFile++) {
              // A rule name already found among the ordinary scripts always wins, so the exclusive
              // map holds only names absent from both maps.
              if ( ( !scripts_rules.containsKey( filesArr[currentRuleFile].getName() ) )
                  && ( !exclusive_scripts_rules.containsKey( filesArr[currentRuleFile].getName() ) ) ) {
                exclusive_scripts_rules.put(filesArr[currentRuleFile].getName(), new pairCATRuleTimestamp(filesArr[currentRuleFile].toURI().toURL(), true, filesArr[currentRuleFile].exists() ? filesArr[currentRuleFile].lastModified() : -1));
              }
            }
            File[] filesArr2 = directory.listFiles(catRuleExitFilter);
            int catEntFiles = filesArr2.length;
            for(int currentEntFile = 0; currentEntFile < catEntFiles; currentEntFile++) {
              // Exit documents share one map with the ordinary scripts, so an ordinary exit file
              // shadows an exclusive one of the same name.
              if ( ! scripts_ruleExits.containsKey( filesArr2[currentEntFile].getName() ) ) {
                domFile = builder.parseDocument(new FileInputStream(filesArr2[currentEntFile]));
                scripts_ruleExits.put(filesArr2[currentEntFile].getName(), new pairCATRuleExitDocument(filesArr2[currentEntFile].toURI().toURL(), true, domFile));
              }
            }
          }
        } catch (Exception e) {
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "Error while listing <exclusivescripts> CATRule/CATRuleExit files : {}" , e.toString());
          domFile = null;
        }
      }
      try {
        Enumeration<URL> listOfURLs = KweBRServices.class.getClassLoader().getResources("resources/knowledge/exclusivescripts/ls.txt");
        for ( ; listOfURLs.hasMoreElements() ; ) {
          URL plannedFilesListURL = listOfURLs.nextElement();
          try(Scanner s = new Scanner(plannedFilesListURL.openStream()) ) {
            while ( s.hasNextLine() ) {
              String fLine = s.nextLine();
              String[] foundFileNameTimestamp = fLine.split(":");
              if ( foundFileNameTimestamp != null && foundFileNameTimestamp[0].endsWith(".CATRule") 
                  && ( !scripts_rules.containsKey(foundFileNameTimestamp[0]) ) 
                  && ( !exclusive_scripts_rules.containsKey(foundFileNameTimestamp[0]) ) ) {
                URL presentFile = KweBRServices.class.getClassLoader().getResource("resources/knowledge/exclusivescripts/"+foundFileNameTimestamp[0]);
                if ( presentFile != null ) {
                  printBusinessRulesTrace(CKE_CUSTO_TRACES , "Existing rule file : <{}>" , presentFile);
                  exclusive_scripts_rules.put(foundFileNameTimestamp[0], new pairCATRuleTimestamp(presentFile, true, Long.parseLong(foundFileNameTimestamp[1])));
                }
              }
              if ( foundFileNameTimestamp != null && foundFileNameTimestamp[0].endsWith(".CATRuleExit") 
                  && !scripts_ruleExits.containsKey(foundFileNameTimestamp[0]) ) {
                URL presentFile = KweBRServices.class.getClassLoader().getResource("resources/knowledge/exclusivescripts/"+foundFileNameTimestamp[0]);
                if ( presentFile != null ) {
                  BufferedInputStream stream = new BufferedInputStream(presentFile.openStream());
                  domFile = builder.parseDocument(stream);
                  scripts_ruleExits.put(foundFileNameTimestamp[0], new pairCATRuleExitDocument(presentFile, true, domFile));
                }
              }
            }
          }
        }
      } catch(Exception e) {
        printBusinessRulesTrace(CKE_CUSTO_TRACES , "Error while listing <exclusivescripts> CATRule/CATRuleExit URLs : {}" , e.toString());
        domFile = null;          
      }
      // A single handler processes all documents, so its pools and its current state carry over
      // from one document to the next. HashMap iteration gives no fixed document order.
      CATRuleExitHandler redir_handler = new CATRuleExitHandler(brRoot, scripts_rules, exclusive_scripts_rules);
      for (Iterator<Map.Entry<String, pairCATRuleExitDocument>> ite = scripts_ruleExits.entrySet().iterator(); ite.hasNext();) {
        try {
          pairCATRuleExitDocument pair_doc = ite.next().getValue();
          domFile = pair_doc.document;
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "Redirection file read : <{}>" , pair_doc.knowledgeURL);
          if ( domFile != null ) {
            redir_handler.startDocument();
            // Only the document's root element is walked; comments or a doctype before it are
            // skipped.
            nodeIterator(domFile.getDocumentElement(), redir_handler);
            redir_handler.endDocument();
          } else {
            printBusinessRulesTrace(CKE_CUSTO_TRACES , "--> File not valid !! Ignored .. <--");
          }
        } catch(Exception e) {
          printBusinessRulesTrace(CKE_CUSTO_TRACES , e.toString());
          domFile = null;
        }               
      }
    }
  }

  /**
   * Named group of openings parsed from one AppResourceSet file, with the file's global scope
   * code. The list is copy-on-write because one set is shared through the static holder by every
   * service instance.
   */
  static class KweOpeningSet implements IKweOpeningSet {
    private final String _resource_set_id;
    private final int _global_scope;
    private final CopyOnWriteArrayList<IKweOpening> _openings;

    private KweOpeningSet(String id, int global_scope) {
      _resource_set_id = id;
      _global_scope = global_scope;
      _openings = new CopyOnWriteArrayList<>();
    }
    
    /**
     * Cloud view of this set. The typing set is copied without the store-selection opening. The
     * main set is copied with the propagation opening replaced by a client-only clone. Every other
     * set is returned as the same instance. Openings kept unchanged in a copy still report the
     * original set from getOpeningSet.
     */
    KweOpeningSet cloneForCloud() {
      if ( KweBRServices.forTypingOpeningSet.equals(_resource_set_id) ) {
        KweOpeningSet forCloudSet = new KweOpeningSet(_resource_set_id,_global_scope);
        List<IKweOpening> forCloud = _openings.stream()
            .filter( op -> KweBRServices.forTypingStoreOpening.equals(op.getId()) == false )
            .collect(Collectors.toList());
        forCloudSet._openings.addAll(forCloud);
        return forCloudSet;
      } else if ( KweBRServices.forMainOpeningSet.equals(_resource_set_id) ) {
        KweOpeningSet forCloudSet = new KweOpeningSet(_resource_set_id,_global_scope);
        List<IKweOpening> forCloud = _openings.stream()
            .map( op ->  {
              if ( KweBRServices.forMainAuthoringPropagationOpening.equals(op.getId()) ) {
                KweBROpening original = (KweBROpening) op;
                // scope 1: client only
                KweBROpening cloneForCloudMode = forCloudSet.new KweBROpening( original._id,
                    original._execution_type, 1, original._attrDefs, null );
                // Null parameters were passed to the constructor and the original list is shared
                // here, so the clone keeps exactly the parsed parameters, including the leading
                // FactType row.
                cloneForCloudMode._openingParms = original._openingParms;
                return cloneForCloudMode;
              }
              return op;
            } )
            .collect(Collectors.toList());
        forCloudSet._openings.addAll(forCloud);
        return forCloudSet;
      }
      return this;
    }

    /**
     * Generic opening. Its parameters are built from rows laid out as name, type, criterion flag,
     * then optional possible values. Rows that are null or shorter than three entries are dropped.
     */
    class KweOpening implements IKweOpening {
      private final Type _opType;
      protected final String _id;
      protected List<IKweOpeningParameter> _openingParms;
      protected KweOpening(Type opType, String id, List<String[]> parmsTab) {
        _opType = opType;
        _id = id;
        // An immutable empty list is kept when no rows are given.
        _openingParms = Collections.emptyList();
        if (parmsTab != null && parmsTab.size() > 0) {
          _openingParms = new ArrayList<>();
          for( String[] current_parms : parmsTab) {
            if(current_parms != null && current_parms.length >= 3) {
              String[] sub_parms = null;
              if(current_parms.length > 3) {
                sub_parms = new String[current_parms.length-3];
                System.arraycopy(current_parms, 3, sub_parms, 0, sub_parms.length);
              }
              // Example: the row {"P","String","TRUE","a","b"} gives parameter P of type String,
              // marked as a criterion, with possible values a and b. A row of exactly three
              // entries has null possible values.
              _openingParms.add(new KweBROpeningParameter(current_parms[0], current_parms[1], "true".equalsIgnoreCase(current_parms[2]), sub_parms));
            }
          } 
        }
      }
      /**
       * Immutable description of one opening parameter, with an optional closed list of allowed
       * values.
       */
      class KweBROpeningParameter implements IKweOpeningParameter {
        private final String _name;
        private final String _type;
        private final boolean _isCriterion;
        private final String[] _possibleValues;
        private KweBROpeningParameter(String name, String type, boolean isCriterion, String[] possibleValues){
          _name = name;
          _type = type;
          _isCriterion = isCriterion;
          _possibleValues = possibleValues;
        }
        public String getName() {return _name;}
        public String getType() {return _type;}
        public boolean isCriterion() {return _isCriterion;}
        public boolean isPossibleValue(String posValue) {
          // Without a value list, or for a null candidate, any value is accepted; otherwise the
          // match is exact and case-sensitive.
          if(_possibleValues == null || _possibleValues.length == 0 || posValue == null) return true;
          for(String ppo : _possibleValues) {
            if(posValue.equals(ppo)) return true;
          }
          return false;
        }
        /**
         * Returns a new mutable copy on each call, or an immutable empty list when no values were
         * declared.
         */
        public List<String> getPossiblesValues() {
          List<String> stl = Collections.emptyList();
          if(_possibleValues != null && _possibleValues.length > 0) {
            stl = new ArrayList<>();
            for(String posValue : _possibleValues ) {
              stl.add(posValue);
            }
          }
          return stl;
        }
      } 
      /**
       * Example: opening X in set CATPLMBusinessLogic has full id "CATPLMBusinessLogic|X".
       */
      public String getFullId() {
        return _resource_set_id+"|"+_id;
      }
      public String getId() {
        return _id;
      }
      public Type getOpeningType() {
        return _opType;
      }
      public List<IKweOpeningParameter> getParameters(){
        return _openingParms;
      }
      public IKweOpeningSet getOpeningSet() {
        return KweOpeningSet.this;
      }
    }
    /**
     * Business-rule opening. It adds an execution type (1 validation, 2 computation, 3 execution),
     * a scope code (1 client, 2 server, 3 both), and a map from parameter name to type name used
     * to build its rule-context type.
     */
    class KweBROpening extends KweOpening implements IKweBROpening {
      private final int _execution_type;
      private final int _local_scope;
      private final Map<String,String> _attrDefs;
      private KweBROpening(String id, int execution_type, int localBRScope, Map<String,String> attrDefs, List<String[]> parmsTab) {
        super(Type.BusinessRule, id, parmsTab);
        _execution_type = execution_type;
        _local_scope = localBRScope;
        _attrDefs = attrDefs;
      }
      public int getExecutionType() {
        return _execution_type;
      }
      /**
       * Builds the type named EKL_TYPENAME + "_" + id, with the base rule-context type as parent
       * and one attribute per attrDefs entry, each typed by a dictionary lookup of its type name.
       * An empty or null map leaves the attribute array null. Attribute order follows the map's
       * iteration.
       */
      synchronized IKweType createKweType(Object context) {
        String strOpeningContextTypeName = KweRuleContext.EKL_TYPENAME+"_"+this.getId();
        IKweDictionary dictionary = KweInterfacesServices.getKweDictionary();
        IKweType parent = dictionary.findType(context, KweRuleContext.EKL_TYPENAME);
        IKweAttribute[] attributes = null;
        if ( _attrDefs != null ) {
          int tabSize = _attrDefs.size();
          if ( tabSize > 0 ) attributes = new IKweAttribute[_attrDefs.size()];
          int attInd = 0;
          for (Iterator<Map.Entry<String,String>> ite = _attrDefs.entrySet().iterator(); ite.hasNext() ;) {
            Map.Entry<String,String> entr = ite.next();
            String typeName = entr.getValue();
            IKweType attrType = dictionary.findType( context, typeName );
            attributes[attInd] = new KweAttribute( entr.getKey(), attrType );
            ++attInd;
          }
        }
        return new KweType(strOpeningContextTypeName, parent, attributes);
      }
      /**
       * Goes through the dictionary's builder lookup under the same name that
       * createRuleContextTypeForOpeningID uses, with createKweType as the builder.
       */
      public IKweType getKweType(Object context) {
        String strOpeningContextTypeName = KweRuleContext.EKL_TYPENAME+"_"+this.getId();
        return ((KweDictionary)KweDictionary.getKweDictionary()).findTypeWithBuilder( context, strOpeningContextTypeName, 
            new Function<Object, IKweType>() {
          public IKweType apply(Object context) {
            return createKweType(context);
          }
          public String toString() {
            return "RuleContextBuilderFromOpeningSet";
          }
        });
      }
      public int getScope() {
        return _local_scope;
      }
      public boolean isUsingAllTypes() {
        // True only for the vaults-selection opening.
        boolean useAllTypes = KweBRServices.forTypingVaultsOpening.equals( getId() );
        return useAllTypes;
      }
    }
    public String getId() {
      return _resource_set_id;
    }
    public List<IKweOpening> getOpenings() {
      // Read-only view over the live list, so openings added later are visible through it.
      return Collections.unmodifiableList(_openings);
    }
    /**
     * Adders are private and are called only while a set is built, before it is published in the
     * holder.
     */
    private IKweOpening addOpening(String id, Type opType, List<String[]> parmsTab) {
      KweOpening op = new KweOpening(opType, id, parmsTab);
      _openings.add(op);
      return op;
    }
    private IKweBROpening addBROpening(String id, int execution_type, int localBRScope, Map<String,String> attrDefs, List<String[]> parmsTab) {
      KweBROpening op = new KweBROpening(id, execution_type, localBRScope, attrDefs, parmsTab);
      _openings.add(op);
      return op;
    }
  }
  /**
   * Initialization-on-demand holder. The opening sets are parsed once, on the first access, and
   * the same list instance is shared by every KweBRServices.
   */
  private static class LazyHolder_OpeningSets {
    /**
     * Parameter types kept when parsing. Other types are dropped, except in ODT resource sets.
     */
    public static final String[] predefinedParameterTypes = new String[]{ 
      "Boolean", "Integer", 
      "Real", "String",
      "ObjectType", "Feature",
      "List", "ANGLE", "LENGTH" };
    
    public static final CopyOnWriteArrayList<IKweOpeningSet> INSTANCE = getSets();
    
    // 1: client only, 2: server only, 3: client and server, 4: not specified
    private static int fromStringScopeToEnumScope(String localScopeValue) {
      // Matching is exact and case-sensitive. Example: "ServerOnly" gives 2, while null or
      // "serveronly" gives 4.
      int enumScope = 4;
      if ( localScopeValue != null ) {
        if ( "ClientOnly".equals(localScopeValue)) {
          enumScope = 1;
        } else if ( "ServerOnly".equals(localScopeValue) ) {
          enumScope = 2;
        } else if ( "ClientAndServer".equals(localScopeValue) ) {
          enumScope = 3;
        }
      }
      return enumScope;
    }
    /**
     * Resolves one URL per expected XML name: first in each knowledge directory's
     * AppResourceSetDescriptions, then on the classpath under /resources/knowledge and /knowledge,
     * then next to the vplm resource. Each resolved file is parsed into a KweOpeningSet. A file
     * that fails is logged and skipped, and any other failure returns the sets collected so far.
     */
    private static CopyOnWriteArrayList<IKweOpeningSet> getSets() {
      CopyOnWriteArrayList<IKweOpeningSet> opening_sets = new CopyOnWriteArrayList<>();
      try {
        List<IKweOpeningSet> localSets = new ArrayList<>();
        Vector<URL> openingXmlFiles = null;
        String[] xmlFileNames = null;
        String[] validAppXmlFileNames = new String[] { 
            "CATPLMBusinessLogic.xml",
            "CATPLMBusinessLogicForValidationOnServer.xml",
            "CATPLMBusinessLogicForTyping.xml",
            "CATCfgConfigurationBusinessRule.xml",
            "ECMBusinessLogicResources.xml",
            "ENOBusinessLogicNextGenOnServer.xml",
            "ENOXEngineerBusinessLogic.xml",
            "DELCreateMfgItemBusinessLogicServer.xml",
            "PrecommitTriggerOpenings.xml",
            "RouteBusinessLogicResources.xml",
            "QUCBusinessLogicResources.xml",
            // Add here one name per called AppResourceSetDescription xml file
        };
        // In ODT runs, the ODT resource sets are read as well
        if ( System.getenv("ADL_ODT_IN") == null ) {
          openingXmlFiles = new Vector<URL>(validAppXmlFileNames.length);
          xmlFileNames = validAppXmlFileNames;
        } else {
          openingXmlFiles = new Vector<URL>(validAppXmlFileNames.length+2);
          xmlFileNames = new String[validAppXmlFileNames.length+2];
          System.arraycopy(validAppXmlFileNames, 0, xmlFileNames, 0, validAppXmlFileNames.length);
          xmlFileNames[xmlFileNames.length-2] = forODTOpeningSet;
          xmlFileNames[xmlFileNames.length-1] = forODTOpeningSet2;
        }
        //perform reading of several column separated token values
        String knowledgePath = getKnowledgePath();
        String[] directories;
        if (knowledgePath != null) {
          directories = knowledgePath.split( File.pathSeparator ); 
        } else {
          directories = new String[] {};
        }
        // Pre-filling with nulls gives each expected name a slot at the same index; setElementAt
        // below requires that the slot already exists.
        for (int i = 0 ; i<xmlFileNames.length ; i++) {
          openingXmlFiles.add((URL) null);
        }

        int currentDirectory = 0;
        boolean allXmlFiles_test = System.getenv("CKE_ALLAPPXMLS_TEST") != null;
        // The test mode replaces the slot vector with an empty list of every .xml found, so slots
        // no longer match names until the names are rebuilt from the URLs below.
        if ( allXmlFiles_test ) { // behaviour for testing all AppResourceSet xml files
          openingXmlFiles = new Vector<URL>();
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "********************************************");
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "* Unofficial behaviour: all XML files read *");
          printBusinessRulesTrace(CKE_CUSTO_TRACES , "********************************************");
        }
        for ( String directoryName : directories ) {
          File currentDir = new File(directoryName);
          if ( currentDir != null && currentDir.exists() ) {
            if ( allXmlFiles_test ) {
              File subDir = new File(currentDir, "AppResourceSetDescriptions");
              FilenameFilter fnF = new FilenameFilter() { public boolean accept(File dir, String name) { return name.endsWith(".xml"); } };
              File[] xmlFiles = subDir.listFiles(fnF); 
              if ( xmlFiles != null ) {
                for ( File xmlFile : xmlFiles) {
                  if ( xmlFile.exists() ) {
                    // check if already seen
                    boolean alreadySeen = false;
                    // A file name already collected from an earlier directory is skipped, so the
                    // first directory in path order wins.
                    for(URL pUrl : openingXmlFiles) {
                      if (pUrl.getPath().endsWith("/"+xmlFile.getName())) {
                        printBusinessRulesTrace(CKE_CUSTO_TRACES , "Knowledge app file already seen: {}" , xmlFile);
                        alreadySeen = true;
                        break;
                      }
                    }
                    if ( !alreadySeen ) {
                      openingXmlFiles.add( xmlFile.toURI().toURL() );
                    }
                  }
                }
              }
            } else {
              for( int i = 0 ; i<xmlFileNames.length; i++ ) {
                // A slot filled by an earlier directory is never overwritten.
                if ( openingXmlFiles.get(i) == null ) {
                  File subDir = new File(currentDir, "AppResourceSetDescriptions");
                  File xmlFile = new File(subDir, xmlFileNames[i]);
                  if ( xmlFile.exists()) {
                    openingXmlFiles.setElementAt( xmlFile.toURI().toURL(), i );
                  }
                }
              }
            }
          }
          ++currentDirectory;
        }        
        if ( allXmlFiles_test ) {
          xmlFileNames = new String[openingXmlFiles.size()];
          int i = 0;
          for (URL xurl : openingXmlFiles) {
            // Takes the text after the last '/'. Example: ".../AppResourceSetDescriptions/X.xml"
            // gives "X.xml".
            xmlFileNames[i++] = xurl.getFile().substring( xurl.getFile().lastIndexOf('/')+1 );
          }
        }
        if ( openingXmlFiles.contains((URL) null) ) {
          URL pUrl = null;
          for( int i = 0 ; i < xmlFileNames.length; i++ ) {
            if ( openingXmlFiles.elementAt(i) == null ) {
              // The leading slash makes the lookup relative to the classpath root; the /knowledge
              // location is tried only when /resources/knowledge has no such file.
              pUrl = LazyHolder_OpeningSets.class.getResource("/resources/knowledge/AppResourceSetDescriptions/"+xmlFileNames[i]);
              if (pUrl != null) {
                openingXmlFiles.setElementAt(pUrl,i);
              } else {
                pUrl = LazyHolder_OpeningSets.class.getResource("/knowledge/AppResourceSetDescriptions/"+xmlFileNames[i]);
                if ( pUrl != null ) {
                  openingXmlFiles.setElementAt(pUrl,i);
                }
              }
            }
          }
        }
        URL vplmURL = LazyHolder_OpeningSets.class.getResource("/vplm");
        if ( openingXmlFiles.contains((URL) null) ) {
          File fvpm = fromURLtoFile(vplmURL);
          if ( fvpm != null ) {
            // Same two-levels-above-vplm location that the knowledge path uses.
            File localAppXmlResourceDir = new File(new File(fvpm.getParentFile().getParentFile(), "resources"),"knowledge");
            localAppXmlResourceDir = new File(localAppXmlResourceDir, "AppResourceSetDescriptions");
            if ( localAppXmlResourceDir.exists() ) {
              for( int i = 0 ; i<xmlFileNames.length ; i++ ) {
                if ( openingXmlFiles.elementAt(i) != null ) continue;
                File xmlFile = new File(localAppXmlResourceDir, xmlFileNames[i]);
                if ( xmlFile.exists() ) {
                  openingXmlFiles.setElementAt(xmlFile.toURI().toURL(), i );
                }
              }
            }
          }
        }
        URL catKnowledgeURL = null;
        SAXBuilder builder = new SAXBuilder();
        InputStream inputStream = null;
        // Slots that are still null are only traced. Each file has its own try, so one bad file
        // does not stop the others.
        for ( int i = 0 ; i<openingXmlFiles.size() ; i++ ) {
          try {
            catKnowledgeURL = openingXmlFiles.elementAt(i);
            printBusinessRulesTrace(CKE_CUSTO_TRACES , "Knowledge app file : {}" , catKnowledgeURL);
            // Schema validation applies only to names from the official list. ODT files, and
            // unlisted files in test mode, are parsed without it.
            if ( catKnowledgeURL != null && Arrays.asList(validAppXmlFileNames).contains(xmlFileNames[i] ) ) {
              KweBRErrorHandlerForXMLOpenings xmlErrorHandler = new KweBRErrorHandlerForXMLOpenings();
              try {
                URL urlAppSchema = LazyHolder_OpeningSets.class.getResource("/knowledge/AppResourceSetDescriptions/AppResourceSetDescription.xsd");
                // Without the XSD on the classpath, validation is skipped, the error count stays
                // zero, and the file is accepted.
                if ( urlAppSchema == null ) {
                } else {
                  SAXReader parserXsdValidation = new SAXReader();
                  parserXsdValidation.setFeature("http://xml.org/sax/features/validation", true);
                  parserXsdValidation.setFeature("http://apache.org/xml/features/validation/schema", true);
                  parserXsdValidation.setFeature("http://xml.org/sax/features/namespaces", true);
                  parserXsdValidation.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                  // Binds the AppResourceSet namespace to the schema's URL so that validation does
                  // not depend on a location declared in the document.
                  parserXsdValidation.preloadSchemas(new QName[] { new QName("urn:com:lanvebex:AppResourceSet", urlAppSchema.toExternalForm()) });
                  parserXsdValidation.setErrorHandler(xmlErrorHandler);
                  try( InputStream is = catKnowledgeURL.openStream() ) {
                    parserXsdValidation.parse( new BufferedInputStream(is) );
                  }
                }
              } catch(Exception exceptionVerifSchema) {
              }
              if ( xmlErrorHandler.getNbErrors() > 0 ) {
                printBusinessRulesTrace(CKE_CUSTO_TRACES , "Knowledge app file : {} is invalid !!!!", catKnowledgeURL);
                // Rejection goes through the per-file catch, so an invalid file contributes no
                // opening set.
                throw new Exception("Knowledge app file : "+catKnowledgeURL+" is invalid !!!!");
              }
            }
            if ( catKnowledgeURL != null ) {
              try( InputStream is = catKnowledgeURL.openStream() ) {
                 com.matrixone.jdom.Document doc = builder.build(is);
                 com.matrixone.jdom.Namespace appRSNS = com.matrixone.jdom.Namespace.getNamespace("urn:com:lanvebex:AppResourceSet");
                 String currentXmlFileName = xmlFileNames[i];
                 com.matrixone.jdom.Element opeElem = doc.getRootElement();
                 // A root named AppResourceSet2 always gets scope 3. Other roots use their Scope
                 // attribute, and a missing or unknown value becomes 1.
                 int globalScope = 4; 
                 if ( "AppResourceSet2".equals(opeElem.getName()) ) {
                   globalScope = 3; // Default BR Scope (for AppResourceSet2): client and server
                 } else {
                  String strGlobalScope = opeElem.getAttributeValue("Scope");
                  globalScope = fromStringScopeToEnumScope(strGlobalScope);
                  if ( globalScope == 4 ) {
                    globalScope = 1; // Default BR Scope (for other): client only
                  }
                }
                // The set id is the file name without its last four characters. Example:
                // "CATPLMBusinessLogic.xml" gives "CATPLMBusinessLogic".
                KweOpeningSet ruleSet = new KweOpeningSet(new String(currentXmlFileName.substring(0, currentXmlFileName.length()-4)), globalScope);
 
                // Parses the Parameter children of one element into a name-to-type map and a list
                // of rows (name, type, lowercased criterion flag, possible values). Both outputs
                // skip unsupported types, except for ODT files. A repeated name keeps the last
                // type in the map but adds a row each time.
                Function<
                    com.matrixone.jdom.Element,
                    KweUtils.Tuple.Pair<Map<String,String>,List<String[]>>
                   > fullParmParser = (
                       com.matrixone.jdom.Element resourceElement ) -> {
                         List<com.matrixone.jdom.Element> parmsLst = resourceElement.getChildren("Parameter",appRSNS);
                         // Capacity is the parameter count plus one, with load factor 1.0, so
                         // filling the map does not trigger a resize.
                         Map<String,String> attrNameType = new HashMap<>(parmsLst.size()+1, 1.0f);
                         final List<String[]> parmsTab = new ArrayList<>();
                         for (com.matrixone.jdom.Element parmElement : parmsLst ) {
                           String parm_name = parmElement.getAttributeValue("Name");
                           String parm_type = parmElement.getAttributeValue("Type");
                           int ptNdx = 0;
                           for (; ptNdx < predefinedParameterTypes.length ; ptNdx++) {
                             if(predefinedParameterTypes[ptNdx].equals(parm_type)) {
                               parm_type = predefinedParameterTypes[ptNdx];
                               break;
                             }
                           }
                           if(ptNdx == predefinedParameterTypes.length ) {
                             if ( !currentXmlFileName.startsWith(KweBRServices.forODTOpeningSet_prefix) ) {
                               printBusinessRulesTrace(CKE_CUSTO_TRACES , "*********************************");
                               printBusinessRulesTrace(CKE_CUSTO_TRACES , "* Unsupported parameter type: {} for parameter: {} ==> skipped", parm_type, parm_name);
                               printBusinessRulesTrace(CKE_CUSTO_TRACES , "*********************************");
                               continue;
                             }
                             printBusinessRulesTrace(CKE_CUSTO_TRACES , "*********************************");
                             printBusinessRulesTrace(CKE_CUSTO_TRACES , "* Unsupported parameter type: {} for parameter: {} ==> for ODT resource set, tolerated", parm_type, parm_name);
                             printBusinessRulesTrace(CKE_CUSTO_TRACES , "*********************************");
                           }
                           attrNameType.put(parm_name, parm_type);
                           String parmCriterion = parmElement.getAttributeValue("Criterion");
                           // An absent Criterion becomes "false". A present one is lowercased, so
                           // "TRUE" and "True" both read as true later.
                           if (parmCriterion == null)
                             parmCriterion = "false";
                           else
                             parmCriterion = parmCriterion.toLowerCase();
                           java.util.List<?> posParmValues = parmElement.getChildren("PossibleValue",appRSNS);
                           String[] possibleParmValues = null;
                           if(posParmValues != null && posParmValues.size() > 0) {
                             possibleParmValues = new String[posParmValues.size()];
                             int ind = 0;
                             for(Object ppoObject : posParmValues) {
                               com.matrixone.jdom.Element ppo = (com.matrixone.jdom.Element)ppoObject;
                               possibleParmValues[ind++] = ppo.getText();
                             }
                           }
                           // Example: parameter P of type String with Criterion "true" and two
                           // PossibleValue children a and b gives {"P","String","true","a","b"}.
                           String[] parms = new String[3 + (possibleParmValues == null ? 0 : possibleParmValues.length)];
                           parms[0] = parm_name;
                           parms[1] = parm_type;
                           parms[2] = parmCriterion;
                           if(possibleParmValues != null)
                             System.arraycopy(possibleParmValues, 0, parms, 3, possibleParmValues.length);
                           parmsTab.add(parms);
                         }
                         return KweUtils.Tuple.make( attrNameType, parmsTab );
                       };
                 List<com.matrixone.jdom.Element> BRs = opeElem.getChildren("BusinessRule",appRSNS);
                 for (com.matrixone.jdom.Element brElement : BRs ) {
                   String strId = brElement.getAttributeValue("Id");                   
                   // The parameter map comes back before the FactType row is inserted, so FactType
                   // never becomes an attribute of the rule-context type.
                   KweUtils.Tuple.Pair<Map<String,String>,List<String[]> > parseResult = fullParmParser.apply(brElement);
                   Map<String,String> attrDefs = parseResult.x1;
                   List<String[]> parmsTab = parseResult.x2;
                   String[] autoIdParm = new String[]{
                     "FactType", // Parameter Name Kept in XML schema/Code
                     "ObjectType", // Parameter Type Kept in XML schema/Code
                     "true" // Parameter is criterion
                   };
                   // Every business rule gets FactType as its first parameter, an ObjectType
                   // marked as a criterion, ahead of the declared ones.
                   parmsTab.add(0, autoIdParm);
                   String strExecutionType = brElement.getAttributeValue("ExecutionMode");
                   if( strExecutionType == null || "".equals(strExecutionType) ) {
                     strExecutionType = "Validation";
                   }
                   // 1: validation, 2: computation, 3: execution
                   int execution_type = 1;
                   if("Computation".equals(strExecutionType)) {
                     execution_type = 2;                   
                   } else if ("Execution".equals(strExecutionType)) {
                     execution_type = 3;
                   }
                   String localBRScope = brElement.getAttributeValue("Scope");
                   int localBRScopeCode = fromStringScopeToEnumScope(localBRScope);
                   // A rule without its own recognised Scope inherits the file's global scope.
                   if ( localBRScopeCode == 4 ) {
                     localBRScopeCode = globalScope;
                   }
                   ruleSet.addBROpening(strId, execution_type, localBRScopeCode, attrDefs, parmsTab);
                 }
                 // Setup-data openings keep only their parameter rows; the attribute map is
                 // discarded and no FactType row is added.
                 List<com.matrixone.jdom.Element> resources = opeElem.getChildren("SetupData2",appRSNS);
                 for (com.matrixone.jdom.Element setupDataElement : resources ) {
                   String strId = setupDataElement.getAttributeValue("Id");
                   String strResourceTypeName = setupDataElement.getAttributeValue("Type");
                   IKweSetupDataXMLParser.Type resourceType = null; 
                   resourceType = IKweSetupDataXMLParser.Type.valueOfOrNull(strResourceTypeName);
                   // An unknown Type only skips this resource; the rest of the file is still read.
                   if ( resourceType == null ) {
                     printBusinessRulesTrace(CKE_CUSTO_TRACES , "  Unrecognized resource type: {} for resource: {}", strResourceTypeName, strId);
                     continue;
                   }
                   
                   KweUtils.Tuple.Pair<Map<String,String>,List<String[]> > parseResult = fullParmParser.apply(setupDataElement);
                   List<String[]> parmsTab = parseResult.x2;
                   ruleSet.addOpening(strId, resourceType, parmsTab);
                 }
                 // The set is added only after the whole file is parsed, so a failure partway
                 // through drops the entire file.
                 localSets.add(ruleSet);
              }
            }
          } catch(Exception e) {
            printBusinessRulesTrace(CKE_CUSTO_TRACES , "*************************"); 
            printBusinessRulesTrace(CKE_CUSTO_TRACES , "Problem while accessing file: {}", openingXmlFiles.elementAt(i));
            e.printStackTrace();
            printBusinessRulesTrace(CKE_CUSTO_TRACES , "*************************"); 
            inputStream = null;
          }
        }      
        // Sets are published in one step after all files are read.
        opening_sets.addAll(localSets);
      } catch(Throwable t) {
        // Catching Throwable keeps the holder's static initialisation from failing; the result is
        // then whatever sets were published, possibly none.
        t.printStackTrace();
      }
      return opening_sets;
    }
  }
  public List<IKweOpeningSet> getOpeningSets(Object context) {
    // Cloud contexts get a new list of per-set cloud views. Other contexts get a new list holding
    // the shared set objects themselves.
    if ( KweCloudUtils.isCloudContext(context) ) {
      return LazyHolder_OpeningSets.INSTANCE.stream()
          .map( opening_set -> ((KweOpeningSet)opening_set).cloneForCloud() )
          .collect(Collectors.toList());
    }
    return LazyHolder_OpeningSets.INSTANCE.stream()
      .collect(Collectors.toList());
  }
  @Override
  public List<IKweOpeningSet> getUnfilteredBusinessRuleOpeningSets(Object context) {
    // Read-only view of the shared list, without cloud filtering, regardless of the context.
    return Collections.unmodifiableList( LazyHolder_OpeningSets.INSTANCE );
  }

}
