/*
 * A unit with a name, a symbol and a magnitude, which converts doubles and decodes text.
 */
package com.lanvebex.knowledge_itfs;

public interface IKweUnit {
	String getName();

	String getSymbol();

	IKweMagnitude getMagnitude();

	double value(double v);

	Object[] decodeReal(String text);
}
