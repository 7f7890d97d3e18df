package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

/**
 * A method given as ready-made Java text, written as is.
 */
public class JavaMethodDefinition extends MethodDefinition {
	private final String _javaSourceText;

	public JavaMethodDefinition(String name, String javaSourceText) {
		super(name);
		_javaSourceText = javaSourceText;
	}

	@Override
	public void write(CodeWriter cw) throws IOException {
		cw.write(_javaSourceText);
	}
}
