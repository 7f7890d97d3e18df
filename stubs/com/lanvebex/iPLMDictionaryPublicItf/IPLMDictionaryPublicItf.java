// Stand-in for the host PLM server's public PLM dictionary API: the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf {
	IPLMDictionaryPublicClassItf getClass(Context ctx, String name) throws MatrixException;

	IPLMDictionaryPublicInterfaceItf getInterface(Context ctx, String name) throws MatrixException;

	IPLMDictionaryPublicRelationClassItf getRelationClass(Context ctx, String name) throws MatrixException;

	List<String> getPackageNames(Context ctx) throws MatrixException;

	List<String> getSpecializedPackageNames(Context ctx) throws MatrixException;

	List<String> getDeploymentPackageNames(Context ctx) throws MatrixException;

	IPLMDictionaryPublicPackageItf getPackage(Context ctx, String name) throws MatrixException;

	List<String> retrieveTypeInstanceNames(Context ctx, String className) throws MatrixException;

	List<IPLMDictionaryPublicInterfaceItf> computeExtensionsToApply(Context ctx, String role, String project, String organization,
			String policy, IPLMDictionaryPublicEntityItf entity) throws MatrixException;

	String computeNewPolicyToUse2(Context ctx, IPLMDictionaryPublicEntityItf entity, Object unused, boolean stripSuffix) throws MatrixException;
}
