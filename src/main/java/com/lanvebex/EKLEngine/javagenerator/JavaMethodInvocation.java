package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;
import java.lang.reflect.Method;

import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;

/**
 * A method invocation backed by a Java method. Subclasses may pass null and set _m later.
 */
public class JavaMethodInvocation extends MethodInvocation {
	protected Method _m;

	public JavaMethodInvocation(Method m) {
		super(m == null ? null : m.getName());
		_m = m;
	}

	@Override
	protected void callActionName(IEKLSyntaxTreeAction a) {
		a.javaMethodInvocation(this, callActionParameters(a));
	}

	@Override
	protected void writeExpressionName(CodeWriter cw) throws IOException {
		cw.write(_m.getName());
		writeParameters(cw);
	}
}
