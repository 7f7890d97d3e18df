/*
 * Every creation call takes the database Context and a type name, plus related instances where
 * needed. Connections and ports take a reference, relation objects a source and a target, and
 * instances an aggregating reference and a reference.
 */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

/**
 * Creates the PLM objects; supplied by the caller of IPLMKweFactoryWithBLs.
 */
public interface IPLMKweFactory {
	IKweInstance createReference(Context ctx, String type);

	IKweInstance createRepresentation(Context ctx, String type);

	IKweInstance createConnection(Context ctx, String type, IKweInstance reference);

	IKweInstance createPort(Context ctx, String type, IKweInstance reference);

	IKweInstance createBusinessObject(Context ctx, String type);

	IKweInstance createComposedBusinessObject(Context ctx, String type, String rel, IKweInstance r);

	IKweInstance createExtension(Context ctx, IKweInstance target, String extensionType);

	IKweInstance createInstance(Context ctx, String type, IKweInstance aggregatingReference, IKweInstance reference);

	IKweInstance createRepInstance(Context ctx, String type, IKweInstance aggregatingReference, IKweInstance reference);

	IKweInstance createRelationObject(Context ctx, String type, IKweInstance source, IKweInstance target);

	/**
	 * setPolicy and setDiscipline also need a KweInterfacesServices.Token, the same kind of token
	 * that KweInstanceAdapter.setValueAuthorizedPersonnelOnly refuses when it is null.
	 */
	void setPolicy(KweInterfacesServices.Token tok, Context ctx, IKweInstance object, String policy);

	void setDiscipline(KweInterfacesServices.Token tok, Context ctx, IKweInstance object, String discipline);
}
