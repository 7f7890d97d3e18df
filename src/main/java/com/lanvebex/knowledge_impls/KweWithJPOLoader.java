/*
 * Turns knowledge class sources into compiled JPO programs in the Matrix database and hands back
 * client stubs bound to them. On a local context, createEvaluator splits the class name into a
 * base name and two properties. checkProgram then finds a matching indexed program or picks a free
 * index, isToBeRegenerated compares version, time stamp and checksum, and the add/mod helpers
 * write the source, compile it and register new programs in a package. On a remote context the
 * work is forwarded to an intermediate JPO, built once per ODT id from a bundled resource. Each
 * database change runs between connectAdminContext and disconnectAdminContext, which share the
 * saved transaction flags and _contextForAdd, so these calls must be paired and not nested.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.OperationEvaluator;
import com.lanvebex.EKLEngine.loader.EKLLoader;
import com.lanvebex.vplmsecurity.PLMSecurityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.JPOSupport;
import matrix.db.MQLCommand;
import matrix.db.Program;
import matrix.util.MatrixException;

/**
 * This class represents a loader for JPO files
 */
public class KweWithJPOLoader extends EKLLoader {

  // -------------------------------- clefs de proprietes pour les JPO --------------------------------
  private static final String _kweOpening_prop = "kweOpening";
  /**
   * Property keys written on generated programs and read back in checkProgram to tell indexed
   * variants of one base name apart; the filename key is set and compared only in ODT-only mode.
   */
  private static final String _kweType_prop = "kweType";
  private static final String _fullPhysicalName_prop = "filename";
  // -------------------------------- --------------------------------
  
  private matrix.db.Context _context = null;
  /**
   * Transaction state saved by connectAdminContext and read by disconnectAdminContext to restore
   * what the caller had; the values only mean something between one such pair of calls.
   */
  private boolean _old_transaction_update = true;
  private boolean _old_transaction_active = true;
  
  /**
   * Traces of the expected source, set by setTS and setCheckSum; -1 means unknown and makes
   * isToBeRegenerated always answer true.
   */
  long _time_stamp = -1;
  long _check_sum = -1;
  
  // The field _adl_odt_uuid is to know if there is a ODT.
  private String _adl_odt_uuid = null;
  /**
   * Once set while in ODT mode, switches the loader to ODT-only naming (suffix "_ODTOnly") and
   * adds the filename property to lookups and creations.
   */
  private String _fullLocalPhysicalName = null; // JPO usefull only in ODT

  /**
   * This constructor creates a new loader for JPO contents.
   * 
   * @param context The matrix context
   * @param version The version of the JPO contents
   */
  public KweWithJPOLoader(matrix.db.Context context, final int version)
  {
    // The ODT id comes from the ADL_ODT_UUID environment variable; unset or empty means non-ODT
    // mode.
    this(context, version, System.getenv("ADL_ODT_UUID"));
  } // end of KweWithJPOLoader(context, version)
  
  public KweWithJPOLoader(matrix.db.Context context, final int version, String odt_id)
  {
    _context = context;

    setVersion(version);

    _adl_odt_uuid = odt_id;
    
  } // end of KweWithJPOLoader(context, version, odt id)

  /**
   * Sets the local physical name, used for ODT.
   */
  public void setLocalPhysicalName(final String fullLocalPhysicalName) {
    _fullLocalPhysicalName = fullLocalPhysicalName;
    if (KweExpression.isParseTraceActive()) {
      KweExpression.printParseTrace(new StringBuilder()
          .append("KweJPOIndentifier localPhysicalName = '")
          .append(_fullLocalPhysicalName)
          .append("'")
          .toString());
    } // end of if TRACE active
  }
  
  public boolean isODT() {
    return ((_adl_odt_uuid != null) && (! "".equals(_adl_odt_uuid)));
  }
  
  public boolean isODTOnly() {
    // ODT-only needs both an ODT id and a local physical name; checkProgram and
    // addOrModifyThenCompileProgram branch on it.
    return (isODT() && (_fullLocalPhysicalName != null));
  }
  
  /**
   * @return if it's a remote invocation
   */
  public static boolean isRemoteInvocation(Context context) {
    // A non-local context makes createEvaluator and destroyEvaluator go through the intermediate
    // JPO instead of running MQL directly.
    return !context.isLocal();
  }

  public static String getADL_ODT_UUID() {
    StringBuilder result = new StringBuilder()
        .append(System.getenv("ADL_ODT_UUID"))
        .append(System.getenv("ODT_LOG_NAME"));
    // The joined environment values are capped at 100 characters, so a 70-character id plus a
    // 40-character log name keeps only the first 100; the result names the intermediate JPO.
    if (result.length() > 100) {
      result.setLength(100);
    }
    return result.toString();
  }
  
  private static String getIntermediateJPOName() {
    return new StringBuilder()
        .append("kweODT")
        .append("_")
        .toString();
  }
  
  /**
   * Name of the per-session intermediate JPO used for remote calls: "kweODT_" followed by
   * getADL_ODT_UUID().
   */
  public static String getIntermediateJPONameWithADL_ODT_UUID() {
    return new StringBuilder()
        .append(getIntermediateJPOName())
        .append(getADL_ODT_UUID())
        .toString();
  }
  
  public static void cleanIntermediateJPONameWithADL_ODT_UUID(Context context) {
    // A throwaway loader with version 0 is enough because deleteProgram only uses the context;
    // MatrixExceptions are swallowed so this cleanup does not throw them.
    KweWithJPOLoader loader = new KweWithJPOLoader(context, 0);
    try {
      loader.deleteProgram(getIntermediateJPONameWithADL_ODT_UUID());
    } catch (MatrixException e) {
    }
    loader = null;
  }
  
  /**
   * Parsed form of a class name "Base/Opening/Type": up to three '/'-separated tokens fill the
   * wanted name and the two properties, extra tokens are ignored, and a null name leaves them all
   * empty; checkProgram later fills the index and real name.
   */
  private class KweJPOIndentifier {

    /**
     * CURRENT NAME OF CORRESPONDING JPO (NAME with SUFFIX if ODT !!!)<BR/>
     */
    public String _jpo_RealName = "";
    
    /**
     * the name we want for the JPO (pure KD, without INDICE)<BR/>
     */
    public String _jpo_WantedName = "";
    /**
     * Stays -1 until checkProgram sets the index of a matching program or the first unused one.
     */
    public int _jpo_Indice = -1;
    public String _jpo_OpeningProperty = "";
    public String _jpo_TypeProperty = "";
    
    /**
     * Builds an object KweJPOIndentifier<BR/>
     * 
     * basic jposignature (Kub_1 for example):<BR/>
     * ... BaseName = "Kub"<BR/>
     * ... BaseName_OpeningProperty_TypeProperty = "Kub/View/StandardSurface"<BR/>
     * 
     * basic jposignature (Kcc_6_ORDITrue for example):<BR/>
     * ... BaseName = "Kcc"<BR/>
     * ... BaseName_OpeningProperty_TypeProperty = "Kcc/ORDITrue"<BR/>
     * 
     */
    public KweJPOIndentifier(String fullLocalPhysicalName) {
      int i = 0;
      StringTokenizer eachToken;
      String token;
      if (KweExpression.isParseTraceActive()) {
        KweExpression.printParseTrace(new StringBuilder()
                    .append("KweJPOIndentifier className = '")
                    .append(fullLocalPhysicalName)
                    .append("'")
                    .toString());
        } // end of if TRACE active
      // For "Kub/View/StandardSurface" the loop gives Kub, View and StandardSurface; for "Kcc"
      // only the wanted name is set, which makes checkProgram use the name as is. StringTokenizer
      // drops empty tokens, so "A//B" puts B in the opening property.
      if (fullLocalPhysicalName != null) {
        // On cree un tokenizer qui pointe sur la chaine
        eachToken = new StringTokenizer(fullLocalPhysicalName, "/");
        i = 0;
        while (eachToken.hasMoreTokens()) {
          // on recupere le token
          token = eachToken.nextToken();
          if (KweExpression.isParseTraceActive()) {
            KweExpression.printParseTrace(new StringBuilder()
                    .append("KweJPOIndentifier [")
                    .append(i)
                    .append("] = '")
                    .append(token)
                    .append("'")
                    .toString());
          } // end of if TRACE active
          if (i == 0) {
            _jpo_WantedName = token;
          } // end of if i == 0
          else if (i == 1) {
            _jpo_OpeningProperty = token;
          } // end of if i == 1
          else if (i == 2) {
            _jpo_TypeProperty = token;
          } // end of if i == 2
          i++;
        } // end of while
      } // end of if
    } // end of KweJPOIndentifier()
  } // end of KweJPOIndentifier

  public void setTS(long ts) {
    _time_stamp = ts; 
  }

  public void setCheckSum(long s) {
    _check_sum = s;
  }

  /**
   * Loads the generated class through JPOSupport, instantiates it as a KweWithJPOServerAdapter and
   * asks it for its stored traces; any failure, including a class of another type, yields null.
   */
  public Map getVersionAndTS(String class_name) {
    Map result = null;
    try {
      result = ((KweWithJPOServerAdapter)JPOSupport.newClass(_context, class_name, 0).asSubclass(KweWithJPOServerAdapter.class).newInstance()).getVersionAndTS();
    }
    catch(Throwable th) {
      result = null;
    }
    return result;
  }

  /**
   * Returns false only when all three local traces are known and the program reports the same V,
   * TS and CS values. A missing program, a null map or any exception, such as a missing key
   * causing a NullPointerException on unboxing, leaves the answer true so the caller rebuilds.
   */
  protected boolean isToBeRegenerated(String class_name) {
   boolean result = true; 
   if (_version != -1 &&
       _time_stamp != -1 &&
       _check_sum != -1) { // the traces are available !!!
    try {
      Map m = getVersionAndTS(class_name);
      if (m != null) {
        int v = ((Integer) m.get("V")).intValue();
        long ts = ((Long) m.get("TS")).longValue();
        long cs = ((Long) m.get("CS")).longValue();
        if (v == _version &&
            ts == _time_stamp &&
            _check_sum == cs)
          result = false; // jpo up to date!!!
      } // end of if
    } // end of try
    catch(Throwable th) {
      System.out.println("KweWithJPOLoader.isToBeRegenerated exception for '" + class_name + "' : " + th.getMessage());
    }
   }
    return result;
  } // end of isToBeRegenerated
  
  /**
   * Same as createEvaluator(name, null): locally an existing, up-to-date program can be reused,
   * but a missing or outdated one cannot be rebuilt without source.
   */
  public OperationEvaluator createEvaluator(final String name) throws Exception {
    return createEvaluator(name, null);
  } // end of createEvaluator(name)

  /**
   * Makes sure the intermediate JPO for this ODT id exists. It returns true if the program already
   * exists or was just added and compiled from the classpath resource
   * /knowledge/RemoteKweWithJPOLoader.txt; a missing resource, empty source or any MQL error
   * returns false.
   */
  private boolean checkRemoteJPO()
  { 
    if(getADL_ODT_UUID() == null) {
      return false;
    }
    InputStream is = this.getClass().getResourceAsStream("/knowledge/RemoteKweWithJPOLoader.txt");
    if(is == null)
      return false;
    boolean b_jpo_isPresent = false;
    String jopNameWithUUID = getIntermediateJPONameWithADL_ODT_UUID();
    try
    {
      // Lookup errors are treated as absent, so the program is rebuilt rather than the call
      // failing.
      b_jpo_isPresent = Program.exists(_context, jopNameWithUUID);
    }
    catch (Exception e) {
      b_jpo_isPresent = false;
    }
    if(b_jpo_isPresent) {
      try { is.close(); } catch (IOException e) { }
      return true;
    }
    // build it
    try
    {
      // The add and compile run under the admin context; fail decides whether
      // disconnectAdminContext commits or aborts the program creation.
      PLMSecurityManager securityManager = connectAdminContext();
      boolean fail = false;
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line;
        // Lines are rejoined with a newline because readLine strips line terminators; the whole
        // resource becomes the program's Java code.
        while ((line = br.readLine()) != null) {
          buffer.append(line);
          buffer.append('\n');
        }
        br.close();
        String jpo_source_code = buffer.toString();
        if (jpo_source_code.equals("")) {
          throw new Exception("No remote jpo source");
        }
        MQLCommand mqlCommand = new MQLCommand();
        String[] args = { jopNameWithUUID, jpo_source_code };
        // The name and source are bound as MQL parameters $1 and $2; a non-empty error string
        // becomes an exception so the program is not compiled.
        mqlCommand.executeCommand(_contextForAdd, "add program $1 java code $2", args);
        if (mqlCommand.getError().length() != 0) {
          throw new Exception(mqlCommand.getError());
        }
        String[] args1 = { jopNameWithUUID };
        mqlCommand.executeCommand(_contextForAdd, "compile program $1", args1);
        if (mqlCommand.getError().length() != 0) {
          throw new Exception(mqlCommand.getError());
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        fail = true;
      }
      disconnectAdminContext(securityManager, fail);
      if (fail) {
        return false;
      }
    } catch (Exception e) {
      try { is.close(); } catch (IOException e1) { }
      return false;
    }
    return true;
  } // end of checkRemoteJPO
  
  /**
   * Returns a stub naming the program that serves className. Remote contexts forward the request
   * to the intermediate JPO and throw if it cannot be built or reports an error. Local contexts
   * reuse a matching program, rebuilding it when its traces differ, or add a new one from data.
   */
  public OperationEvaluator createEvaluator(final String className, final String data) throws Exception {
	  KweWithJPOClientStub result = null;
      
      {
        // Setting CKE_JAVA_DUMP prints the class name and its source to standard output before any
        // other work.
        if(System.getenv("CKE_JAVA_DUMP") != null) {
          System.out.println(">> JPO " + className + " <<\n" + data + "\n<<");
        }
      }
      
      if(isRemoteInvocation(_context)) { // Remote
        if (KweExpression.isParseTraceActive()) {
          KweExpression.printParseTrace("Tentative de creation remote sur : " + className);
        }
        if (isODT()) {
          try {
            // verif not main context : pas direct com !
            if(!_context.getSession().getSessionId().contains(":")) { // pas bon ctx
              System.out.println("****************************************");
              System.out.println("* Using a main context is an ERROR !!! *");
              System.out.println("* SessID = " + _context.getSession().getSessionId());
              System.out.println("****************************************");
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }  
        }
        String[] jpo_result = null;
        Exception caught = null;
        if(checkRemoteJPO()) {
          String jopNameWithUUID = getIntermediateJPONameWithADL_ODT_UUID();
          try 
          {
            // Arguments go as strings in a fixed order: version, time stamp, checksum, class name,
            // ODT id, source and local physical name, with a null source or name sent as the text
            // "null". The reply holds a status in [0], "0" meaning success, and the program name
            // or error text in [1].
            jpo_result = (String[]) JPO.invoke(_context, jopNameWithUUID, null, "createEvaluator", new String[]{
                Integer.toString(_version),
                Long.toString(_time_stamp),
                Long.toString(_check_sum),
                className, _adl_odt_uuid , data == null ? "null" : data , _fullLocalPhysicalName == null ? "null" : _fullLocalPhysicalName
            }, String[].class);
            if (! jpo_result[0].equals("0")) { throw new Exception(jpo_result[1]); }
            result = new KweWithJPOClientStub(jpo_result[1]);
          } 
          catch(Exception e) {
            result = null;
            caught = e;
          }
        }
        // Result is null when the intermediate JPO is unavailable or its call failed; the original
        // exception, if any, is kept as the cause.
        if(result == null)  {
          if (caught != null) throw new Exception("Pb in KweWithJPOLoader.isRemoteInvocation()", caught);
          else throw new Exception("Pb in KweWithJPOLoader.isRemoteInvocation()");
        }
      } 
      else { // Local

        // checkProgram fills split._jpo_RealName, so the stub and the regeneration check use the
        // suffixed, indexed name rather than className.
        KweJPOIndentifier split = new KweJPOIndentifier(className);
        if (checkProgram(className, data, split)) {
          // jpo existe
          boolean bToBeRegenerated = isToBeRegenerated(split._jpo_RealName);
          if (KweExpression.isParseTraceActive()) {
            if(bToBeRegenerated)
              KweExpression.printParseTrace("A regenerer !!! : [" + className + " (" + split._jpo_RealName + ")]");
            else
              KweExpression.printParseTrace("Pas besoin de regenerer !!! : [" + className + " (" + split._jpo_RealName + ")");
          } // end of if
          if (bToBeRegenerated) {
            // An outdated program can only be rebuilt from source; with data null the
            // ClassNotFoundException keeps the caller from getting a stub on old code.
            if (data == null || true != modifyAndCompileProgram(split, data)) {
              throw new ClassNotFoundException("Cannot upgrade jpo [" + className + " (" + split._jpo_RealName + "]");
            }
          }
          // if we reach here, then we have a programName with the right data
          result = new KweWithJPOClientStub(split._jpo_RealName);
        }
        else {
          // checkProgram has already thrown when data is null, so a new program is only added when
          // source is present; addAndCompileProgram returns true or throws.
          if (true == addAndCompileProgram(split, data)) {
            result = new KweWithJPOClientStub(split._jpo_RealName);}
        }

       } // end of if local
    return result;
  } // end of createEvaluator
    
    /**
     * In remote mode, asks the intermediate JPO to destroy the evaluator;
     * in local mode, deletes the program.
     */
    public void destroyEvaluator(final String className)
    {
      // Remotely, the class name and ODT id are sent joined into one string and any failure is
      // ignored; locally, the program named exactly className is deleted, also ignoring errors.
      if(isRemoteInvocation(_context)) {
        if (checkRemoteJPO()){
          String jopNameWithUUID = getIntermediateJPONameWithADL_ODT_UUID();
          try 
          {
            JPO.invoke(_context, jopNameWithUUID, null, "destroyEvaluator", new String[]{
              Integer.toString(_version),
                    className+_adl_odt_uuid
            }, String[].class);
            // do not test, no return expected !!!
          } catch(Exception e) {              
          }
        }
      }
      else {
        // On est en local
        try {
          deleteProgram(className);
        } catch (Exception e) {
        }
      }
    }
    
  
  /**
   * INTERNAL USAGE ONLY !!!
   */
  private boolean checkProgram(String fullLocalPhysicalName, String data, KweJPOIndentifier split) throws MatrixException,
                                                                                           ClassNotFoundException {
    // Returns whether a usable program already exists for the parsed name and leaves the chosen
    // program name in split._jpo_RealName, with split._jpo_Indice set when properties are present.
    // Lookup failures are traced and counted as absent, and absence with no source throws
    // ClassNotFoundException.
    boolean exists = false;
    
    // toolbox : var pr requete mql
    List listExecParam;
    StringBuffer listExecCommand;
    MQLCommand mqlCommand;
    
    // "_ODTOnly" or "_<UUID>", '' sinon
    String suffix = "";
    
    // The suffix keeps programs of different ODT sessions apart: "_ODTOnly" in ODT-only mode, "_"
    // plus the ODT id in plain ODT mode, empty otherwise.
    if (isODT()) {
      if (isODTOnly()) {
        suffix += "_" + "ODTOnly";
      }
      else {
        suffix += "_" + _adl_odt_uuid;
      }
    }
    
    if (KweExpression.isParseTraceActive()) {
      KweExpression.printParseTrace(new StringBuilder()
      .append("KweWithJPOLoader.checkProgram : suffix = '")
      .append(suffix)
      .append("'")
      .toString());
    } 
    
    try {// begin try for a more functionality catching execption
      // Without properties there is only one candidate name, className plus suffix, checked
      // directly.
      if ("".equals(split._jpo_OpeningProperty) && "".equals(split._jpo_TypeProperty)) {
        split._jpo_RealName = new StringBuilder()
            .append(fullLocalPhysicalName)
            .append(suffix)
            .toString();
        exists = Program.exists(_context, split._jpo_RealName);
      }
      else {
        // Lists each program named "<wanted>_*" with its opening and type property values, plus
        // filename in ODT-only mode, one per line with fields separated by '|'; the dump
        // placeholder moves from $4 to $5 when the filename column is added.
        listExecParam = new ArrayList();
        listExecCommand = new StringBuffer("list prog $1 select name $2 $3");
        listExecParam.add(split._jpo_WantedName+"_*");
        listExecParam.add("property["+_kweOpening_prop+"].value");
        listExecParam.add("property["+_kweType_prop+"].value");
        if (isODTOnly()) {
          listExecCommand.append(" $4");
          listExecParam.add("property["+_fullPhysicalName_prop+"].value");
          listExecCommand.append(" dump $5");          
        }
        else {
          listExecCommand.append(" dump $4");
        }
        listExecParam.add("|");
        
        mqlCommand = new MQLCommand();
        mqlCommand.executeCommand(_context, listExecCommand.toString(), listExecParam);
        if (mqlCommand.getError().length() != 0) {
          throw new MatrixException(mqlCommand.getError().trim());
        }
        
        if (KweExpression.isParseTraceActive()) {
          KweExpression.printParseTrace("KweWithJPOLoader.checkProgram : " + mqlCommand.getResult());
        }
        
        Set<Integer> used = new HashSet<Integer>();
        String[] result = mqlCommand.getResult().split("\n");
        if (result != null) {
          for (int i = 0; i < result.length; i++) {
            // The -1 limit keeps trailing empty fields, so a program with an empty type property
            // still yields three fields and can match.
            String[] split2 = result[i].split("\\|", -1);
            if (KweExpression.isParseTraceActive()) {
              KweExpression.printParseTrace(new StringBuilder()
                .append("KweWithJPOLoader.checkProgram : split = ")
                .append(java.util.Arrays.toString(split2))
                .toString());
            }
            if(split2 != null
                && split2.length >= 1
                && split2[0] != null
                && split2[0].length() > split._jpo_WantedName.length()) {
              // With no suffix every listed name is considered; with a suffix only names ending in
              // it belong to this session's naming.
              if ("".equals(suffix) || split2[0].endsWith(suffix)) {
                String chaine_indice = null;
                int indice = -1;
                // The index is the text between "<wanted>_" and the suffix: for wanted Kub and
                // suffix "_ODTOnly", "Kub_3_ODTOnly" gives "3_ODTOnly" and then "3".
                chaine_indice = split2[0].substring(split._jpo_WantedName.length()+1);
                if (! "".equals(suffix)) {
                  chaine_indice = chaine_indice.substring(0, chaine_indice.indexOf(suffix));
                }
                
                if (KweExpression.isParseTraceActive()) {
                  KweExpression.printParseTrace("KweWithJPOLoader.checkProgram : chaine indice du jpo teste = " + chaine_indice);  
                }
                
                try {
                  // Each numeric index is recorded as used even when its properties differ, so a
                  // new program never takes it; non-numeric remainders such as "3_abc" with an
                  // empty suffix are ignored.
                  indice = Integer.parseInt(chaine_indice);
                  used.add(indice);
                }
                catch(NumberFormatException e) {
                  indice = -1; // not a numeric indice: ignored
                }
                
                if (indice != -1) {

                  // In ODT-only mode the row must have four fields with the filename equal to the
                  // local physical name; otherwise it needs three fields whose opening and type
                  // values match. If several rows match, the last one listed sets the index.
                  if ((isODTOnly() &&
                       (split2.length == 4) &&
                       split2[1].equals(split._jpo_OpeningProperty) &&
                       split2[2].equals(split._jpo_TypeProperty) &&
                       split2[3].equals(_fullLocalPhysicalName)) ||
                      ((split2.length == 3) &&
                       split2[1].equals(split._jpo_OpeningProperty) &&
                       split2[2].equals(split._jpo_TypeProperty))) { // un jpo existe deja avec les memes properties
                    exists = true;
                    split._jpo_Indice = indice;
                    if (KweExpression.isParseTraceActive()) {
                      KweExpression.printParseTrace("KweWithJPOLoader.checkProgram : deja existant, indice = " + split._jpo_Indice);  
                    }
                  }
                }
              }
            }
          } // end of for
        }
        
        // No match: take the smallest unused index, e.g. used {0, 1, 3} gives 2, and the name
        // becomes Kub_2 plus the suffix.
        if (! exists) {
          // no compatible jpo => avoid using the same indice
          split._jpo_Indice = 0;
          while (used.contains(split._jpo_Indice))
            split._jpo_Indice++;
          if (KweExpression.isParseTraceActive()) {
            KweExpression.printParseTrace("KweWithJPOLoader.checkProgram : n'existe pas encore, futur nouvel indice = " + split._jpo_Indice);  
          }
        }
        // always a missing indice in the list
        split._jpo_RealName = new StringBuilder()
            .append(split._jpo_WantedName)
            .append("_")
            .append(split._jpo_Indice)
            .append(suffix)
            .toString();
      }
    } // end of global try
    catch (Exception e) {
      if (KweExpression.isParseTraceActive()) {
        KweExpression.printStackParseTrace(e);
      }
      // Errors are not propagated; the program counts as missing, so with source present a new one
      // is added.
      exists = false;
    }
    
    if (KweExpression.isParseTraceActive()) {
      KweExpression.printParseTrace(new StringBuilder()
          .append("KweWithJPOLoader.checkProgram : nom = ")
          .append(split._jpo_RealName)
          .toString());
    }
    
    // Existing programs can be reused without source, but creating one requires it.
    if (! exists && (data == null)) throw new ClassNotFoundException("No source code for " + fullLocalPhysicalName);
    return exists;
  }
  /**
   * Set by connectAdminContext and cleared by disconnectAdminContext; all program changes run
   * their MQL on it.
   */
  private Context _contextForAdd = null; // context used for add and modification
  /**
   * Kept false, so the user agent context is pushed on connect and popped on disconnect.
   */
  static final private boolean OPTIM = false; // true = do not connect in admin
  
  /**
   * Brings _context into an update transaction before program changes: with no transaction (type
   * 0) it starts one, an update transaction (type 2) is reused, and any other transaction is
   * aborted and restarted as update. The previous state goes into the two _old_transaction fields
   * for disconnectAdminContext; a MatrixException is traced and rethrown.
   */
  private PLMSecurityManager connectAdminContext() throws MatrixException
  {
    PLMSecurityManager securityManager = null;
    try {
      int t_type = _context.getTransactionType();
      if(t_type == 0) { // no transaction
        _old_transaction_active = false;
        _context.start(true);
      }
      else {
        _old_transaction_active = true;
        if (t_type == 2) { // update transaction
          _old_transaction_update = true;
        }
        else {
          _old_transaction_update = false;
          _context.abort();
          _context.start(true);
        }
      }
      
      _contextForAdd = _context;
      
      securityManager = new PLMSecurityManager(_context);
      if(! OPTIM)
        securityManager.pushUserAgentContext();
    }
    catch (MatrixException ke) {
      if (KweExpression.isParseTraceActive()) {
        KweExpression.printParseTrace("JPO cannot be generated or deleted because of...");
        KweExpression.printStackParseTrace(ke);
        KweExpression.printParseTrace("Operation aborted!!!");
      }
      throw ke;
    }
    
    return securityManager;
  }
  
  private void disconnectAdminContext(PLMSecurityManager securityManager,
                                      boolean fail) throws MatrixException
  {
    // Undoes connectAdminContext after popping the user agent context: a transaction this loader
    // started is committed or aborted per fail. A replaced non-update transaction is finished the
    // same way and reopened with start(false), and a caller's update transaction is left open.
    // MatrixExceptions here are printed, not rethrown.
    try {
      if (! OPTIM)
        securityManager.popUserAgentContext();
      if (! _old_transaction_active) {
        if (fail) {
          _context.abort();
        }
        else {
          _context.commit();
        }
      }
      else {
        if (! _old_transaction_update) {
          if (fail) {
            _context.abort();
          }
          else {
            _context.commit();
          }
          _context.start(false);
        }
      }
      
      _contextForAdd = null;
    }
    catch (matrix.util.MatrixException k) {
      k.printStackTrace();
    }
  }
  
  /**
   * INTERNAL USAGE ONLY !!!
   */
  private boolean addOrModifyThenCompileProgram(String add_or_mod, KweJPOIndentifier split, String data) throws MatrixException
  {
//  toolbox : var pr commandes mql
    StringBuffer stringBuffer;
    List listParams;
    MQLCommand cmd;

    // fail tells disconnectAdminContext in the finally block whether to abort; it is set only on
    // MatrixException or IOException.
    boolean fail = false;
    
//  toolbox : ... autres
    File cleFichierCree = null;
    FileWriter fwTemporaire = null;

    // Runs "add" or "mod" program with the source loaded from a temporary .java file, sets
    // properties only on add, registers added programs in the generated_programs package, then
    // compiles. It returns true or throws, and the finally block releases the temp file and admin
    // context.
    PLMSecurityManager securityManager = connectAdminContext();
    try
    {
      // J'ajoute le programme
      listParams = new ArrayList();
      stringBuffer = new StringBuffer(add_or_mod);
      stringBuffer.append(" program $1");
      listParams.add(split._jpo_RealName);
      
      if (KweExpression.isParseTraceActive()) {
        KweExpression.printParseTrace(new StringBuilder()
            .append("KweWithJPOLoader.addOrModifyThenCompileProgram: ")
            .append(stringBuffer.toString())
            .toString());
      }
      
      stringBuffer.append(" java file $2");
      // The source goes through a temp file named after the real name because the command loads it
      // with the java file clause.
      cleFichierCree = File.createTempFile(split._jpo_RealName.toString(), ".java");
      fwTemporaire = new FileWriter(cleFichierCree);

      fwTemporaire.write(data);
      // Flushed but not closed: the MQL command reads the file while the writer is still open, and
      // the finally block closes it.
      fwTemporaire.flush();

      
      String sRealPath = new String(cleFichierCree.toURI().getPath());
      
      // On Windows, URI paths look like "/C:/tmp/Kub_0.java"; the leading slash is dropped to give
      // "C:/tmp/Kub_0.java".
      if ((java.io.File.separatorChar == '\\') && (sRealPath.startsWith("/"))) {
        sRealPath = sRealPath.substring(1);
      }
      
      listParams.add(sRealPath);
      
      // Properties are written only when adding and only for names that carried at least one
      // property, so mod keeps the existing ones.
      if (("add".equals(add_or_mod)) &&
          ((! "".equals(split._jpo_OpeningProperty)) || (! "".equals(split._jpo_TypeProperty)))
      ) {
        stringBuffer.append(" property $3 value $4 property $5 value $6");
        listParams.add(_kweOpening_prop);
        listParams.add(split._jpo_OpeningProperty);
        listParams.add(_kweType_prop);
        listParams.add(split._jpo_TypeProperty);
        if (isODTOnly()) {
          stringBuffer.append(" property $7 value $8");
          listParams.add(_fullPhysicalName_prop);
          listParams.add(_fullLocalPhysicalName);
        }
      }

      if (KweExpression.isParseTraceActive()) {
        KweExpression.printParseTrace(new StringBuilder()
            .append("tmp file path : ")
            .append(cleFichierCree.getAbsolutePath())
            .toString());
      }
      
      cmd = new MQLCommand();
      cmd.executeCommand(_contextForAdd, stringBuffer.toString(), listParams);
      if (cmd.getError().length() != 0)
        throw new MatrixException(cmd.getError().trim());

      if (("add".equals(add_or_mod))) { // On ajoute au package que sur add !!!
        stringBuffer = new StringBuffer("mod package $1 add member program $2");

        if (KweExpression.isParseTraceActive()) {
          KweExpression.printParseTrace(new StringBuilder()
              .append("KweWithJPOLoader.addOrModifyThenCompileProgram: ")
              .append(stringBuffer.toString())
              .append(" $2=")
              .append(split._jpo_RealName)
              .toString());
        }
        
        // A failure adding the program to the generated_programs package throws and sets fail, so
        // the admin context is released with abort.
        cmd.executeCommand(_contextForAdd, stringBuffer.toString(), new String[]{"generated_programs", split._jpo_RealName});
        if (cmd.getError().length() != 0) {
          throw new MatrixException(cmd.getError().trim());
        }
      }
      // On compile
      stringBuffer = new StringBuffer("compile program $1");
      // A compile error throws and sets fail, so disconnectAdminContext aborts the change when
      // this loader owns the transaction.
      cmd.executeCommand(_contextForAdd, stringBuffer.toString(), new String[] {
              split._jpo_RealName});
      if (cmd.getError().length() != 0) {
        throw new MatrixException(cmd.getError().trim());
      }

    } // end of try
    catch(MatrixException e) {
      fail = true;
      throw e;
    }
    catch (IOException e) { // => MatrixException 
      if (KweExpression.isParseTraceActive()) {
        KweExpression.printParseTrace("KweWithJPOLoader.addOrModifyThenCompileProgram: IO Problem");
        KweExpression.printStackParseTrace(e);
      }
      fail = true;
      throw new MatrixException(e);
    }
    finally {
      // Runs whether or not a command failed: the writer is closed, the temp file deleted and the
      // admin context released with the fail flag.
      try {
        if (fwTemporaire != null)
          fwTemporaire.close();
      } 
      catch (IOException e1) 
      {
        fwTemporaire = null;
      }
      fwTemporaire = null;
      
      if (cleFichierCree != null)
        cleFichierCree.delete();
      cleFichierCree = null;

      disconnectAdminContext(securityManager, fail);
    } // end of finally
    
    return true;
  } // end of addOrModifyThenCompileProgram
  
  /**
   * INTERNAL USAGE ONLY !!!
   */
  private boolean addAndCompileProgram(KweJPOIndentifier split, String data) throws MatrixException {
    if (KweExpression.isParseTraceActive()) {
          KweExpression.printParseTrace("Tentative de creation locale sur : " + split._jpo_RealName);
        }
    return addOrModifyThenCompileProgram("add", split, data);
  }
  
  /**
   * INTERNAL USAGE ONLY !!!
   */
  private boolean modifyAndCompileProgram(KweJPOIndentifier split, String data) throws MatrixException {
    return addOrModifyThenCompileProgram("mod", split, data);
  }
  
  /**
   * INTERNAL USAGE ONLY !!!
   */
  private boolean deleteProgram(String fullName) throws MatrixException {
    // Deletes the named program only if the list command finds it, so a missing program is not an
    // error; both commands run in the admin context and a failure aborts per fail.
    PLMSecurityManager securityManager = connectAdminContext();
    boolean fail = false;
    try {
      // Si le programme est present, alors on le supprime.
      StringBuffer strBufCommand = new StringBuffer("list program $1");

      MQLCommand cmd = new MQLCommand();
      cmd.executeCommand(_contextForAdd, strBufCommand.toString(), new String[] {
              fullName});
      if (cmd.getError().length() != 0)
        throw new MatrixException(cmd.getError().trim());
      
      // An empty list result means no program of that name, so no delete is attempted.
      if ((cmd.getResult() != null) && (cmd.getResult().length() > 0)) {
        
        strBufCommand = new StringBuffer("delete program $1");
        cmd.executeCommand(_contextForAdd, strBufCommand.toString(), new String[] {
                fullName});
        if (cmd.getError().length() != 0)
          throw new MatrixException(cmd.getError().trim());
      } // end of if EXISTS
    } // end of try
    catch (MatrixException e) {
      fail = true;
      throw e;
    }
    finally {
      disconnectAdminContext(securityManager, fail);
    }
    
    return true;
  } // end of deleteProgram
  
} // end of KweWithJPOLoader
