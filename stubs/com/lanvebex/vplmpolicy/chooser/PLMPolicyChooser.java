// Stand-in for the host PLM server's policy chooser API: store and vault per concept, held in memory.
package com.lanvebex.vplmpolicy.chooser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMPolicyChooser {
	private static final Map<String, String[]> CHOICES = new ConcurrentHashMap<>();

	/** Store and vault for a concept; concept "*" applies to concepts without their own entry. */
	public static void setStoreAndVault(String conceptName, String store, String vault) {
		CHOICES.put(conceptName, new String[] { store, vault });
	}

	public static void clear() {
		CHOICES.clear();
	}

	private static String[] choice(DefaultConditionedObject o) throws MatrixException {
		String[] c = CHOICES.getOrDefault(o.conceptName, CHOICES.get("*"));
		if (c == null)
			throw new MatrixException("No policy for concept " + o.conceptName);
		return c;
	}

	public static String getStore(Context ctx, DefaultConditionedObject o) throws MatrixException {
		return choice(o)[0];
	}

	public static String getVault(Context ctx, DefaultConditionedObject o) throws MatrixException {
		return choice(o)[1];
	}
}
