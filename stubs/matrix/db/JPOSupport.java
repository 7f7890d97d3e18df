// Stand-in for the host PLM server's client API: program class loading (retired path, refused) and the current context.
package matrix.db;

import matrix.util.MatrixException;

public class JPOSupport {
	public static Class<?> newClass(Context ctx, String program, int flags) throws MatrixException {
		throw new MatrixException("Program classes are not available on this server: " + program);
	}

	public static Object newInstance(Context ctx, String program) throws MatrixException {
		throw new MatrixException("Program classes are not available on this server: " + program);
	}

	/** The context of the program running on this thread: none, as no program runs on this server. */
	public static Context getContext() {
		return null;
	}
}
