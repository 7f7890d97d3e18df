// Stand-in for the host's private-type builder, which KweDictionary.runWithPrivateTypes loads by name: the server's private types.
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import com.lanvebex.knowledge_impls.KweConfiguration;
import com.lanvebex.knowledge_impls.KweDictionary;
import com.lanvebex.knowledge_impls.KweTenantTypeBuilder;
import com.lanvebex.knowledge_impls.KweType;
import com.lanvebex.knowledge_impls.KweTypeForPLMNew;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;

import matrix.db.Context;

/**
 * A name of the shared PLM dictionary gets its type as the library's PLM persistency builds it; a
 * name the server holds as a private type (KweDictionary.getPrivateTypesAndDerivedForExpert) gets
 * a PLM type under the father listed with it, looked up in the same private tenant.
 */
public class KweTenantTypeBuilderCore extends KweTenantTypeBuilder {
	@Override
	public IKweType buildTypeIfNotFound(Object context, IKweDictionary tenant, String typeName) {
		Context ctx = (Context) context;
		try {
			KweUtils.Tuple.Pair<String, IKweType> shared = KweConfiguration.get(KweType.KwePLMTypePersistency.class).getCompleteType(ctx, typeName);
			if (shared != null)
				return shared.x2;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		for (String[] privateAndFather : KweDictionary.getPrivateTypesAndDerivedForExpert(ctx)) {
			if (privateAndFather[0].equals(typeName)) {
				IKweType father = tenant.findType(ctx, privateAndFather[1]);
				return father == null ? null : new KweTypeForPLMNew(typeName, father, false);
			}
		}
		return null;
	}

	/** The built types come complete: the shared ones with their attributes, the private ones inherit their father's. */
	@Override
	public void completeType(Object context, IKweDictionary tenant, IKweType type) {
	}
}
