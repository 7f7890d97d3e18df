// Stand-in for the host PLM server's public PLM dictionary API: an attribute.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicAttributeItf {
	String getName();

	String getPrimitive(Context ctx) throws MatrixException;

	boolean hasDefault(Context ctx) throws MatrixException;

	String getPropertyValue(Context ctx, String name) throws MatrixException;

	String getDefaultValue(Context ctx) throws MatrixException;

	String getDimension(Context ctx) throws MatrixException;

	int getProtection2(Context ctx, IPLMDictionaryPublicEntityItf owner) throws MatrixException;

	boolean isMultiValuated(Context ctx) throws MatrixException;

	List<String> getAuthorizedValues(Context ctx) throws MatrixException;

	String getEnumName(Context ctx) throws MatrixException;

	String getOwner(Context ctx) throws MatrixException;
}
