// Stand-in for the host PLM server's client API: program invocation (retired path, refused).
package matrix.db;

import matrix.util.MatrixException;

public class JPO {
	public static Object invoke(Context ctx, String program, String[] initArgs, String method, String[] args, Class<?> resultType) throws MatrixException {
		throw new MatrixException("Program invocation is not available on this server: " + program + "." + method);
	}
}
