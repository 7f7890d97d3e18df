package com.lanvebex.knowledge_itfs;

import java.util.Date;

/**
 * Base for values that are not typed EKL objects. Every conversion is refused and every setter
 * returns false unless a subclass supplies it. All valuations go through valuateInternal.
 */
public abstract class KweValueAdapter implements IKweValue {
	protected KweValueAdapter() {
	}

	protected abstract boolean valuateInternal(IKweValue value);

	public IKweType getType() {
		return null;
	}

	/**
	 * Equal values give 0; unequal ones are ordered by hashCode, then by identity hash.
	 */
	public int sortCompare(IKweValue other) {
		if (compare(other))
			return 0;
		int myHash = hashCode(), otherHash = (other == null ? 0 : other.hashCode());
		if (myHash != otherHash)
			return myHash < otherHash ? -1 : 1;
		return System.identityHashCode(this) < System.identityHashCode(other) ? -1 : 1;
	}

	public boolean valuate(IKweValue value) {
		return valuateInternal(value);
	}

	/**
	 * A value that cannot be valuated leaves this value null.
	 */
	public boolean valuateOrSetToNULL(IKweValue value) {
		boolean ok = valuateInternal(value);
		if (!ok && value != null) {
			valuateInternal(null);
		}
		return ok;
	}

	public boolean valuateWithErrors(IKweValue value) {
		return valuateInternal(value);
	}

	public int intValue() throws KweValueException {
		throw new KweValueException("Not integer compatible");
	}

	public double realValue() throws KweValueException {
		throw new KweValueException("Not real compatible");
	}

	public String stringValue() throws KweValueException {
		throw new KweValueException("Not string compatible");
	}

	public boolean booleanValue() throws KweValueException {
		throw new KweValueException("Not boolean compatible");
	}

	public IKweInstance instanceValue() throws KweValueException {
		throw new KweValueException("Not object compatible");
	}

	public Date dateValue() throws KweValueException {
		throw new KweValueException("Not date compatible");
	}

	public boolean setIntValue(int value) {
		return false;
	}

	public boolean setRealValue(double value) {
		return false;
	}

	public boolean setStringValue(String value) {
		return false;
	}

	public boolean setBooleanValue(boolean value) {
		return false;
	}

	public boolean setInstanceValue(IKweInstance value) {
		return false;
	}

	public boolean setDateValue(Date value) {
		return false;
	}

	/**
	 * These values never notify, so listeners are not kept.
	 */
	public void registerObserver(IKweValueListener listener) {
	}
}
