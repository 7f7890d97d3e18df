// Stand-in for the host PLM server's public PLM dictionary API: a package.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicPackageItf {
	List<String> getClassNames(Context ctx) throws MatrixException;

	List<String> getInterfaceNames(Context ctx) throws MatrixException;

	List<String> getRelationClassNames(Context ctx) throws MatrixException;
}
