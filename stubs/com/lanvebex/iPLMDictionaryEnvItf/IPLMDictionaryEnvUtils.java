// Stand-in for the host PLM server's dictionary environment API: whether dictionary authoring is available.
package com.lanvebex.iPLMDictionaryEnvItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryEnvUtils {
	public static boolean isAuthoringAvailable(Context ctx) throws MatrixException {
		return true;
	}
}
