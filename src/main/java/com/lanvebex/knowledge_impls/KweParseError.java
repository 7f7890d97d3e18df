/*
 * Wraps a parser exception as a KweError with no context object, exposing that exception's line,
 * column and message when it is the cause.
 */
package com.lanvebex.knowledge_impls;

public class KweParseError extends KweError
{

  private static final long serialVersionUID = -5712112306633625803L;

  public KweParseError(String sourceModule, com.lanvebex.EKLEngine.EKLParseException cause)
	{
		super(null,sourceModule,cause);
	}


	/*
	 * Accesseurs
	 */
	
	public int getLine()
	{
		// -1 for the line or column means the cause is not a parser exception.
		if(getKweCause() instanceof com.lanvebex.EKLEngine.EKLParseException)
		{
			return ((com.lanvebex.EKLEngine.EKLParseException)getKweCause()).line;
		}
		else	return -1;
	}

	public int getColumn()
	{
		if(getKweCause() instanceof com.lanvebex.EKLEngine.EKLParseException)
		{
			return ((com.lanvebex.EKLEngine.EKLParseException)getKweCause()).column;
		}
		else	return -1;
	}
	
	public String getMessage()
	{
		Throwable cause = getKweCause();
		
		if(cause instanceof com.lanvebex.EKLEngine.EKLParseException)
		{
			return ((com.lanvebex.EKLEngine.EKLParseException)cause).getMessage() ;
		}			
		else
		{
			// Fallback text such as "Parse error on line -1, column -1 : msg", where the cause's
			// message is appended only when a cause other than this error exists.
			StringBuffer sb = new StringBuffer("Parse error on line ");
			sb.append(getLine()).append(", column ").append(getColumn());
			if (cause!=null && cause!=this)
				sb.append(" : ").append(cause.getMessage());
			return sb.toString();
		}
	}
	
}
