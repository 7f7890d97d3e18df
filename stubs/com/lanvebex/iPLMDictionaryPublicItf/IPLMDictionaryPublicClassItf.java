// Stand-in for the host PLM server's public PLM dictionary API: a class.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicClassItf extends IPLMDictionaryPublicEntityItf {
	/** All sub-classes, at any depth. */
	List<IPLMDictionaryPublicClassItf> getChildren(Context ctx) throws MatrixException;
}
