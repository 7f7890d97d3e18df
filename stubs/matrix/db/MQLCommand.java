// Stand-in for the host PLM server's client API: runs MQL commands against the in-memory server state.
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;

public class MQLCommand {
	private String result = "";
	private String error = "";

	public MQLCommand() {
	}

	/** Returns false and sets getError() when the command fails. */
	public boolean executeCommand(Context ctx, String cmd, String... args) throws MatrixException {
		try {
			result = ServerState.get().execute(ctx, cmd, args);
			error = "";
			return true;
		} catch (MatrixException e) {
			result = "";
			error = e.getMessage() == null ? "Error" : e.getMessage();
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	public boolean executeCommand(Context ctx, String cmd, List args) throws MatrixException {
		String[] values = new String[args.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = (String) args.get(i);
		return executeCommand(ctx, cmd, values);
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	/** Throws on an MQL error. */
	public static String exec(Context ctx, String cmd, String... args) throws MatrixException {
		return ServerState.get().execute(ctx, cmd, args);
	}

	public static String executeCommand(MQLCommand mql, Context ctx, String cmd) throws MatrixException {
		mql.executeCommand(ctx, cmd);
		if (!mql.getError().isEmpty())
			throw new MatrixException(mql.getError());
		return mql.getResult();
	}
}
