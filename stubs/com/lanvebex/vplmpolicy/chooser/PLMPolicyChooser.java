// Stand-in for the host PLM server's policy chooser API: store and vault per concept; the stand-in server configures none.
package com.lanvebex.vplmpolicy.chooser;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMPolicyChooser {
	public static String getStore(Context ctx, DefaultConditionedObject o) throws MatrixException {
		throw new MatrixException("No policy for concept " + o.conceptName);
	}

	public static String getVault(Context ctx, DefaultConditionedObject o) throws MatrixException {
		throw new MatrixException("No policy for concept " + o.conceptName);
	}
}
