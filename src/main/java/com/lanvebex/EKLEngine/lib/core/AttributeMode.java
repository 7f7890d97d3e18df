package com.lanvebex.EKLEngine.lib.core;

/**
 * Direction of a program argument or variable. toString gives the EKL spelling.
 */
public enum AttributeMode {
	IN("In"), OUT("Out"), IN_OUT("InOut");

	private final String _ekl;

	AttributeMode(String ekl) {
		_ekl = ekl;
	}

	@Override
	public String toString() {
		return _ekl;
	}

	/**
	 * Accepts "In", "Out" and "InOut", with or without the leading '#'; null for anything else.
	 */
	public static AttributeMode fromString(String s) {
		String name = s.startsWith("#") ? s.substring(1) : s;
		for (AttributeMode m : values()) {
			if (m._ekl.equals(name))
				return m;
		}
		return null;
	}
}
