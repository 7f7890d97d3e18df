// Stand-in for the host PLM server's public PLM dictionary API: a volatile attribute.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicVolatileItf {
	String getName();

	String getTypeName(Context ctx) throws MatrixException;

	String getDimension(Context ctx) throws MatrixException;

	String getPropertyValue(Context ctx, String name) throws MatrixException;
}
