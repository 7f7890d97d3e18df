package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;

/**
 * Builds the types of a private tenant that the shared dictionary does not hold. A tenant with a
 * builder asks it for every unknown type name, then completes and keeps what it built. The tenant
 * is handed in as the IKweDictionary it implements, as the builder may live in another package.
 */
public abstract class KweTenantTypeBuilder
	{
	public abstract IKweType buildTypeIfNotFound (Object context, IKweDictionary tenant, String typeName);

	public abstract void completeType (Object context, IKweDictionary tenant, IKweType type);
	}
