package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweUnit;

import java.lang.reflect.Method;
import java.util.Locale;

import matrix.db.Context;

public class KweUnit implements IKweUnit {

	// Our own fields
	private final KweUnitReader.UnitSpec _immutable_part;
	private final KweDictionary.KweTenant _tenant;
	
	// Constructor
	public KweUnit(KweDictionary.KweTenant tenant, KweUnitReader.UnitSpec usm) {
		_tenant = tenant;
		_immutable_part = usm;
	}
	/**
	 * Return the internal name
	 */
	@Override
	public String getName() {
		return _immutable_part.name;
	}
	
	KweUnitReader.UnitSpec getUnit() {
		return _immutable_part;
	}

	/**
	 * Return the user name based on the language
	 */
	public String getNLSName(Object aEkl) {
		String strNLSName = "";
		// aEkl must be a Context; any other object throws ClassCastException here, outside the
		// try.
		matrix.db.Context context = (matrix.db.Context)aEkl;
	    try {
	    	// The bundle class is reached by reflection; any failure is printed and yields the
	    	// plain name.
	    	Class<?> classEnoviaResourceBundle = this.getClass().getClassLoader().loadClass("com.matrixone.apps.domain.util.EnoviaResourceBundle");
	    	Method method = classEnoviaResourceBundle.getMethod("getProperty", new Class[]{matrix.db.Context.class, String.class, java.util.Locale.class, String.class});
	    	strNLSName = (String) method.invoke(null, context, "emxFrameworkStringResource", context.getLocale(), "emxFramework.Range.Dimension."+getName());
	    } catch (Exception e) {
			e.printStackTrace();
			strNLSName = getName();
		}	
		return strNLSName;
	}

	@Override
	public String getSymbol() {
		return _immutable_part.symbol;
	}

	public double getFactor() {
		return _immutable_part.factor;
	}

	public double getOffset() {
		return _immutable_part.offset;
	}

	@Override
	public IKweMagnitude getMagnitude() {
		KweMagnitudeReader.MagnitudeSpec mag = _immutable_part.mag;
		return _tenant.findMagnitude(mag.getName());
	}

	public double convert(double value) {
		return _immutable_part.convert(value);
	}

	@Override
	public double value(double valueUoM) {
		// Inverse of convert. With factor 1000 and offset 0, convert(2) is 2000 and value(2000) is
		// 2.
		return valueUoM * (1 / _immutable_part.factor) + _immutable_part.offset;
	}

	@Override
	public Object[] decodeReal(String s) {
		// Return a tuple consisting of [isValid, value] where value is a double.
		// "s" is encoded in this unit.
		Object[] arr = { Boolean.FALSE, 0.0 };
		double value = 0;
		try {
			// Double.valueOf also accepts forms such as "1e3" or "NaN"; a null string throws
			// NullPointerException, which is not caught.
			value = convert(Double.valueOf(s));
			arr[1] = value;
			arr[0] = Boolean.TRUE;
		} catch (NumberFormatException e) {
			// Not a number: keep [false, 0.0]
		}
		return arr;
	}
}
