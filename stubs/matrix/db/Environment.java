// Stand-in for the host PLM server's client API: the server session environment, which holds no values here.
package matrix.db;

import matrix.util.MatrixException;

public class Environment {
	public static String getValue(Context ctx, String name) throws MatrixException {
		return null;
	}
}
