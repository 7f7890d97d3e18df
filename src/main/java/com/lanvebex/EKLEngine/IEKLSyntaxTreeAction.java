package com.lanvebex.EKLEngine;

import java.util.List;

import com.lanvebex.EKLEngine.javagenerator.ArrayInvocation;
import com.lanvebex.EKLEngine.javagenerator.AttributeDefinition;
import com.lanvebex.EKLEngine.javagenerator.AttributeInvocation;
import com.lanvebex.EKLEngine.javagenerator.BlockDefinition;
import com.lanvebex.EKLEngine.javagenerator.ClassDefinition;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.ExpressionWithParametersInvocation;
import com.lanvebex.EKLEngine.javagenerator.FunctionInvocation;
import com.lanvebex.EKLEngine.javagenerator.GlobalConstantInvocation;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.IfThenElseInvocation;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.LoopInvocation;
import com.lanvebex.EKLEngine.javagenerator.MethodDefinition;
import com.lanvebex.EKLEngine.javagenerator.MethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.VariableDefinition;
import com.lanvebex.EKLEngine.javagenerator.VariableInvocation;

/**
 * Visitor of the syntax tree. Each visit leaves exactly one entry on the visitor's own stack. In
 * an invocation chain the receiver is visited first, then appliedMethod visits the next link,
 * which replaces the receiver's entry by its result. parameters is called by a node before its
 * functionInvocation or javaMethodInvocation.
 */
public interface IEKLSyntaxTreeAction {
	default void setCurrentLineNumber(int line) {
	}

	void appliedMethod(ExpressionInvocation ei);

	List parameters(ExpressionWithParametersInvocation ei);

	void arrayInvocation(ArrayInvocation a);

	void attributeDefinition(AttributeDefinition a);

	void attributeInvocation(AttributeInvocation a);

	void blockDefinition(BlockDefinition b);

	void classDefinition(ClassDefinition c);

	void constantDefinition(EKLCodeGenerator.ConstantDefinition c);

	void expressionInvocation(ExpressionInvocation e);

	void functionInvocation(FunctionInvocation f, List evaluatedParams);

	void globalConstantInvocation(GlobalConstantInvocation g);

	void identifierDefinition(IdentifierDefinition i);

	void ifThenElseInvocation(IfThenElseInvocation i);

	void javaMethodInvocation(JavaMethodInvocation j, List evaluatedParams);

	void loopInvocation(LoopInvocation l);

	void methodDefinition(MethodDefinition m);

	void methodInvocation(MethodInvocation m, List evaluatedParams);

	void variableDefinition(VariableDefinition v);

	void variableInvocation(VariableInvocation v);
}
