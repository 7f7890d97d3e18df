/*
 * Base for body persistence models. Subclasses give an expression name and, for an opaque key, the
 * body text and a timestamp. The error factories and the ODT name can be overridden; by default
 * they return the base errors and null.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLParseException;

public abstract class KweBodyPersistence {
  // chaque classe derivée définit un modele de persistence
  abstract public String getExprName();
  abstract public String getFullBody(final Object key);
  abstract public long getTS(final Object key);

  public static String fromCATRuleBodyToExprBody(final String exprName, final String body, final String factType, final String contextType, boolean isValidation) {
    final StringBuffer buf = new StringBuffer("#Prog \"" + exprName + "\"(");
    buf.append("ThisObject : #In \"" + factType + "\"");
    buf.append(", Parameters : #In \"" + contextType + "\"");
    if(isValidation) buf.append(", Validation : #Out Boolean");
    buf.append(") : VoidType\n{\n" + body + "\n}\n");
    return buf.toString();
  }

  /* overridables fonctions to adapt for funky persitence models  */
  public KweParseError generateParseError(final String msg, final EKLParseException t) { return new KweParseError(msg, t); }
  public KweEvaluationError generateEvaluationError(final KweError.ESeverity severity, final String msg, final Throwable t) { return new KweEvaluationError(severity, msg, t); }


  // physical file name to pass to ODT
  public String getFullPhysicalNameForODT() { return null; }

}
