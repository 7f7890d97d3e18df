/*
 * Makes values from Java booleans, ints, doubles and strings, dimensions from a magnitude and a
 * double, and values that wrap an instance.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweValueFactory {
	IKweValue createBoolean(Object ctx, boolean v);

	IKweValue createInteger(Object ctx, int v);

	IKweValue createReal(Object ctx, double v);

	IKweValue createString(Object ctx, String v);

	IKweValue createDimension(Object ctx, IKweMagnitude magnitude, double v);

	IKweValue createValueFromInstance(Object ctx, IKweInstance instance);
}
