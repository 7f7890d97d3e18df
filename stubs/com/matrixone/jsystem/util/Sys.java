// Stand-in for the host PLM server's platform services: the extended environment (overrides, then the process environment).
package com.matrixone.jsystem.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Sys {
	private static final Map<String, String> OVERRIDES = new ConcurrentHashMap<>();

	public static String getEnvEx(String name) {
		String v = OVERRIDES.get(name);
		return v != null ? v : System.getenv(name);
	}

	/** A null value removes the override. */
	public static void setEnvEx(String name, String value) {
		if (value == null)
			OVERRIDES.remove(name);
		else
			OVERRIDES.put(name, value);
	}
}
