// Stand-in for the host PLM server's client API: program existence check.
package matrix.db;

import matrix.util.MatrixException;

public class Program {
	public static boolean exists(Context ctx, String name) throws MatrixException {
		return ServerState.get().getAdmin("program", name) != null;
	}
}
