/*
 * A typed value that can be read as an int, real, string, boolean, instance or date, and set in
 * the same ways. It can be compared and sorted, take another value's content through the valuate
 * calls, invoke methods by name, and notify registered listeners. The typed getters throw
 * KweValueException.
 */
package com.lanvebex.knowledge_itfs;

import java.util.Date;

public interface IKweValue {
	IKweType getType();

	String asString();

	boolean isNull();

	boolean isSet();

	Object getImplementationObject();

	boolean compare(IKweValue other);

	int sortCompare(IKweValue other);

	boolean valuate(IKweValue value);

	boolean valuateOrSetToNULL(IKweValue value);

	boolean valuateWithErrors(IKweValue value);

	IKweValue invokeMethod(String method, Object ctx, IKweValue[] args) throws KweEvaluationException;

	int intValue() throws KweValueException;

	double realValue() throws KweValueException;

	String stringValue() throws KweValueException;

	boolean booleanValue() throws KweValueException;

	IKweInstance instanceValue() throws KweValueException;

	Date dateValue() throws KweValueException;

	boolean setIntValue(int value);

	boolean setRealValue(double value);

	boolean setStringValue(String value);

	boolean setBooleanValue(boolean value);

	boolean setInstanceValue(IKweInstance value);

	boolean setDateValue(Date value);

	void registerObserver(IKweValueListener listener);
}
