// Stand-in for the host PLM server's client API: a business object opened by id; the stand-in server holds none.
package matrix.db;

import matrix.util.MatrixException;

public class BusinessObject {
	private final String id;

	public BusinessObject(String id) throws MatrixException {
		this.id = id;
	}

	public void open(Context ctx) throws MatrixException {
		throw new MatrixException("Business object '" + id + "' does not exist");
	}

	public void close(Context ctx) throws MatrixException {
	}

	@Override
	public String toString() {
		return id;
	}
}
