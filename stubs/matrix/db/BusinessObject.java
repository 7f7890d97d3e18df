// Stand-in for the host PLM server's client API: a business object opened by id.
package matrix.db;

import matrix.util.MatrixException;

public class BusinessObject {
	private final String id;
	private String label;

	public BusinessObject(String id) throws MatrixException {
		this.id = id;
	}

	public void open(Context ctx) throws MatrixException {
		String l = ServerState.get().businessObjectLabel(id);
		if (l == null)
			throw new MatrixException("Business object '" + id + "' does not exist");
		label = l;
	}

	public void close(Context ctx) throws MatrixException {
		label = null;
	}

	@Override
	public String toString() {
		return label == null ? id : label;
	}
}
