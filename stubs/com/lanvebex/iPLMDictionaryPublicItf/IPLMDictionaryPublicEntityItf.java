// Stand-in for the host PLM server's public PLM dictionary API: a class, interface or relation class.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicEntityItf {
	String getName();

	String getEKLName(Context ctx);

	String getNLSValue(Context ctx) throws MatrixException;

	String getPackageName(Context ctx) throws MatrixException;

	IPLMDictionaryPublicEntityItf getParent(Context ctx) throws MatrixException;

	boolean isOOTB(Context ctx) throws MatrixException;

	boolean isCusto(Context ctx) throws MatrixException;

	boolean isSpecialization(Context ctx) throws MatrixException;

	boolean isAbstract(Context ctx) throws MatrixException;

	boolean isIPLMDictionaryClass();

	boolean isIPLMDictionaryInterface();

	boolean isIPLMDictionaryRelationClass();

	boolean isKindOf(Context ctx, String ancestorName) throws MatrixException;

	List<IPLMDictionaryPublicPropertyItf> getProperties(Context ctx) throws MatrixException;

	/** null when absent. */
	String getPropertyValue(Context ctx, String name) throws MatrixException;

	List<IPLMDictionaryPublicAttributeItf> getAttributes(Context ctx, boolean inherited) throws MatrixException;

	List<IPLMDictionaryPublicVolatileItf> getVolatiles(Context ctx, boolean inherited) throws MatrixException;
}
