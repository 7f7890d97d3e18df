package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;

/**
 * Builds the types of a private tenant that the shared dictionary does not hold. A tenant with a
 * builder asks it for every unknown type name, then completes and keeps what it built.
 */
public abstract class KweTenantTypeBuilder
	{
	public abstract IKweType buildTypeIfNotFound (Object context, KweDictionary.KweTenant tenant, String typeName);

	public abstract void completeType (Object context, KweDictionary.KweTenant tenant, IKweType type);
	}
