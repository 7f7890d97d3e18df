/*
 * An enumerated literal value whose string must be one of a list of allowed strings. The list
 * comes either from an attached IKweEnumType (derived constructor) or from an array given at
 * construction; the plain constructor sets neither. setValueLocalWithNotNullObject copies another
 * enumerated value of the same type name as is. Otherwise it turns a same-type or String-kind
 * value into a string and accepts it only if that string is in the list.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweEnumType;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.Arrays;
import java.util.List;

public class KweEnumereType extends KweLiteralType {

	public static String EKL_TYPENAME = "Enumere";
	public static String[] EKL_CASTS = new String[] { "String" };

	private String[] _possible_values;
	private boolean _is_derived_enumtype;

	/**
	 * A derived value asks its enum type for getValues. Otherwise the array is viewed as a
	 * fixed-size list, or null when no array was given, which makes later non-enum assignments
	 * throw.
	 */
	public List<String> getPossibleValues() {
		return _is_derived_enumtype ? ((IKweEnumType) getType()).getValues()
				: (_possible_values == null ? null : Arrays.asList(_possible_values));
	}

	public KweEnumereType(Object init) {
		super(init);
		_possible_values = null;
		_is_derived_enumtype = false;
	}
	
	/**
	 * Builds a value only when the type is a KweTypeBase whose Java class is exactly
	 * KweEnumereType; any other type, or null, yields null.
	 */
	public static IKweValue mInstantiate(Object init, IKweType type, Object init_name) {
		if (type != null && type instanceof KweTypeBase) {
			if (((KweTypeBase) type).getJavaClass() == KweEnumereType.class) {
				return new KweEnumereType(init);
			}
		}
		return null;
	}

	public KweEnumereType(Object init, IKweEnumType enumType) {
		super(init);
		setType(enumType);
		_is_derived_enumtype = true;
	}

	protected KweEnumereType(Object init, String[] possible_values) {
		super(init);
		_possible_values = possible_values;
		_is_derived_enumtype = false;
	}

	@Override
	public void setValueLocalWithNotNullObject(IKweValue object)
	{
		// Between two enumerated values only the type names are compared; the copied value is not
		// checked against the list.
		if (object instanceof KweEnumereType) {
			if (!object.getType().getName().equals(this.getType().getName())) {
				throw new RuntimeException(object + " pas de type enumere compatible");
			}
			this._value = ((KweEnumereType) object)._value;
		} else {
			// Other sources must share this type name or be a kind of String.
			if (!object.getType().getName().equals(this.getType().getName()) && !object.getType().isaKindOf("String")) {
				throw new RuntimeException(object + " pas Enumere");
			}
			List<String> values = this.getPossibleValues();

			String value = null;
			if (values == null) {
				throw new RuntimeException(this + " n'a pas de type enumere connu");
			}
			try {
				// A same-type source is read through asString and a String source through
				// stringValue; any failure becomes a conversion RuntimeException.
				if (object.getType().getName().equals(this.getType().getName())) {
					value = object.asString();
				} else {
					value = object.stringValue();
				}
			} catch (Exception e) {
				throw new RuntimeException(object + " pas convertible en Enumere");
			}
			// With allowed values ["A","B"], a String source "C" passes the type check but is
			// rejected here.
			if (!values.contains(value)) {
				throw new RuntimeException(this + " n'a pas la valeur enumeree " + value);
			}
			this._value = value;
		}

	}
}
