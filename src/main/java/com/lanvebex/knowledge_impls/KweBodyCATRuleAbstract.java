package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLParseException;

public abstract class KweBodyCATRuleAbstract extends KweBodyPersistence  {
  public static class KweParseErrorCATRule extends KweParseError{
    private static final long serialVersionUID = 1641921187416819751L;

    public KweParseErrorCATRule(final String msg, final EKLParseException t) {
      super(msg, t);
    }

    // correction ligne d'erreur -2 en raison encapsulation expression + body
    //@inherit
    @Override
    public int getLine() {
      int result = -1;
      if(getKweCause() instanceof EKLParseException) {
        result = ((EKLParseException)getKweCause()).line;
        if(result >= 3) result -= 2; else result = -2;
      }
      return result;
    }
  }

  @Override
  public KweParseError generateParseError(final String msg, final EKLParseException t) {
    return new KweParseErrorCATRule(msg, t);
  }


//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

  public static class KweEvaluationErrorCATRule extends KweEvaluationError{
    private static final long serialVersionUID = -8782534742300274777L;
    public KweEvaluationErrorCATRule(final KweError.ESeverity severity, final String msg, final Throwable t) {
      super(severity, msg, t);
    }

    // correction ligne d'erreur -2 en raison encapsulation expression + body
    //@inherit
    @Override
    public int getSourceErrorLine() {
      int result = -1;
      if(getKweCause() instanceof KweEvaluationError) {
        result = ((KweEvaluationError)getKweCause()).getSourceErrorLine();
        // Same shift as for parse errors, applied to the cause's own source line: 7 becomes 5,
        // lines below 3 give -2, and other causes give -1.
        if(result >= 3) result -= 2; else result = -2;
      }
      return result;
    }
  }

  @Override
  public KweEvaluationError generateEvaluationError(final KweError.ESeverity severity, final String msg, final Throwable t) {
    return new KweEvaluationErrorCATRule(severity, msg, t);
  }



}
