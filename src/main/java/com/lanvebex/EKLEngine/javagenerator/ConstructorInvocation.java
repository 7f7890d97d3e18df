package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

import com.lanvebex.EKLEngine.lib.Mapping;

/**
 * Creation of a value of an EKL type into a Java variable.
 */
public class ConstructorInvocation implements Writable {
	protected final Mapping.MappingType _type;
	protected final String _varName;
	protected final Writable _value;

	public ConstructorInvocation(Mapping.MappingType mt, String varName, Writable value) {
		_type = mt;
		_varName = varName;
		_value = value;
	}

	public void write(CodeWriter cw) throws IOException {
		throw new IOException("EKL no longer translated to Java");
	}
}
