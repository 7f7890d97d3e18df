/*
 * Supplies a rule body read from a URL and wraps it with fromCATRuleBodyToExprBody into a program
 * expression, named from the file name, context type and fact type. The timestamp is fixed at
 * construction rather than read from the resource. Equality covers every field, and hashCode uses
 * only the file name. When ODT_LOG_NAME is set and the host name resolved, it also builds a
 * host-qualified physical name for ODT.
 */
package com.lanvebex.knowledge_impls;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;

public class KweBodyCATRule extends KweBodyCATRuleAbstract {
  private final static String HOSTNAME;
  static {
    String hostname;
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      hostname = "??";
    }
    HOSTNAME = hostname;
  }

  final private static boolean isODT = (System.getenv("ODT_LOG_NAME") != null);
  final private static String odtTMP = System.getenv("ADL_ODT_TMP");

  final private String  _fileName;
  final private URL     _url;
  final private long  _ts;
  final private String  _factType;
  final private String  _contextType;
  final private boolean _isValidation;

  public KweBodyCATRule(final String fileName, final URL url, final long ts, final String factType, final String contextType, boolean isValidation) {
    _fileName   = fileName;
    _url        = url;
    _ts         = ts;
    _factType   = factType;
    _contextType  = contextType;
    _isValidation = isValidation;
  }

  @Override
  public int hashCode() {
    // Agrees with equals, since equal objects must already have equal file names.
    return _fileName.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if(obj == null || !(obj instanceof KweBodyCATRule))
      return false;
    else if(obj == this) return true;
    final KweBodyCATRule otr = (KweBodyCATRule)obj;
    // The URL is compared by reference, so two distinct URL objects for the same address make the
    // rules unequal; a null context type equals only another null.
    return      _fileName.equals(otr._fileName)
        &&  _url    == otr._url
        &&  _factType.equals(otr._factType)
        &&  (_contextType == null ? otr._contextType == null : _contextType.equals(otr._contextType))
        &&  _ts     == otr._ts
        &&  _isValidation == otr._isValidation;
  }

  @Override
  public String getExprName() {
    String ct = ((_contextType == null) ? "" : _contextType.replaceAll("RuleContext_", ""));
    // Drops the last 8 characters (".CATRule") whatever they are, so a shorter name throws.
    // Example: "Check.CATRule", "RuleContext_Part", "Pad" gives "kweBR_Check/Part/Pad".
    return "kweBR_" + _fileName.substring(0, _fileName.length() - ".CATRule".length()) + "/" + ct + "/" + _factType;
  }

  //@inherit
  @Override
  public long getTS(final Object context) {
    return _ts;
  }

  //@inherit
  @Override
  public String getFullBody(final Object context) {
    String result = null;
    if(_url != null) {
      final StringBuffer buf = new StringBuffer();
      try {
        // Each line is re-terminated with '\n'; any failure, while reading or while wrapping,
        // makes the result null, as does a null URL.
        final BufferedReader strRdr = new BufferedReader(new InputStreamReader(_url.openStream()));
        String line;
        while((line = strRdr.readLine()) != null) {
          buf.append(line);
          buf.append('\n');
        }
        strRdr.close();
        result = fromCATRuleBodyToExprBody(this.getExprName(), buf.toString(), _factType, _contextType, _isValidation);
      } catch (final Exception e) {
        result = null;
      }
    }
    return result;
  }


  // physical file name to pass to ODT
  //@inherit
  @Override
  public String getFullPhysicalNameForODT() {
    if (isODT  && !"??".equals(HOSTNAME)) {
      final String fileName = _url.toString();
      // Resources whose URL contains the ADL_ODT_TMP path get no ODT name.
      return (odtTMP != null && fileName.contains(odtTMP)) ? null : HOSTNAME + "@" + fileName;
    }
    return null;
  }

}
