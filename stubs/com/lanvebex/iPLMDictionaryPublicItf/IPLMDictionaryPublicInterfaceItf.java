// Stand-in for the host PLM server's public PLM dictionary API: an interface (extension).
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicInterfaceItf extends IPLMDictionaryPublicEntityItf {
	List<IPLMDictionaryPublicEntityItf> getTypes(Context ctx) throws MatrixException;

	List<IPLMDictionaryPublicRelationClassItf> getInstances(Context ctx) throws MatrixException;

	boolean isOOTBInterface(Context ctx) throws MatrixException;

	boolean isSpecializationInterface(Context ctx) throws MatrixException;

	boolean isCustomerInterface(Context ctx) throws MatrixException;

	boolean isDeploymentInterface(Context ctx) throws MatrixException;

	boolean isAutomaticDeploymentInterface(Context ctx) throws MatrixException;
}
