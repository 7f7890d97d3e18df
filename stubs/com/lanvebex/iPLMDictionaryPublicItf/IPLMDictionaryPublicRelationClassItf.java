// Stand-in for the host PLM server's public PLM dictionary API: a relation class.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicRelationClassItf extends IPLMDictionaryPublicEntityItf {
	List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context ctx, boolean b1, boolean b2, boolean b3, int depth) throws MatrixException;
}
