/*
 * Generates Java source for a cast around an identifier, writing for example "((java.lang.String)
 * x)". The parent gets the identifier's own type and the target class name, which getName()
 * returns when the expression is written.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.javagenerator.CodeWriter;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;

import java.io.IOException;

public class CastForJava extends ExpressionInvocation
{
	private IdentifierDefinition _idToCast;
	
	public CastForJava(Class typeCast,IdentifierDefinition idToCast) 
	{
		super(idToCast.getType(),typeCast.getName());
		_idToCast = idToCast;
	}

   @Override
    protected void writeExpressionName(CodeWriter writer) throws IOException
    {
        writer.write( "((" + getName() + ") ");
	     _idToCast.write(writer);
	     writer.write(")");
    }

    @Override
    protected void callActionName(IEKLSyntaxTreeAction child)
    {
      // Cast expressions take no action on child nodes, so any call here fails with an unchecked
      // exception.
      throw new java.lang.RuntimeException();
    }

}
